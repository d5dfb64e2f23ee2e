/*
 * Once a token and cookie arrive, posts the registration form to the server and handles the JSON
 * reply on the given fragment. A true result logs the sign-up if reports are enabled, ends the
 * button with a success animation, and switches the screen to the activation section. It then
 * starts SMS handling, decrypts the returned user fields, stores an Account on the base activity
 * and logs in. A false result or a network error ends the button with an error toast instead. All
 * state lives in the fragment and its activity, which the reply handlers reach through non-null
 * assertions.
 */
package ir.calvinor.apl

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.SignUpEvent
import com.github.florent37.viewanimator.ViewAnimator
import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Models.Account
import ir.calvinor.apl.Utils.CryptLib
import org.json.JSONObject

class RegisterTokenListener(private val fragment: LoginFragment) : Interfaces.Token {
    override fun tokenReceived(token: String, cookie: String) {
        // The request can only be built inside tokenReceived, because the token goes into the
        // X-XSRF-TOKEN header and the cookie into the cookie header. The form values are read from
        // the edit texts at this moment.
        AndroidNetworking.post(Network().mainUrl + "mobile/post/register")
                .addBodyParameter("name", fragment.registerNameEditText.text.toString())
                .addBodyParameter("family", fragment.registerFamilyEditText.text.toString())
                .addBodyParameter("mobile", fragment.registerMobileEditText.text.toString())
                .addBodyParameter("email", fragment.registerEmailEditText.text.toString())
                .addBodyParameter("password", fragment.registerPasswordEditText.text.toString())
                .setPriority(Priority.HIGH)
                .addHeaders("X-XSRF-TOKEN", token)
                .addHeaders("cookie", cookie)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        // The reply can arrive after the fragment is no longer usable, and
                        // returning here keeps the code below from touching views and the activity
                        // through !!.
                        if (!fragment.isOk()) {
                            return
                        }
                        // The reply is assumed non-null, and getBoolean throws JSONException if
                        // the result key is missing.
                        if (response!!.getBoolean("result")) {
                            // Sign-up analytics are sent only when the stored preference allows
                            // reports.
                            if (Preferences().isReportsEnabled(fragment.activity!!)) {
                                Answers.getInstance().logSignUp(SignUpEvent()
                                        .putSuccess(true))
                            }
                            AnimatedButton().endSuccessAnim(fragment.registerButton1!!)
                            General().makeToast(fragment.activity!!, response.getString("message"), Enums.ToastType.SUCCESS, true)
                            //show activation section
                            fragment.showActivation()

                            // SMS handling is registered and started only after the activation
                            // section has been shown.
                            fragment.regSmsService()
                            fragment.startSmsRetriever()
                            //hide other sections
                            fragment.hideAll()
                            // The email hint is shown only when the user typed an email, so an
                            // empty email field hides it with GONE.
                            if(fragment.registerEmailEditText.text.length>0)
                                fragment.view.findViewById<TextView>(R.id.activationRegisterHasEmail).visibility = View.VISIBLE
                            else
                                fragment.view.findViewById<TextView>(R.id.activationRegisterHasEmail).visibility = View.GONE
                            //fade in activation section
                            ViewAnimator
                                    .animate(fragment.view.findViewById<RelativeLayout>(R.id.activationRootContainer))
                                    .fadeOut()
                                    .duration(0)
                                    .fadeIn()
                                    .duration(400)
                                    .start()

                            //login after register

                            val id = CryptLib().decrypt(response.getString("id"))
                            // Each user field comes back encrypted and is decrypted with CryptLib,
                            // but the password is passed on exactly as the server sent it.
                            val uniqueId = CryptLib().decrypt(response.getString("unique_id"))
                            val pass = response.getString("password")
                            // An empty email is passed on as an empty string instead of being
                            // decrypted, and gender below is handled the same way.
                            val email = if(response.getString("email").isNotEmpty()) CryptLib().decrypt(response.getString("email")) else ""
                            val mobile = CryptLib().decrypt(response.getString("mobile"))
                            val gender = if(response.getString("gender").isNotEmpty()) CryptLib().decrypt(response.getString("gender")) else ""
                            val name = CryptLib().decrypt(response.getString("name"))
                            val family = CryptLib().decrypt(response.getString("family"))
                            val hasCard = CryptLib().decrypt(response.getString("has_card"))
                            val obligation = CryptLib().decrypt(response.getString("aid_obligation"))
                            val reagentCode = CryptLib().decrypt(response.getString("reagent_code"))

                            // The account object is read as plain JSON without decryption, and any
                            // missing key makes its getter throw JSONException.
                            val account = response.getJSONObject("account")
                            fragment.baseActivity.account = Account(
                                    account.getInt("id"),
                                    account.getInt("unique_id"),
                                    account.getString("full_name"),
                                    account.getString("role"),
                                    account.getString("avatar"),
                                    account.getInt("rank"),
                                    account.getString("card_status"),
                                    account.getString("card_post_barcode"),
                                    account.getInt("donations"),
                                    account.getInt("orders"),
                                    account.getInt("messages"),
                                    account.getString("status")
                            )
                            // The argument order differs from the decryption order: obligation and
                            // reagentCode come before hasCard, so keep this order matched to the
                            // doLogin parameters.
                            fragment.doLogin(false,id,uniqueId,pass,email,mobile,gender,name,family,obligation,reagentCode,hasCard)
                        }else{
                            // A false result logs a failed sign-up under the same preference check
                            // and shows the server's message as an error toast.
                            if (Preferences().isReportsEnabled(fragment.activity!!)) {
                                Answers.getInstance().logSignUp(SignUpEvent()
                                        .putSuccess(false))
                            }
                            AnimatedButton().endErrorAnim(fragment.registerButton1!!)
                            General().makeToast(fragment.activity!!, response.getString("message"), Enums.ToastType.ERROR, true)
                        }
                    }

                    override fun onError(error: ANError?) {
                        // Connection errors go first to the shared handler with the value 2. After
                        // that, a fixed error toast is shown and the button ends with its error
                        // animation.
                        General().handleConnectionErrors(fragment.activity!!, error, 2)

                        General().makeToast(fragment.activity!!, "خطایی رخ داد!", Enums.ToastType.ERROR, true)
                        AnimatedButton().endErrorAnim(fragment.registerButton1!!)
                    }
                })
    }
}
