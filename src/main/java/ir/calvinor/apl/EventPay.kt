/*
 * Shows the payment screen for one event registration and lets the user either report an offline
 * bank deposit or open an online bank page. onCreate reads the event id and title from the
 * launching intent, sets up the toolbar, then calls receiveEventData. That method gets a token
 * from ServerTokenTime, posts to the event/user endpoint, fills the registrant's details and, by
 * the returned pay_type, calls offlinePay or onlinePay to build the matching controls. offlinePay
 * validates its form and posts the deposit with a fresh token, while onlinePay's button opens a
 * browser URL built from registrantId, which the same response callback sets. onResume closes the
 * screen once the shared Calvinor.eventPaid flag is set, clearing the flag first.
 */
package ir.calvinor.apl

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.DigitsKeyListener
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import com.wajahatkarim3.easyvalidation.core.view_ktx.validator

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Enums.ButtonColor
import ir.calvinor.apl.Helpers.Enums.ButtonSize
import ir.calvinor.apl.Helpers.Enums.InputGravity
import ir.calvinor.apl.Helpers.Enums.InputMethod
import ir.calvinor.apl.Helpers.Enums.ToastType
import ir.calvinor.apl.Helpers.Errors
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Models.SpinnerItem
import ir.calvinor.apl.Utils.FileUtils
import ir.calvinor.apl.Utils.NumberTextWatcherForThousand

import java.io.File

import org.json.JSONObject

/**
 * Holds the ids that the request methods share. eventId is sent both when loading the registration
 * and when submitting a deposit. registrantId comes back from the server and is later used to
 * build the online payment URL.
 */
class EventPay : AppCompatActivity() {

