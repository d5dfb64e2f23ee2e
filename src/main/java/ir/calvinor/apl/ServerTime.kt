/*
 * Starts a request to the server's mobile/token endpoint as soon as it is constructed. The
 * response is turned into credentials by Network, with a password or without one depending on
 * withPassword. The listener must be set right after construction, before the response arrives.
 * Connection errors go to handleConnectionErrors.
 */
package ir.calvinor.apl

import android.app.Activity

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener

import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network

class ServerTime(activity: Activity, withPassword: Boolean = true) {

    private lateinit var account: Array<String>

    private var onTimeReceived: Interfaces.Time? = null

    init {
        AndroidNetworking.get("${Network().mainUrl}mobile/token")
                .build().getAsString(object : StringRequestListener {
                    override fun onResponse(response: String?) {
                        if (withPassword) {
                            account = Network().getUsernameAndPassword(activity, response)
                        } else {
                            account = Network().getUsername(activity, response)
                        }
                        // The listener receives the first two entries of the array that Network
                        // returns.
                        onTimeReceived!!.timeReceived(account[0], account[1])
                    }

                    override fun onError(anError: ANError?) {
                        General().handleConnectionErrors(activity, anError)
                    }

                })
    }

    fun setOnTimeReceivedListener(listener: Interfaces.Time) {
        onTimeReceived = listener
    }
}
