/*
 * Runs when a token, a cookie and credentials arrive through the TokenTime callback, and posts the
 * username and key to the sponsor-card check endpoint with the token and cookie as headers. A true
 * result ends the fragment's sponsor-card button animation as a success and opens the SponsorCard
 * activity. A false result ends the animation as an error and shows a dialog, built in code, that
 * holds the server's error text. Both callbacks first check fragment.isOk() and touch no UI when
 * that check fails.
 */
package ir.calvinor.apl

import android.content.Intent
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener

import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network

import org.json.JSONObject

class SponsorCardTokenListener(private val fragment: LoginFragment) : Interfaces.TokenTime {
    override fun tokenTimeReceived(token: String, cookie: String, username: String, key: String, key2: String) {
        // The reply comes back asynchronously, so each callback below checks the fragment again
        // before it uses it.
        AndroidNetworking.post(Network().mainUrl + "mobile/post/check_sponsor_card")
            .addBodyParameter("username", username)
            .addBodyParameter("key", key)
            .setPriority(Priority.HIGH)
            .addHeaders("X-XSRF-TOKEN", token)
            .addHeaders("cookie", cookie)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    if (fragment.isOk()) {
                        // The response is force-unwrapped, so a null body throws. A body without a
                        // boolean "result" key makes getBoolean throw JSONException.
                        if (response!!.getBoolean("result")) {
                            AnimatedButton().endSuccessAnim(fragment.sponsorCardButton, false)
                            // The fragment's activity is the Intent context, and the !! throws if
                            // that activity is null at this point.
                            fragment.startActivity(Intent(fragment.activity!!, SponsorCard::class.java))
                        } else {
                            AnimatedButton().endErrorAnim(fragment.sponsorCardButton, false)

                            // The dialog's content is put together by hand: a vertical
                            // LinearLayout that holds a single TextView with the server's "error"
                            // string.
                            val alertDialogBuilder = AlertDialog.Builder(fragment.activity!!)
                            val dialogContent = LinearLayout(fragment.activity!!)
                            dialogContent.orientation = LinearLayout.VERTICAL
                            val errorTextView = TextView(fragment.activity!!)
                            errorTextView.text =
                                response.getString("error")
                            // General().getSdp turns a unit count into a pixel size. That value
                            // becomes padding on the left, top and right, with no bottom padding.
                            // Later calls use 4 for line spacing, 12 for text size and 10 for the
                            // margin.
                            val padding = General().getSdp(fragment.activity!!, 18)
                            errorTextView.setPadding(padding, padding, padding, 0)
                            errorTextView.gravity = Gravity.RIGHT
                            // applyDimension with COMPLEX_UNIT_PX returns its input unchanged, so
                            // the extra line spacing is exactly the getSdp(4) pixel value, with a
                            // multiplier of 1.
                            errorTextView.setLineSpacing(
                                TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_PX,
                                    General().getSdp(fragment.activity!!, 4).toFloat(),
                                    fragment.resources.displayMetrics
                                ), 1f
                            )
                            errorTextView.setTextColor(Color.DKGRAY)
                            // COMPLEX_UNIT_PX makes the text size the raw getSdp(12) pixel value,
                            // with no further scaling from the display.
                            errorTextView.setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                General().getSdp(fragment.activity!!, 12).toFloat()
                            )
                            errorTextView.typeface =
                                General().getLightTypeface(fragment.activity!!)
                            val layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            )
                            layoutParams.bottomMargin =
                                General().getSdp(fragment.activity!!, 10)
                            dialogContent.addView(errorTextView)
                            alertDialogBuilder.setView(dialogContent)
                            // The neutral button only dismisses the dialog, and nothing else runs
                            // after a failed check.
                            alertDialogBuilder.setNeutralButton("متوجه شدم") { dialog, _ -> dialog.dismiss() }
                            alertDialogBuilder.show()
                        }
                    }
                }

                // On a network failure the shared handler runs, the button shows failure and a
                // toast follows, unless the fragment has no activity by then.
                override fun onError(anError: ANError?) {
                    if (!fragment.isOk()) return
                    General().handleConnectionErrors(fragment.activity!!, anError, 2)
                    AnimatedButton().endErrorAnim(fragment.sponsorCardButton, false)
                    General().makeToast(fragment.activity!!, "خطایی رخ داد!", Enums.ToastType.ERROR, true)
                }
            })
    }

}
