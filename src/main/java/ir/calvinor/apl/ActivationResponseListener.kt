/*
 * Receives the server's JSON reply to the activation request sent by ActivationTokenTimeListener.
 * On a true result it marks the stored account active, plays the button's success animation, shows
 * the server message and, half a second later, returns the fragment to its default section. On a
 * false result or a connection error it plays the error animation and shows an error toast.
 */
package ir.calvinor.apl

import android.app.Activity
import android.content.Context
import android.os.Handler

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener

import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Models.Account

import org.json.JSONObject

class ActivationResponseListener internal constructor(internal val parent: ActivationTokenTimeListener) : JSONObjectRequestListener {

    /**
     * Checks isOk as onResponse does, so an error arriving after the fragment has left is dropped.
     */
    override fun onError(anError: ANError?) {
        if (!parent.parent.fragment.isOk()) return
        General().handleConnectionErrors(parent.parent.fragment.activity as Activity, anError, 2)
        AnimatedButton().endErrorAnim(parent.parent.fragment.activationButton)
        General().makeToast(parent.parent.fragment.activity as Context, "خطایی رخ داد!", Enums.ToastType.ERROR, true)
    }

    override fun onResponse(response: JSONObject?) {
        if (parent.parent.fragment.isOk()) {
            // The response is treated as non-null, and getBoolean throws a JSONException if the
            // result key is missing.
            if (response!!.getBoolean("result")) {

                (parent.parent.fragment.baseActivity.account as Account).status = "active"
                AnimatedButton().endSuccessAnim(parent.parent.fragment.activationButton)
                General().makeToast(parent.parent.fragment.activity as Context, response.getString("message"), Enums.ToastType.SUCCESS, true)
                // The Handler binds to the looper of the calling thread, and
                // ActivationHandlerRunnable runs on it 500 ms later.
                Handler().postDelayed(ActivationHandlerRunnable(this), 500)
            } else {
                AnimatedButton().endErrorAnim(parent.parent.fragment.activationButton)
                General().makeToast(parent.parent.fragment.activity as Context, response.getString("message"), Enums.ToastType.ERROR, true)
            }

        }

    }

}