    /**
     * Set in onCreate from the "eventId" extra, which falls back to 0 when absent.
     * receiveEventData sends it as event_reg_id and the deposit submission sends it as event_id.
     */
    var eventId: Int? = 0
    /**
     * Stays empty until receiveEventData succeeds and stores the response "id". onlinePay's click
     * handler reads it at click time, not when the button is built.
     */
    var registrantId: String = ""
    /**
     * Shown as the toolbar subtitle in onCreate.
     */
    var eventTitle: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These two helpers run before setContentView, so they take effect ahead of inflating the
        // layout.
        General().initCalligraphy()
        General().forceRTL(window)
        setContentView(R.layout.event_pay)
        // Analytics are only logged when the user's preference allows reports.
        if (Preferences().isReportsEnabled(this)) {
            Answers.getInstance().logContentView(ContentViewEvent().putContentName("Event Pay"))
        }
        // Both extras are read before the toolbar subtitle is set, because the subtitle shows
        // eventTitle.
        eventId = intent.getIntExtra("eventId", 0)
        eventTitle = intent.getStringExtra("eventTitle")
        // The toolbar must be installed with setSupportActionBar before supportActionBar is
        // dereferenced on the next line. The default title is hidden because the layout supplies
        // its own title and subtitle TextViews.
        General().setupToolbar(this, findViewById<Toolbar>(R.id.eventPayToolbar))
        setSupportActionBar(findViewById<Toolbar>(R.id.eventPayToolbar))
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        // The navigation icon closes the screen rather than going to a parent activity.
        findViewById<Toolbar>(R.id.eventPayToolbar).setNavigationOnClickListener { finish() }
        var toolbarTitle = findViewById<TextView>(R.id.eventPayToolbarTitle)
        toolbarTitle.text = "پرداخت هزینه سفر"
        var toolbarSubtitle = findViewById<TextView>(R.id.eventPayToolbarSubtitle)
        toolbarSubtitle.text = eventTitle
        // Started last, after the views exist. The payment controls are added later,
        // asynchronously, once the server replies.
        receiveEventData()
    }

    /**
     * Called from receiveEventData when pay_type is "deposit". It shows the deposit section, hides
     * the online card and appends four inputs and a submit button to their containers, so each
     * call adds another set.
     */
    internal fun offlinePay() {
        findViewById<LinearLayout>(R.id.eventPayDeposit).visibility =
                View.VISIBLE
        findViewById<CardView>(R.id.eventPayOnline).visibility =
                View.GONE
        // Each SpinnerItem pairs a key ("card" or "account") with its label, which is shown in the
        // transfer-type picker.
        val transferTypes = ArrayList<SpinnerItem>()
        transferTypes.add(SpinnerItem("card", "کارت به کارت"))
        transferTypes.add(SpinnerItem("account", "انتقال به حساب"))
        // eventPayDepositDetails already holds the server's deposit_details text, because
        // receiveEventData sets it before calling this method.
        General().setLineHeight(this, findViewById<TextView>(R.id.eventPayDepositDetails), 20)
        val depositInputLayout = General().addInputItem(
                this, "مبلغ واریزی", R.drawable.ic_credit_card, false, InputGravity.RIGHT,
                InputMethod.TEXT, 13
        )
        val trackingCodeInputLayout = General().addInputItem(
                this, "کد پیگیری", R.drawable.ic_receipt, false, InputGravity.RIGHT, InputMethod.NUMBER, 30
        )
        val date = General().addDateItem(this, "تاریخ واریز", R.drawable.ic_calendar)
        val transferTypeSpinner =
                General().addSpinnerItem(
                        this,
                        "",
                        "نحوه انتقال",
                        transferTypes,
                        R.drawable.ic_transfer_type
                )
        val payButton =
                AnimatedButton().addButton(
                        this,
                        "ارسال مشخصات واریز",
                        ButtonColor.RED,
                        ButtonSize.LARGE,
                        true,
                        true,
                        General.viewMargins(0, 0, 10, 0)
                )
        val depositInput = depositInputLayout.findViewById<EditText>(R.id.inputItemEditText)
        // Typing is restricted to ASCII digits plus the single separator character listed in the
        // string.
        depositInput.keyListener = DigitsKeyListener.getInstance("0123456789،")
        // The thousand-separator watcher reformats the amount as the user types. Submission strips
        // every non-digit with \D+, so "1,500,000" is sent as "1500000" whatever separator
        // appears.
        depositInputLayout.findViewById<EditText>(R.id.inputItemEditText).also {
            it.addTextChangedListener(NumberTextWatcherForThousand(it))
        }
        findViewById<LinearLayout>(R.id.eventPayOfflineInputsContainer).addView(depositInputLayout)
        findViewById<LinearLayout>(R.id.eventPayOfflineInputsContainer).addView(trackingCodeInputLayout)
        findViewById<LinearLayout>(R.id.eventPayOfflineInputsContainer).addView(date)
        findViewById<LinearLayout>(R.id.eventPayOfflineInputsContainer).addView(transferTypeSpinner)
        findViewById<LinearLayout>(R.id.eventPayButtonsContainer).addView(payButton)
        // These are the same EditText views found above, looked up again for use inside the click
        // handler and the network callbacks.
        val depositInputEditText =
                depositInputLayout.findViewById<EditText>(R.id.inputItemEditText)
        val trackingCodeEditText =
                trackingCodeInputLayout.findViewById<EditText>(R.id.inputItemEditText)
        // The date and transfer-type items expose TextViews. Their visible text is what gets
        // validated, but their tag is what gets submitted.
        val dateTextView = date.findViewById<TextView>(R.id.inputItemTextView)
        val transferTypeTextView = transferTypeSpinner.findViewById<TextView>(R.id.inputItemTextView)
        // Each press builds a new Errors helper and runs all four validators in a fixed order:
        // amount, tracking code, date, then transfer type. Every field therefore gets its error
        // shown or cleared, even after an earlier one fails.
        payButton.setOnClickListener {
            val scrollContainer = findViewById<NestedScrollView>(R.id.eventPayScrollContainer)
            val inputsRootContainer =
                    findViewById<RelativeLayout>(R.id.eventPayInputsRootContainer)
            val errors = Errors(
                    this,
                    inputsRootContainer,
                    scrollContainer
            )
            // Only the first failing field is stored, because each error callback assigns it only
            // while it is still null. That way focus goes to the topmost invalid field.
            var focusedView: View? = null
            // Each validator adds true or false to this list. Submission is blocked if any false
            // is present, so the check does not depend on how many entries were added.
            var isValid = arrayListOf<Boolean>()
            depositInputEditText
                    .validator()
                    .nonEmpty()
                    .addErrorCallback {
                        errors.showError(depositInputLayout, it)
                        isValid.add(false)
                        if (focusedView == null) {
                            focusedView = depositInputEditText
                        }
                    }
                    .addSuccessCallback {
                        errors.hideError(depositInputLayout)
                        isValid.add(true)
                    }
                    .check()
            trackingCodeEditText
                    .validator()
                    .nonEmpty()
                    .maxLength(30)
                    .addErrorCallback {
                        errors.showError(trackingCodeInputLayout, it)
                        isValid.add(false)
                        if (focusedView == null) {
                            focusedView = trackingCodeEditText
                        }
                    }
                    .addSuccessCallback {
                        errors.hideError(trackingCodeInputLayout)
                        isValid.add(true)
                    }
                    .check()
            // The date text must be exactly 10 characters, since both the minimum and maximum
            // length are 10.
            dateTextView
                    .validator()
                    .nonEmpty()
                    .minLength(10)
                    .maxLength(10)
                    .addErrorCallback {
                        errors.showError(date, it)
                        isValid.add(false)
                        if (focusedView == null) {
                            focusedView = dateTextView
                        }
                    }
                    .addSuccessCallback {
                        errors.hideError(date)
                        isValid.add(true)
                    }
                    .check()
            transferTypeTextView
                    .validator()
                    .nonEmpty()
                    .addErrorCallback {
                        errors.showError(transferTypeSpinner, it)
                        isValid.add(false)
                        if (focusedView == null) {
                            focusedView = transferTypeTextView
                        }
                    }
                    .addSuccessCallback {
                        errors.hideError(transferTypeSpinner)
                        isValid.add(true)
                    }
                    .check()
            // On failure the first invalid field is focused, and focusedView is reset so the next
            // press starts fresh.
            if (isValid.contains(false)) {
                focusedView?.requestFocus()
                focusedView = null
            } else if (General().handleConnectionErrors(this, null, 2)) {
                // The button animation starts and the keyboard hides before the token request, so
                // the user sees progress while both network calls run.
                AnimatedButton().startAnim(payButton)
                General().hideKeyboard(this)
                // ServerTokenTime supplies the XSRF token, cookie, username and key that
                // authenticate the post. key2 is not used here.
                ServerTokenTime(this, 2)
                        .setOnTokenTimeReceivedListener(object : Interfaces.TokenTime {
                            override fun tokenTimeReceived(token: String, cookie: String, username: String, key: String, key2: String) {
                                val jsonObj = JSONObject()
                                jsonObj.put("username", username)
                                jsonObj.put("key", key)
                                jsonObj.put("event_id", eventId)
                                // The amount is reduced to digits only, removing whatever
                                // separators the thousand watcher inserted.
                                jsonObj.put("deposit", depositInputEditText.text.replace("\\D+".toRegex(), ""))
                                jsonObj.put("tracking_code", trackingCodeEditText.text.toString())
                                // The tag values, not the displayed text, are sent for the date
                                // and the transfer type.
                                jsonObj.put("date", dateTextView.tag.toString())
                                jsonObj.put("transfer_type", transferTypeTextView.tag.toString())
                                // The deposit details go as a JSON body, with the token and cookie
                                // from ServerTokenTime sent as headers.
                                AndroidNetworking.post(Network().mainUrl + "mobile/post/submit/event/pay/deposit")
                                        .addJSONObjectBody(jsonObj)
                                        .setPriority(Priority.HIGH)
                                        .addHeaders("X-XSRF-TOKEN", token)
                                        .addHeaders("cookie", cookie)
                                        .build()
                                        .getAsJSONObject(object : JSONObjectRequestListener {
                                            override fun onResponse(response: JSONObject?) {
                                                // The response is assumed non-null and to carry a
                                                // boolean "result". On success the button shows its
                                                // success state, and dismissing the server's message
                                                // dialog closes the screen.
                                                if (response!!.getBoolean("result")) {
                                                    AnimatedButton().endSuccessAnim(payButton)
                                                    General().messageDialogReady(
                                                            this@EventPay,
                                                            response.getString("message")
                                                    )
                                                            .setOnDismissListener {
                                                                finish()
                                                            }
                                                            .show()
                                                } else {
                                                    AnimatedButton().endErrorAnim(payButton)
                                                    // The first entry of the server's "errors" array is
                                                    // shown if present; otherwise a generic error toast
                                                    // appears. Either way the button returns from its
                                                    // loading state.
                                                    if (response.has("errors")) {
                                                        General().makeToast(
                                                                this@EventPay,
                                                                response.getJSONArray("errors").get(0).toString(),
                                                                ToastType.ERROR,
                                                                true
                                                        )
                                                    } else {
                                                        General().makeToast(
                                                                this@EventPay,
                                                                "خطایی رخ داد!",
                                                                ToastType.ERROR,
                                                                true
                                                        )
                                                    }
                                                }
                                            }

                                            // On a network error the connection helper runs first,
                                            // then a generic toast is shown and the button
                                            // animation is ended so the user can retry.
                                            override fun onError(anError: ANError?) {
                                                General().handleConnectionErrors(this@EventPay, anError, 2)
                                                General().makeToast(
                                                        this@EventPay,
                                                        "خطایی رخ داد!",
                                                        ToastType.ERROR,
                                                        true
                                                )
                                                AnimatedButton().endErrorAnim(payButton)
                                            }
                                        })
                            }
                        })
            }
        }
    }

    /**
     * Called from receiveEventData when pay_type is "online". It hides the deposit section, shows
     * the online card and adds one button that opens the bank page in an external app through
     * ACTION_VIEW.
     */
    internal fun onlinePay() {
        findViewById<LinearLayout>(R.id.eventPayDeposit).visibility =
                View.GONE
        findViewById<CardView>(R.id.eventPayOnline).visibility =
                View.VISIBLE
        val payButton =
                AnimatedButton().addButton(
                        this,
                        "ورود به صفحه بانک",
                        ButtonColor.RED,
                        ButtonSize.LARGE,
                        true,
                        true,
                        General.viewMargins(0, 0, 15, 0)
                )
        findViewById<LinearLayout>(R.id.eventPayButtonsContainer).addView(payButton)
        payButton.setOnClickListener {
            // The URL is built when the button is clicked. By then receiveEventData has set
            // registrantId, even though it assigns it after calling this method.
            val browserIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse(Network().mainUrl + "mobile/event/$registrantId"))
            startActivity(browserIntent)
        }
    }

    /**
     * Fetches a token, then posts the event id to load this registration. On success it reveals
     * the form, picks the payment mode and fills every detail TextView from the response. On
     * failure it shows the server message and closes the screen.
     */
    private fun receiveEventData() {
        ServerTokenTime(this, 2).setOnTokenTimeReceivedListener(object : Interfaces.TokenTime {
            override fun tokenTimeReceived(token: String, cookie: String, username: String, key: String, key2: String) {
                AndroidNetworking.post(Network().mainUrl + "mobile/get/event/user")
                        .addBodyParameter("username", username)
                        .addBodyParameter("key", key)
                        .addBodyParameter("event_reg_id", "$eventId")
                        .setPriority(Priority.HIGH)
                        .addHeaders("X-XSRF-TOKEN", token)
                        .addHeaders("cookie", cookie)
                        .build()
                        .getAsJSONObject(object : JSONObjectRequestListener {
                            override fun onResponse(response: JSONObject?) {
                                if (response!!.getBoolean("result")) {
                                    // The loading view is hidden and the inputs container shown
                                    // only on a successful result. After a failed result the
                                    // screen closes instead.
                                    findViewById<View>(R.id.eventPayLoading).visibility = View.GONE
                                    findViewById<RelativeLayout>(R.id.eventPayInputsRootContainer).visibility =
                                            View.VISIBLE
                                    // Any pay_type other than "deposit" or "online" builds no
                                    // payment controls, but the registrant details below are still
                                    // filled in.
                                    if (response.getString("pay_type") == "deposit") {
                                        // The details text is set before offlinePay runs, because
                                        // that method adjusts the line height of this same view.
                                        findViewById<TextView>(R.id.eventPayDepositDetails).text =
                                                response.getString("deposit_details")
                                        offlinePay()
                                    } else if (response.getString("pay_type") == "online") {
                                        onlinePay()
                                    }
                                    // The registrant id is stored here, after the payment mode is
                                    // set up. onlinePay only reads it later, when its button is
                                    // clicked.
                                    registrantId = response.getString("id")
                                    findViewById<TextView>(R.id.eventPayAmount).text =
                                            General().populatePrice(baseContext, response.getInt("price"))
                                    findViewById<TextView>(R.id.eventPayName).text = response.getString("name")
                                    findViewById<TextView>(R.id.eventPayFamily).text =
                                            response.getString("family")
                                    findViewById<TextView>(R.id.eventPayFather).text =
                                            response.getString("father")
                                    findViewById<TextView>(R.id.eventPayGender).text =
                                            response.getString("gender")
                                    findViewById<TextView>(R.id.eventPayMarital).text =
                                            response.getString("marital")
                                    findViewById<TextView>(R.id.eventPayNationalCode).text =
                                            response.getString("national_code")
                                    findViewById<TextView>(R.id.eventPayMobile).text =
                                            response.getString("mobile")
                                    findViewById<TextView>(R.id.eventPayMobileEmergency).text =
                                            response.getString("mobile_emergency")
                                    findViewById<TextView>(R.id.eventPayTelephoneEmergency).text =
                                            response.getString("telephone_emergency")
                                    findViewById<TextView>(R.id.eventPayDescription).text =
                                            response.getString("description")
                                } else {
                                    // A false result shows the server's message and closes the
                                    // screen, so the user never sees an empty form.
                                    General().makeToast(
                                            baseContext,
                                            response.getString("message"),
                                            ToastType.ERROR
                                    )
                                    finish()
                                }
                            }

                            // Network failures are only passed to the connection helper. The
                            // loading view stays visible and the screen stays open.
                            override fun onError(anError: ANError?) {
                                General().handleConnectionErrors(this@EventPay, anError)
                            }
                        })
            }
        })
    }

    /**
     * If another screen has set Calvinor.eventPaid, this screen closes when it comes back into
     * view. The flag is cleared first so it does not close anything else that resumes later.
     */
    override fun onResume() {
        super.onResume()
        if (Calvinor.eventPaid) {
            Calvinor.eventPaid = false
            finish()
        }
    }

    /**
     * For request codes 900 and 910 the returned data must carry a URI. The method returns early
     * when checkImageSize rejects the image, skipping the code-specific handling below.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 900 || requestCode == 910) {
                val filePath = FileUtils.getPath(this, data!!.data!!)
                val file = File(filePath!!)
                if (!General().checkImageSize(this, data)) return
            }
            // Request code 2 ends the error animation on the button stored in
            // Calvinor.lastButtonActive, whatever the result. Code 1 restarts the activity on
            // success and closes it otherwise.
            when (requestCode) {
                2 -> AnimatedButton().endErrorAnim(Calvinor.lastButtonActive)
                1 -> General().restartActivity(this)
            }
        } else when (requestCode) {
            2 -> AnimatedButton().endErrorAnim(Calvinor.lastButtonActive)
            1 -> finish()
        }
    }

    /**
     * Wrapping the base context with ViewPump makes layout inflation for this activity go through
     * ViewPump's interceptors.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }
}
