/*
 * Handles the JSON reply to the login POST sent by LoginTokenListener, and reaches the fragment
 * through tokenListener.handler.fragment. If the reply's result flag is true, it logs a successful
 * login event when reports are enabled and ends the button animation as a success. It then shows
 * the server message, decrypts the user fields and stores an Account on the base activity. Finally
 * it calls doLogin after a delay. A false result or a network error ends the animation as an error
 * and shows an error toast.
 */
package ir.calvinor.apl

import android.os.Handler
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.LoginEvent
import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Models.Account
import ir.calvinor.apl.Utils.CryptLib
import org.json.JSONObject

class LoginResponseListener(val tokenListener: LoginTokenListener): JSONObjectRequestListener {
    override fun onResponse(response: JSONObject?) {
        // Skips all handling when fragment.isOk() is false.
        if (!tokenListener.handler.fragment.isOk())
            return

        // response!! throws on a null body, and getBoolean throws if result is missing or not
        // boolean-like.
        if (response!!.getBoolean("result")) {
            if (Preferences().isReportsEnabled(tokenListener.handler.fragment.activity!!))
                Answers.getInstance().logLogin(LoginEvent().putSuccess(true))

            AnimatedButton().endSuccessAnim(tokenListener.handler.fragment.loginButton1)

            General().makeToast(tokenListener.handler.fragment.activity!!, response.getString("message"), Enums.ToastType.SUCCESS, true)

            // Each field gets a new CryptLib instance. getString throws on an absent key, which
            // stops the success path before the account is stored.
            val decryptedId = CryptLib().decrypt(response.getString("id"))
            val decryptedUniqueId = CryptLib().decrypt(response.getString("unique_id"))
            val decryptedPassword = response.getString("password")
            // email and gender are decrypted only when non-empty, and pass through unchanged
            // otherwise. The other fields are always decrypted.
            val decryptedEmail = if (response.getString("email").isNotEmpty()) CryptLib().decrypt(response.getString("email")) else ""
            val decryptedMobile = CryptLib().decrypt(response.getString("mobile"))
            val decryptedGender = if (response.getString("gender").isNotEmpty()) CryptLib().decrypt(response.getString("gender")) else ""
            val decryptedName = CryptLib().decrypt(response.getString("name"))
            val decryptedFamily = CryptLib().decrypt(response.getString("family"))
            val decryptedAidObligation = CryptLib().decrypt(response.getString("aid_obligation"))
            val decryptedReagentCode = CryptLib().decrypt(response.getString("reagent_code"))
            val decryptedHasCard = CryptLib().decrypt(response.getString("has_card"))

            val accountJson = response.getJSONObject("account")

            // Account is built from the nested account object's values as they arrive. getInt and
            // getString throw on missing or mistyped keys.
            tokenListener.handler.fragment.baseActivity.account = Account(accountJson.getInt("id"), accountJson.getInt("unique_id"), accountJson.getString("full_name"), accountJson.getString("role"), accountJson.getString("avatar"), accountJson.getInt("rank"), accountJson.getString("card_status"), accountJson.getString("card_post_barcode"), accountJson.getInt("donations"), accountJson.getInt("orders"), accountJson.getInt("messages"), accountJson.getString("status"))

            // Handler() posts to the current thread's looper. doLogin runs 750 ms later with the
            // values captured here.
            Handler().postDelayed({
                tokenListener.handler.fragment.doLogin(true, decryptedId, decryptedUniqueId, decryptedPassword, decryptedEmail, decryptedMobile, decryptedGender, decryptedName,decryptedFamily, decryptedAidObligation, decryptedReagentCode, decryptedHasCard)
            }, 750)
        } else {
            // The server replied but result was false, so the reply's own message is shown as an
            // error toast.
            if (Preferences().isReportsEnabled(tokenListener.handler.fragment.activity!!))
                Answers.getInstance().logLogin(LoginEvent().putSuccess(false))

            AnimatedButton().endErrorAnim(tokenListener.handler.fragment.loginButton1)

            General().makeToast(tokenListener.handler.fragment.activity!!, response.getString("message"), Enums.ToastType.ERROR, true)
        }
    }

    override fun onError(anError: ANError?) {
        // Same isOk guard as onResponse. The error is passed on with code 2 before the button and
        // toast are updated.
        if (!tokenListener.handler.fragment.isOk()) return
        General().handleConnectionErrors(tokenListener.handler.fragment.activity!!, anError, 2)

        AnimatedButton().endErrorAnim(tokenListener.handler.fragment.loginButton1)

        // A fixed error text, shown for every network error that passes the guard.
        General().makeToast(tokenListener.handler.fragment.activity!!, "خطایی رخ داد!", Enums.ToastType.ERROR, true)
    }
}
