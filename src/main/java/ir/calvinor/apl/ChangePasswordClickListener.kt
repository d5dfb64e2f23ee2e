/*
 * Handles the change-password button on LoginFragment. Both password fields are checked against
 * each other and against a 6 to 20 character length, and inline errors are shown through Errors.
 * The callbacks are separate classes that share the isValid list and the first-invalid-input
 * holder passed to them. When nothing fails and the connection check passes, the button animates
 * and ServerTokenTime hands a token to ChangePasswordTokenListener.
 */
package ir.calvinor.apl

import android.view.View
import android.widget.RelativeLayout
import com.wajahatkarim3.easyvalidation.core.view_ktx.validator
import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Errors
import ir.calvinor.apl.Helpers.General
import kotlin.jvm.internal.Ref

/**
 * Validates the new password and its repeat, and starts the token request only when both pass.
 */
class ChangePasswordClickListener(internal val fragment: LoginFragment, private val changePasswordLayout: View, internal val changePassword: View) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The error container is looked up inside the change-password layout, not in the
        // fragment's root view.
        val errorManager = Errors(fragment.activity!!, changePasswordLayout.findViewById<RelativeLayout>(R.id.submitCommentInputsRootContainer))
        // first input that failed validation; the error callbacks fill it in and it gets the focus afterwards
        val firstInvalidInput = Ref.ObjectRef<View?>()
        // Holds one result per validator callback, and any false blocks submission. It is rebuilt
        // on each click, so results never carry over.
        val isValid = ArrayList<Boolean>()

        fragment.newPasswordEditText
                .validator()
                .nonEmpty()
                .textEqualTo(fragment.newPasswordRepeatEditText.text.toString(), "رمز عبور با تکرار آن مطابقت ندارد!")
                .minLength(6)
                .maxLength(20)
                .addErrorCallback(NewPasswordErrorCallback(this, errorManager, isValid, firstInvalidInput))
                .addSuccessCallback(NewPasswordSuccessCallback(this, errorManager, isValid))
                .check()

        // Each field is compared with the other's text, so a mismatch marks both inputs as failed.
        fragment.newPasswordRepeatEditText
                .validator()
                .nonEmpty()
                .textEqualTo(fragment.newPasswordEditText.text.toString(), "رمز عبور با تکرار آن مطابقت ندارد!")
                .minLength(6)
                .maxLength(20)
                .addErrorCallback(NewPasswordRepeatErrorCallback(this, errorManager, isValid, firstInvalidInput))
                .addSuccessCallback(NewPasswordRepeatSuccessCallback(this, errorManager, isValid))
                .check()

        // Focus goes to the first failing input, and nothing is sent.
        if (isValid.contains(false)) {
            if (firstInvalidInput.element != null) {
                firstInvalidInput.element!!.requestFocus()
            }
            firstInvalidInput.element = null
            return
        }

        // The loading animation and token request start only when this connection check returns
        // true.
        if (General().handleConnectionErrors(fragment.activity!!, null, 2)) {
            AnimatedButton().startAnim(changePassword)
            // The listener continues the flow once the token time arrives.
            ServerTokenTime(fragment.activity!!, 1, true).setOnTokenTimeReceivedListener(ChangePasswordTokenListener(this))
        }
    }

}
