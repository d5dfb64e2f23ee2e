/*
 * Once a token and cookie arrive through Interfaces.TokenTime, posts the username and key to the
 * aid check endpoint. The token is sent as the X-XSRF-TOKEN header and the cookie as a cookie
 * header, and the JSON reply goes to CheckAidResponseListener.
 */
package ir.calvinor.apl

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import ir.calvinor.apl.Helpers.Network

class CheckAidTokenListener internal constructor(val fragment: LoginFragment) : Interfaces.TokenTime {

    override fun tokenTimeReceived(token: String, cookie: String, username: String, key: String, key2: String) {
        AndroidNetworking.post(Network().mainUrl + "mobile/post/check_aid")
                .addBodyParameter("username", username)
                .addBodyParameter("key", key)
                .setPriority(Priority.HIGH)
                .addHeaders("X-XSRF-TOKEN", token)
                .addHeaders("cookie", cookie)
                .build()
                .getAsJSONObject(CheckAidResponseListener(this))
    }

}
