/*
 * Runs when the token callback fires and posts the username and key to the send-activation-code
 * endpoint with the token and cookie as headers. A true result ends the given button's animation
 * as a success and stores the decrypted remaining count on the fragment. It then switches the
 * fragment to its activation view and starts listening for SMS. A false result only ends the
 * animation as an error. On a network failure the shared handler runs, the button shows failure
 * and a toast appears.
 */
package ir.calvinor.apl

import android.view.View

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener

import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network
import ir.calvinor.apl.Utils.CryptLib

import org.json.JSONObject

class StartActivationTokenListener(private val fragment: LoginFragment, private val button: View) : Interfaces.TokenTime {
    override fun tokenTimeReceived(token: String, cookie: String, username: String, key: String, key2: String) {
        AndroidNetworking.post(Network().mainUrl + "mobile/post/send_activation_code")
            .addBodyParameter("username", username)
            .addBodyParameter("key", key)
            .setPriority(Priority.HIGH)
            .addHeaders("X-XSRF-TOKEN", token)
            .addHeaders("cookie", cookie)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    if (fragment.isOk()) {
                        // A null response or a missing "result" key throws here, as in the
                        // sponsor-card listener.
                        if (response!!.getBoolean("result")) {
                            AnimatedButton().endSuccessAnim(button)
                            // "remained" arrives encrypted. CryptLib decrypts it to text, and
                            // toInt throws NumberFormatException if that text is not an integer.
                            fragment.activationRemaining =
                                CryptLib().decrypt(response.getString("remained")).toInt()
                            // hideAll runs before showActivation, so the activation view appears
                            // on a cleared screen. The SMS receiver is registered before the
                            // retriever is started.
                            fragment.hideAll()
                            fragment.showActivation()
                            fragment.regSmsService()
                            fragment.startSmsRetriever()
                        } else AnimatedButton().endErrorAnim(button)
                    }
                }

                override fun onError(anError: ANError?) {
                    if (!fragment.isOk()) return
                    General().handleConnectionErrors(fragment.activity!!, anError, 2)
                    AnimatedButton().endErrorAnim(button)
                    General().makeToast(fragment.activity!!, "خطایی رخ داد!", Enums.ToastType.ERROR, true)
                }
            })
    }

}
