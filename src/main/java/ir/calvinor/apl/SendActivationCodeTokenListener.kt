/*
 * Posts the username and key to mobile/post/send_activation_code once tokenTimeReceived delivers a
 * token and cookie, and feeds the reply back into the given LoginFragment. On a successful reply,
 * the encrypted remaining time is decrypted with CryptLib's default key, stored in the fragment
 * and followed by showCountDown(). A failed request goes to General's connection error handling
 * and then a toast. Both reply paths first check fragment.isOk() and do nothing more when it is
 * false.
 */
package ir.calvinor.apl

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network
import ir.calvinor.apl.Utils.CryptLib
import org.json.JSONObject

/**
 * Implements Interfaces.TokenTime, so whatever obtains the token calls tokenTimeReceived; the
 * fragment is kept only to write results back to.
 */
class SendActivationCodeTokenListener(private val fragment: LoginFragment) : Interfaces.TokenTime {
    override fun tokenTimeReceived(
        token: String,
        cookie: String,
        username: String,
        key: String,
        key2: String
    ) {
        // This runs after the token and cookie are obtained. Both go in the headers, and only
        // username and key are posted.
        AndroidNetworking.post(Network().mainUrl + "mobile/post/send_activation_code")
            .addBodyParameter("username", username)
            .addBodyParameter("key", key)
            .setPriority(Priority.HIGH)
            .addHeaders("X-XSRF-TOKEN", token)
            .addHeaders("cookie", cookie).build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    if (fragment.isOk()) {
                        // The countdown is set only when the fragment passes isOk() and the server
                        // reports success.
                        if (response!!.getBoolean("result")) {
                            // "remained" arrives encrypted. After decryption it must be integer
                            // text, or toInt() throws.
                            val remained =
                                CryptLib().decrypt(response.getString("remained"))
                            //Set remaining time
                            fragment.activationRemaining = remained.toInt()
                            fragment.showCountDown()
                        }
                    }
                }

                override fun onError(anError: ANError?) {
                    // AccountTest lets this exact request fail after the activity is destroyed and
                    // expects that late failure to be dropped here.
                    if (!fragment.isOk()) return
                    // Connection handling runs first, and then a generic error toast is always
                    // shown, whatever the error kind.
                    General().handleConnectionErrors(
                        fragment.activity!!, anError, 2
                    )
                    General().makeToast(
                        fragment.activity!!,
                        "خطایی رخ داد!", Enums.ToastType.ERROR, true
                    )
                }
            })
    }
}
