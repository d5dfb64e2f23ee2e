/*
 * Handles the server's JSON reply to a password change, reached through the token listener, and
 * branches on the boolean "result" field. On success it stores the returned password on the
 * AccountManager account, shows the server message and plays the success animation. After 750 ms
 * it clears the fields and closes the dialog through ChangePasswordDismissRunnable. A failed
 * result or a network error shows an error toast and ends the button's error animation.
 */
package ir.calvinor.apl

import android.accounts.AccountManager
import android.os.Handler
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.General
import org.json.JSONObject

class ChangePasswordResponseListener(val tokenListener: ChangePasswordTokenListener) : JSONObjectRequestListener
{
	override fun onResponse(response: JSONObject?)
	{
		// A null response throws here, and a missing "result" key makes getBoolean throw a
		// JSONException.
		if (response!!.getBoolean("result"))
		{
			val account = General().getAccount(tokenListener.clickListener.fragment.activity!!)!!
			AccountManager.get(tokenListener.clickListener.fragment.activity!!).setPassword(account, response.getString("password"))
			General().makeToast(tokenListener.clickListener.fragment.activity!!, response.getString("message"), Enums.ToastType.SUCCESS, true)
			AnimatedButton().endSuccessAnim(tokenListener.clickListener.changePassword)
			Handler().postDelayed(ChangePasswordDismissRunnable(this), 750)
		}
		else
		{
			General().makeToast(tokenListener.clickListener.fragment.activity!!, response.getString("message"), Enums.ToastType.ERROR, true)
			AnimatedButton().endErrorAnim(tokenListener.clickListener.changePassword)
		}
	}

	override fun onError(anError: ANError?)
	{
		General().handleConnectionErrors(tokenListener.clickListener.fragment.activity!!, anError, 2)
		General().makeToast(tokenListener.clickListener.fragment.activity!!, "خطایی رخ داد!", Enums.ToastType.ERROR, true)
		AnimatedButton().endErrorAnim(tokenListener.clickListener.changePassword)
	}
}
