/*
 * Handles the JSON reply to the aid check. A true result ends the aid button's animation with
 * success and opens the Aid activity with the obligation and amount values taken from the reply. A
 * false result or a connection error plays the error animation and shows an error toast.
 */
package ir.calvinor.apl

import android.app.Activity
import android.content.Intent
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.General
import org.json.JSONObject

class CheckAidResponseListener internal constructor(private val parent: CheckAidTokenListener) : JSONObjectRequestListener {
    override fun onResponse(response: JSONObject?) {
        // Replies that arrive while isOk is false are dropped without touching the button.
        if (parent.fragment.isOk()) {
            if (response!!.getBoolean("result")) {
                AnimatedButton().endSuccessAnim(parent.fragment.aidButton, false)
                val intent = Intent(parent.fragment.activity!!, Aid::class.java)
                // getBoolean and getInt throw if obligation or amount is missing from a successful
                // reply, and no intent is started in that case.
                intent.putExtra("obligation", response.getBoolean("obligation"))
                intent.putExtra("amount", response.getInt("amount"))
                parent.fragment.startActivity(intent)
            } else {
                AnimatedButton().endErrorAnim(parent.fragment.aidButton, false)
                General().makeToast(parent.fragment.activity!!, "خطایی رخ داد!", Enums.ToastType.ERROR, true)
            }
        }
    }

    override fun onError(anError: ANError?) {
        AnimatedButton().endErrorAnim(parent.fragment.aidButton, false)
        General().handleConnectionErrors(parent.fragment.activity as Activity, anError, 2)
        General().makeToast(parent.fragment.activity!!, "خطایی رخ داد!", Enums.ToastType.ERROR, true)
    }

}
