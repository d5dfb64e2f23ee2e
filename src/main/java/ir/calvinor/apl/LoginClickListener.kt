/*
 * Click handler for the login button that runs two validator chains, one on the email-or-mobile
 * field and one on the password field. It then either focuses the first field that failed or
 * starts the token request. The chains' callbacks append to one shared list, so a single false
 * blocks the request.
 */
package ir.calvinor.apl

import android.view.View
import android.widget.RelativeLayout
import com.wajahatkarim3.easyvalidation.core.view_ktx.validator
import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Errors
import ir.calvinor.apl.Helpers.General

/**
 * Validates both login fields and, only when both pass, requests a token whose result goes to
 * LoginTokenListener.
 */
class LoginClickListener(internal val fragment: LoginFragment, internal val emailMobileView: View, internal val passwordView: View) : View.OnClickListener
{
	override fun onClick(view: View)
	{
		val errorManager = Errors(fragment.activity!!, fragment.view.findViewById<RelativeLayout>(R.id.loginRootContainer))
		// Set only by the first failing check, so the email-or-mobile field wins when both fail.
		var firstInvalidView: View? = null
		val validity = arrayListOf<Boolean>()
		fragment.loginEmailMobileEditText.validator().nonEmpty().maxLength(100).addErrorCallback { message ->
			errorManager.showError(emailMobileView, message)
			validity.add(false)
			if (firstInvalidView == null) firstInvalidView = fragment.loginEmailMobileEditText
		}.addSuccessCallback {
			errorManager.hideError(emailMobileView)
			validity.add(true)
		}.check()
		fragment.loginPasswordEditText.validator().nonEmpty().maxLength(30).addErrorCallback { message ->
			errorManager.showError(passwordView, message)
			validity.add(false)
			if (firstInvalidView == null) firstInvalidView = fragment.loginPasswordEditText
		}.addSuccessCallback {
			errorManager.hideError(passwordView)
			validity.add(true)
		}.check()
		// Both checks run before this test, so every invalid field shows its error at once.
		if (validity.contains(false))
		{
			// Focus the first field that failed validation
			firstInvalidView?.requestFocus()
			firstInvalidView = null
			return
		}
		// The request goes ahead only when handleConnectionErrors returns true for a null error.
		if (!General().handleConnectionErrors(fragment.activity!!, null, 2)) return
		General().hideKeyboard(fragment.activity!!)
		AnimatedButton().startAnim(fragment.loginButton1)
		ServerToken(fragment.activity!!, 2).setOnTokenReceivedListener(LoginTokenListener(this))
	}
}
