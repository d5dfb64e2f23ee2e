/*
 * Handles the server's reply to an event reservation post. A true result ends the reserve button's
 * animation in success and shows the server message in a dialog. A false result ends it in error
 * and shows a toast. Every reference to the screen and the button goes through the requester's
 * FormValidator.
 */
package ir.calvinor.apl

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.General
import org.json.JSONObject

class EventReserveResponseListener(
    private val requester: EventReserveTokenListener
) : JSONObjectRequestListener {
    override fun onResponse(response: JSONObject?) {
        // A null response throws at once instead of reaching the JSON reads below.
        if (response == null) throw NullPointerException()
        // On success the button ends its animation and the server message is shown; dismissing the
        // dialog finishes the activity.
        if (response.getBoolean("result")) {
            AnimatedButton().endSuccessAnim(requester.validator.reserveButton)
            val dialog = General().messageDialogReady(
                this.requester.validator.reserve,
                response.getString("message")
            )
            dialog.setOnDismissListener {
                this.requester.validator.reserve.finish()
            }
            dialog.show()

        } else {
            AnimatedButton().endErrorAnim(this.requester.validator.reserveButton)
            // Shows only the first entry of errors when present, otherwise a fixed error message.
            if (response.has("errors")) {
                General().makeToast(
                    this.requester.validator.reserve,
                    response.getJSONArray("errors")[0].toString(),
                    Enums.ToastType.ERROR,
                    true
                )
            } else {
                General().makeToast(
                    this.requester.validator.reserve,
                    "خطایی رخ داد!",
                    Enums.ToastType.ERROR,
                    true
                )
            }

        }
    }

    /**
     * Connection errors go to the shared handler, also show the fixed message, then end the button
     * animation.
     */
    override fun onError(anError: ANError?) {
        // The handler and the toast both run, so one failure can produce two messages.
        General().handleConnectionErrors(this.requester.validator.reserve, anError, 2)
        General().makeToast(this.requester.validator.reserve, "خطایی رخ داد!", Enums.ToastType.ERROR, true)
        AnimatedButton().endErrorAnim(this.requester.validator.reserveButton)
    }
}
