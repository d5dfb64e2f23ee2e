/*
 * Runs the password-recovery screen: the user enters an email or mobile number, the input is
 * validated, a server token is fetched, and the value is posted to the forgot-password endpoint.
 * On success with an all-digit input, the SMS Retriever is started so that a broadcast carrying
 * the recovery SMS can reach the receiver registered in onCreate. The receiver copies the last
 * submitted identifier and the digits from the SMS into Calvinor.username and Calvinor.password,
 * then closes the screen. The receiver depends on lastEmailMobile having been set by a successful
 * response first.
 */
package ir.calvinor.apl

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.material.navigation.NavigationView

import com.wajahatkarim3.easyvalidation.core.view_ktx.validator

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.Errors
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network
import ir.calvinor.apl.Helpers.Preferences

import java.util.regex.Pattern

import kotlinx.android.synthetic.main.forgot.*

import org.json.JSONObject

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener

class ForgotPassword : AppCompatActivity() , NavigationView.OnNavigationItemSelectedListener {

    /**
     * Bound in onCreate to the EditText inside the inflated input item; the click handler, the
     * response handler and validation all read it.
     */
    private lateinit var emailMobileEditText: EditText
    /**
     * Kept as a field so the network callbacks can end its success or error animation after the
     * request returns.
     */
    private lateinit var forgotButton: View
    /**
     * Holds the identifier from the last successful request, because the input is cleared right
     * after it is captured and the SMS broadcast arrives later.
     */
    private lateinit var lastEmailMobile: String
    // Picks the new password out of the recovery SMS and hands it to the login screen
    val receiver: BroadcastReceiver =object: BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            // Only the retriever's action is handled; the filter in onCreate registers just this
            // action as well.
            if (intent.action == SmsRetriever.SMS_RETRIEVED_ACTION) {
               val extras  = intent.getExtras()!!;
                val status = extras.get(SmsRetriever.EXTRA_STATUS) as Status

                // Status codes other than SUCCESS fall through without any action.
                when (status.statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        val message = extras.get(SmsRetriever.EXTRA_SMS_MESSAGE) as String

                        // Messages without the fixed marker phrase are ignored, so unrelated SMS
                        // deliveries do not overwrite the stored credentials.
                        if(message.contains("رمز عبور جدید شما")){
                            // The first run of digits in the message is taken as the password, so
                            // "code 48213 sent" yields "48213".
                            val regex = Pattern.compile("(\\d+)").matcher(message)
                            var newPass = if(regex.find()) regex.group(1) else ""

                            // Both values are written before finish() so they are already set when
                            // control returns to the previous screen.
                            Calvinor.username = lastEmailMobile;
                            Calvinor.password = newPass;
                            finish()
                        }
                    }
                }
            }
        }
    }

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        General().initCalligraphy()
        General().forceRTL(getWindow())
        setContentView(R.layout.forgot)
        if(Preferences().isReportsEnabled(this)) {
            Answers.getInstance().logContentView(ContentViewEvent().putContentName("Forgot Password"))
        }

        General().setupToolbar(this, forgotToolbar)
        setSupportActionBar(forgotToolbar)

        forgotToolbar.setNavigationOnClickListener {
            finish()
        }

        // Registered with SmsRetriever.SEND_PERMISSION, so only a sender holding that permission
        // can deliver the SMS broadcast to this receiver.
        var filter=  IntentFilter();
        filter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
        registerReceiver(receiver, filter, SmsRetriever.SEND_PERMISSION, null)


        var emailMobileInput = General().addInputItem(this, "ایمیل یا تلفن همراه", R.drawable.ic_email, false, Enums.InputGravity.RIGHT)
        forgotButton = AnimatedButton().addButton(this, "بازیابی رمز عبور", Enums.ButtonColor.RED, Enums.ButtonSize.LARGE, true, true, General.viewMargins(0, 0, 10, 0))
        var loginButton = General().addButton(this, "ورود اعضا", Enums.ButtonSize.LARGE, Enums.ButtonColor.BLUE, true, General.viewMargins(0, 0, 10, 0))
        forgotInputsContainer.addView(forgotButton)
        forgotInputsContainer.addView(loginButton)
        inputsContainer.addView(emailMobileInput)
        // The EditText is looked up inside the inflated item by its shared id rather than from the
        // layout's synthetic views.
        emailMobileEditText = emailMobileInput.findViewById<EditText>(R.id.inputItemEditText)


        loginButton.setOnClickListener {
            finish()
        }

        forgotButton.setOnClickListener {

            var errors = Errors(this, forgotInputsRootContainer)
            var shouldFocusOn: View? = null
            // Each validator callback appends one entry, and any false entry stops the submission.
            var isValid = ArrayList<Boolean>()

            emailMobileEditText.validator()
            .nonEmpty()
            .maxLength(100)
            .addErrorCallback { msg ->
                errors.showError(emailMobileInput, msg)
                isValid.add(false)
                // Only the first failing field is recorded, so focus goes to the earliest error.
                if (shouldFocusOn == null) shouldFocusOn = emailMobileEditText
            }
            .addSuccessCallback {
                errors.hideError(emailMobileInput)
                isValid.add(true)
            }
            .check()

            if (isValid.contains(false)) {
                shouldFocusOn?.requestFocus()
                shouldFocusOn = null
                return@setOnClickListener
            }
            // The request proceeds only when this check returns true; code 2 is the same code
            // handled in onActivityResult.
            if (!General().handleConnectionErrors(this, null, 2)) return@setOnClickListener
            AnimatedButton().startAnim(forgotButton)
            General().hideKeyboard(this)


            // The post waits for the token and cookie and then sends them as the X-XSRF-TOKEN and
            // cookie headers.
            ServerToken(this, 2).setOnTokenReceivedListener(object : Interfaces.Token {
                override fun tokenReceived(token: String, cookie: String) {
                    AndroidNetworking.post(Network().mainUrl + "mobile/post/forgot_password" )
                    .addBodyParameter("emailOrMobile", emailMobileEditText.getText().toString())
                    .setPriority(Priority.HIGH)
                    .addHeaders("X-XSRF-TOKEN", token)
                    .addHeaders("cookie",cookie)
                    .build()
                    .getAsJSONObject(object : JSONObjectRequestListener {
                        override fun onResponse(response: JSONObject?) {
                            if (response!!.getBoolean("result")) {
                                AnimatedButton().endSuccessAnim(forgotButton)
                                General().makeToast(baseContext, response.getString("message"), Enums.ToastType.SUCCESS, true)
                                if(emailMobileEditText.text.toString().matches("\\d+".toRegex()))
                                    startSmsRetriever()
                                // The identifier is captured before the input is cleared on the
                                // next line; the receiver reads it later.
                                lastEmailMobile = emailMobileEditText.text.toString()
                                emailMobileEditText.setText("")
                            } else {
                                AnimatedButton().endErrorAnim(forgotButton)
                                General().makeToast(baseContext, response.getString("message"), Enums.ToastType.ERROR, true)
                            }
                        }

                        // On any transport error the connection helper runs first, then the button
                        // shows its error state and a generic error toast appears.
                        override fun onError(anError: ANError?) {
                            General().handleConnectionErrors(this@ForgotPassword, anError, 2)
                            AnimatedButton().endErrorAnim(forgotButton)
                            General().makeToast(baseContext, "خطایی رخ داد!", Enums.ToastType.ERROR, true)
                        }
                    })
                }
            })
        }
    }

    /**
     * Starting the retriever only arms a one-time listen window; the SMS itself arrives through
     * the receiver's broadcast, not through these listeners.
     */
    fun startSmsRetriever() {
        val task = SmsRetriever.getClient(this ).startSmsRetriever()
        task.addOnSuccessListener( {
            // Successfully started retriever, expect broadcast intent
        })

        task.addOnFailureListener(  {
            // Failed to start retriever
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The share item is consumed with no action; every other item goes to the default
        // handling.
        if (item.itemId === R.id.action_share) {

            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // With RESULT_OK, code 1 restarts this activity; with any other result, code 1 closes it.
        // Code 2 ends the error animation in both cases.
        if (resultCode === Activity.RESULT_OK) {
            when (requestCode) {
                1 -> {
                    General().restartActivity(this)
                }
                2 -> {
                    AnimatedButton().endErrorAnim(Calvinor.lastButtonActive)
                }
            }
            return
        }
        when (requestCode) {
            1 -> {
                finish()
            }
            2 -> {
                AnimatedButton().endErrorAnim(Calvinor.lastButtonActive)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // When the result for request 118 arrives, the forgot button is clicked again, repeating
        // validation and submission whatever the grant results are.
        if(requestCode == 118 ){
            forgotButton.performClick()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy();
        // Any exception from unregistering is swallowed, so onDestroy finishes even when the
        // receiver is not currently registered.
        try {
            unregisterReceiver(receiver)
        } catch (ignored: Exception) {

        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context makes view inflation pass through ViewPump, which the
        // initCalligraphy call in onCreate is paired with.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

}
