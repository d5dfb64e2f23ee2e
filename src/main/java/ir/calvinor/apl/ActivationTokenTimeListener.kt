/*
 * Once a token and cookie arrive through Interfaces.TokenTime, posts the username, the key and the
 * text typed into the activation code field to the activation endpoint. The JSON reply goes to
 * ActivationResponseListener.
 */
package ir.calvinor.apl

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority

import ir.calvinor.apl.Helpers.Network

class ActivationTokenTimeListener internal constructor(internal val parent: ActivationSubmit) : Interfaces.TokenTime {
    override fun tokenTimeReceived(token: String, cookie: String, username: String, key: String, key2: String) {

        AndroidNetworking.post(Network().mainUrl + "mobile/post/activation_mobile")
                .addBodyParameter("username", username)
                .addBodyParameter("key", key)
                .addBodyParameter("activation_code", parent.fragment.activationCodeEditText!!.text.toString())
                .setPriority(Priority.HIGH)
                .addHeaders("X-XSRF-TOKEN", token)
                .addHeaders("cookie", cookie)
                .build()
                .getAsJSONObject(ActivationResponseListener(this))


    }
}
