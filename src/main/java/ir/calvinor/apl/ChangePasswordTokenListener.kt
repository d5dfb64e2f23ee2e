/*
 * Posts the new password for the user named in the token reply. It then hands the JSON result to
 * ChangePasswordResponseListener, which receives this listener and through it the click listener
 * and the fragment.
 */
package ir.calvinor.apl

import com.androidnetworking.AndroidNetworking
import ir.calvinor.apl.Helpers.Network

/**
 * Sends the password change once the token and credentials arrive.
 */
class ChangePasswordTokenListener(val clickListener: ChangePasswordClickListener) : Interfaces.TokenTime
{
	override fun tokenTimeReceived(
		token: String,
		cookie: String,
		username: String,
		key: String,
		key2: String
	)
	{
		// The password is read from the field at send time, and the token and cookie go out as
		// headers.
		AndroidNetworking.post(Network().mainUrl + "mobile/post/user/change/password")
			.addBodyParameter("username", username)
			.addBodyParameter("key", key)
			.addBodyParameter("password", clickListener.fragment.newPasswordEditText.text.toString())
			.addHeaders("X-XSRF-TOKEN", token)
			.addHeaders("cookie", cookie)
			.build()
			.getAsJSONObject(ChangePasswordResponseListener(this))
	}
}
