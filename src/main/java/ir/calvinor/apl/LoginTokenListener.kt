/*
 * After a token and cookie arrive, posts the email/mobile and password to the login endpoint and
 * passes the JSON reply to LoginResponseListener.
 */
package ir.calvinor.apl

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import ir.calvinor.apl.Helpers.Network

class LoginTokenListener(val handler: LoginClickListener): Interfaces.Token {
    /**
     * The field text is read when the token arrives. The token goes in X-XSRF-TOKEN and the cookie
     * in the cookie header.
     */
    override fun tokenReceived(token: String, cookie: String) {
        AndroidNetworking
            .post("${Network().mainUrl}mobile/post/login")
            .addBodyParameter("emailOrMobile", handler.fragment.loginEmailMobileEditText.text.toString())
            .addBodyParameter("password", handler.fragment.loginPasswordEditText.text.toString())
            .setPriority(Priority.HIGH)
            .addHeaders("X-XSRF-TOKEN", token)
            .addHeaders("cookie", cookie)
            .build()
            .getAsJSONObject(LoginResponseListener(this))
    }
}
