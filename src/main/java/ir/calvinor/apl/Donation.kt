/*
 * Shows a donation form for one project, validates it, asks the server to create a donation, and
 * on success opens the returned bank payment page in a browser. onCreate builds the form, fills it
 * from the signed-in account and wires the anonymity checkboxes and the donate button. The button
 * handler validates every field, then gets a token from ServerToken, posts the form and reads the
 * JSON reply. anonymousDonationClicked keeps the three anonymity checkboxes consistent.
 * onActivityResult and attachBaseContext cover restart and error-animation results and font
 * wrapping.
 */
package ir.calvinor.apl

import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.method.DigitsKeyListener
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import com.wajahatkarim3.easyvalidation.core.view_ktx.validator
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.Errors
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Utils.NumberTextWatcherForThousand
import kotlinx.android.synthetic.main.donation.*
import org.json.JSONObject

/**
 * Every view field is assigned in onCreate before any click listener can run, so the lateinit
 * EditTexts are set by the time validation or the request reads them.
 */
class Donation : AppCompatActivity() {
    private lateinit var mobileEditText: EditText
    private lateinit var fullnameEditText: EditText
    private lateinit var emailEditText: EditText
    private lateinit var amountEditText: EditText
    private lateinit var commentEditText: EditText
    /**
     * The starting value is replaced in onCreate by the intent extra, which falls back to 0 when
     * absent; the value is sent as the projects_id body parameter.
     */
    var projectId: Int? = 0
    /**
     * Can become null in onCreate, because getStringExtra returns null when the extra is missing;
     * it is shown only as the toolbar subtitle.
     */
    var projectTitle: String? = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Font setup and forced right-to-left layout run before setContentView, so the inflated
        // layout picks them up.
        General().initCalligraphy()
        General().forceRTL(
                window
        )
        setContentView(R.layout.donation)

        // The analytics view event is logged only when reports are enabled in the stored
        // preferences.
        if (Preferences().isReportsEnabled(this)) {
            Answers.getInstance().logContentView(
                    ContentViewEvent()
                            .putContentName("Donation")
            )
        }

        projectId = this.intent.getIntExtra("projectId", 0)
        // A missing title extra leaves projectTitle null, and the subtitle TextView then shows no
        // text.
        projectTitle = this.intent.getStringExtra("projectTitle")

        /** Setting toolbar
         * with title */
        General().setupToolbar(
                this,
                findViewById(R.id.donationToolbar)
        )
        // The same toolbar is also registered as the support action bar. Its own title is hidden
        // so only the custom title and subtitle views show.
        setSupportActionBar(findViewById(R.id.donationToolbar))
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        findViewById<Toolbar>(R.id.donationToolbar).setNavigationOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.donationToolbarTitle).text = "حمایت"
        findViewById<TextView>(R.id.donationToolbarSubtitle).text = projectTitle

        // The hint includes the formatted minimum donation from preferences. The trailing
        // arguments set right gravity, text input and a 13-character limit.
        val donationInput = General().addInputItem(
                this,
                "مبلغ حمایت (حداقل ${General().populatePrice(baseContext, Preferences().getPrefs(baseContext).donationMin)})",
                R.drawable.ic_credit_card,
                false,
                Enums.InputGravity.RIGHT,
                Enums.InputMethod.TEXT,
                13,
                true,
                true
        )
        donationInput.findViewById<EditText>(R.id.inputItemEditText).setTextColor(Color.parseColor("#BF0B3E"))
        // Only ASCII digits and the Arabic comma can be typed, so the thousands separator added by
        // the watcher below is still accepted.
        donationInput.findViewById<EditText>(R.id.inputItemEditText).keyListener =
                DigitsKeyListener.getInstance("0123456789،")
        // The watcher regroups the digits as the user types. The raw number is recovered only when
        // the request strips non-digits, for example "50،000" becomes "50000".
        donationInput.findViewById<EditText>(R.id.inputItemEditText).addTextChangedListener(
                NumberTextWatcherForThousand(donationInput.findViewById<EditText>(R.id.inputItemEditText))
        )

        /** Adding a simple form/section title */
        val fillFormTitle = General().addFormTitle(
                this,
                "تکمیل موارد زیر اختیاری است."
        )

        /** Making a container for the form title */
        val formInputsContainer = RelativeLayout(this)

        /** Making the optional inputs */
        val fullnameInput = General().addInputItem(
                this,
                "نام کامل",
                R.drawable.ic_account_2,
                true
        )
        // The mobile field uses numeric input with an 11-character limit, the same limit the
        // button handler checks with maxLength(11).
        val mobileInput = General().addInputItem(
                this,
                "تلفن همراه",
                R.drawable.ic_mobile,
                false,
                Enums.InputGravity.RIGHT,
                Enums.InputMethod.NUMBER,
                11
        )
        val emailInput = General().addInputItem(
                this,
                "ایمیل",
                R.drawable.ic_email,
                false,
                Enums.InputGravity.RIGHT,
                Enums.InputMethod.EMAIL,
                200
        )
        // 0 is passed where the other items pass an icon drawable. The comment field allows up to
        // 2000 characters, but validation caps it at 1000.
        val commentInput = General().addInputItem(
                this,
                "نظر شما",
                0,
                true,
                Enums.InputGravity.RIGHT,
                Enums.InputMethod.MULTILINE,
                2000
        )

        /** Making a donate button */
        val donateBtn = AnimatedButton().addButton(
                this,
                "ورود به صفحه بانک",
                Enums.ButtonColor.RED,
                Enums.ButtonSize.LARGE,
                true,
                true,
                General.viewMargins(0, 0, 15, 0)
        )

        /** Adding created title and input items to the main container */
        var fillFormTitleParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Centers the optional-section title inside its RelativeLayout wrapper before the wrapper
        // is added to the form.
        fillFormTitleParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        formInputsContainer.addView(fillFormTitle, fillFormTitleParams)
        // The order of these addView calls is the on-screen order: amount, section title, name,
        // mobile, email, comment.
        findViewById<LinearLayout>(R.id.donationInputsContainer).addView(donationInput)
        findViewById<LinearLayout>(R.id.donationInputsContainer).addView(formInputsContainer)
        findViewById<LinearLayout>(R.id.donationInputsContainer).addView(fullnameInput)
        findViewById<LinearLayout>(R.id.donationInputsContainer).addView(mobileInput)
        findViewById<LinearLayout>(R.id.donationInputsContainer).addView(emailInput)
        findViewById<LinearLayout>(R.id.donationInputsContainer).addView(commentInput)
        findViewById<LinearLayout>(R.id.donationButtonsContainer).addView(donateBtn)
        // Each input item has its own child with the shared id inputItemEditText, so searching
        // within each item returns that item's own EditText.
        amountEditText = donationInput.findViewById(R.id.inputItemEditText)
        fullnameEditText = fullnameInput.findViewById(R.id.inputItemEditText)
        mobileEditText = mobileInput.findViewById(R.id.inputItemEditText)
        emailEditText = emailInput.findViewById(R.id.inputItemEditText)
        commentEditText = commentInput.findViewById(R.id.inputItemEditText)

        // Prefill runs only when an account exists, because getAccountData is read only inside
        // this branch.
        if (General().getAccount(baseContext) != null) {
            /** Populating inputs from account if it's logged in */
            val account = General().getAccountData(baseContext)
            // Trimming removes the joining space when name or family is blank. For example name
            // "A" with an empty family gives "A" instead of "A ".
            val fullname = "${account.name} ${account.family}".trim()
            val mobile = account.mobile.trim()
            val email = account.email.trim()
            // The text is set even when the row is hidden afterwards. Hidden fields still pass
            // their values to validation and to the request body.
            fullnameEditText.setText(fullname)
            mobileEditText.setText(mobile)
            emailEditText.setText(email)
            // Only rows with a non-empty account value are hidden, so a signed-in user can still
            // enter any detail the account lacks.
            if (fullname.isNotEmpty()) {
                fullnameInput.visibility = View.GONE
            }
            if (mobile.isNotEmpty()) {
                mobileInput.visibility = View.GONE
            }
            if (email.isNotEmpty()) {
                emailInput.visibility = View.GONE
            }
        }

        // Tapping either the row or the checkbox runs the same toggle, so both targets behave the
        // same way.
        anonymousDonationContainer.setOnClickListener {
            anonymousDonationClicked()
        }
        anonymousDonationCheckbox.setOnClickListener {
            anonymousDonationClicked()
        }

        anonymousProfileContainer.setOnClickListener {
            // While anonymous donation is on, anonymousDonationClicked disables this checkbox, and
            // taps on its row are ignored.
            if (anonymousProfileCheckbox.isDisabled) {
                return@setOnClickListener
            }
            if (anonymousProfileCheckbox.isChecked) {
                anonymousProfileCheckbox.setChecked(false, true)
            } else {
                anonymousProfileCheckbox.setChecked(true, true)
            }
        }

        anonymousPriceContainer.setOnClickListener {
            if (anonymousPriceCheckbox.isDisabled) {
                return@setOnClickListener
            }
            if (anonymousPriceCheckbox.isChecked) {
                anonymousPriceCheckbox.setChecked(false, true)
            } else {
                anonymousPriceCheckbox.setChecked(true, true)
            }
        }

        /** Setting up button click listener */
        donateBtn.setOnClickListener {
            // One Errors instance per click shows or hides the inline message under each input
            // item. It is bound to the root container.
            val errors = Errors(
                    this,
                    donationInputsRootContainer
            )
            // Holds the first field that failed. Each error callback sets it only while it is
            // still null, so focus goes to the topmost invalid field in check order.
            var focus: EditText? = null
            // Every check that runs adds one entry. A single false anywhere blocks the request,
            // whatever passed before or after it.
            var isValid = arrayListOf<Boolean>()
            /** Validating amount input */
            val minAmountError =
                    "حداقل مبلغ حمایت ${General().populatePrice(
                            baseContext, Preferences().getPrefs(
                            baseContext
                    ).donationMin
                    )} می باشد."
            val maxAmountError =
                    "حداکثر مبلغ حمایت ${General().populatePrice(
                            baseContext, Preferences().getPrefs(
                            baseContext
                    ).donationMax
                    )} می باشد."
            // The amount must be non-empty, lie between the donation minimum and maximum from
            // preferences, and have a length between the formatted minimum and maximum amounts as
            // populateAmount returns them.
            amountEditText.validator()
                    .nonEmpty()
                    .greaterThanOrEqual(
                            Preferences().getPrefs(baseContext).donationMin,
                            minAmountError
                    )
                    .lessThanOrEqual(
                            Preferences().getPrefs(baseContext).donationMax,
                            maxAmountError
                    )
                    .minLength(
                            General().populateAmount(
                                    Preferences().getPrefs(
                                            baseContext
                                    ).donationMin
                            ).length
                    )
                    .maxLength(
                            General().populateAmount(
                                    Preferences().getPrefs(
                                            baseContext
                                    ).donationMax
                            ).length
                    )
                    .addErrorCallback {
                        errors.showError(donationInput, it)
                        isValid.add(false)
                        if (focus == null) {
                            focus = amountEditText
                        }
                    }
                    .addSuccessCallback {
                        errors.hideError(donationInput)
                        isValid.add(true)
                    }
                    .check()
            /** Validating fullname input */
            fullnameEditText.validator()
                    .maxLength(50)
                    .addErrorCallback {
                        errors.showError(fullnameInput, it)
                        isValid.add(false)
                        if (focus == null) {
                            focus = fullnameEditText
                        }
                    }
                    .addSuccessCallback {
                        errors.hideError(fullnameInput)
                        isValid.add(true)
                    }
                    .check()
            /** Validating mobile input */
            mobileEditText.validator()
                    .maxLength(11)
                    .addErrorCallback {
                        errors.showError(mobileInput, it)
                        isValid.add(false)
                        if (focus == null) {
                            focus = mobileEditText
                        }
                    }
                    .addSuccessCallback {
                        errors.hideError(mobileInput)
                        isValid.add(true)
                    }
                    .check()
            /** Validating email input */
            if (emailEditText.text.toString().isNotEmpty()) {
                emailEditText.validator()
                        .nonEmpty()
                        .validEmail()
                        .maxLength(100)
                        .addErrorCallback {
                            errors.showError(emailInput, it)
                            isValid.add(false)
                            if (focus == null) {
                                focus = emailEditText
                            }
                        }
                        .addSuccessCallback {
                            errors.hideError(emailInput)
                            isValid.add(true)
                        }
                        .check()
            }
            /** Validating comment input */
            if (commentEditText.text.toString().isNotEmpty()) {
                commentEditText.validator()
                        .nonEmpty()
                        .minLength(10)
                        .maxLength(1000)
                        .addErrorCallback {
                            errors.showError(commentInput, it)
                            isValid.add(false)
                            if (focus == null) {
                                focus = commentEditText
                            }
                        }
                        .addSuccessCallback {
                            errors.hideError(commentInput)
                            isValid.add(true)
                        }
                        .check()
            }
            if (isValid.contains(false)) {
                // On failure the keyboard focus moves to the first invalid field and nothing is
                // sent.
                focus?.requestFocus()
                focus = null
                return@setOnClickListener
            } else {
                /** Checking connection errors */
                if (!General().handleConnectionErrors(this, null, 2)) {
                    return@setOnClickListener
                }

                // The button animation starts before the asynchronous token and post calls. The
                // response handlers end it with either the success or the error animation.
                AnimatedButton().startAnim(donateBtn)

                /** Getting user id */
                var userId = ""
                if (General().getAccount(baseContext) != null) {
                    userId = AccountManager.get(baseContext).getUserData(
                            General().getAccount(
                                    baseContext
                            ), "id"
                    )
                }

                /** Getting server token */
                ServerToken(
                        this, 2
                ).setOnTokenReceivedListener(object :
                        Interfaces.Token {
                    override fun tokenReceived(token: String, cookie: String) {
                        // All field values are read when the token arrives, not when the button
                        // was tapped.
                        val url = Network().mainUrl + "mobile/post/submit/donation"
                        AndroidNetworking.post(url)
                                .addBodyParameter(
                                        "projects_id", projectId.toString()
                                )
                                .addBodyParameter(
                                        "users_id", userId
                                )
                                .addBodyParameter(
                                        "amount", amountEditText.text.toString(
                                ).replace(
                                        Regex(
                                                "\\D"
                                        ), ""
                                )
                                )
                                .addBodyParameter(
                                        "fullname", fullnameEditText.text.toString()
                                )
                                .addBodyParameter(
                                        "email", emailEditText.text.toString()
                                )
                                .addBodyParameter(
                                        "mobile", mobileEditText.text.toString()
                                )
                                .addBodyParameter(
                                        "anonymous", anonymousDonationCheckbox.isChecked.toString()
                                )
                                .addBodyParameter(
                                        "anonymous_price", anonymousPriceCheckbox.isChecked.toString()
                                )
                                .addBodyParameter(
                                        "anonymous_profile", anonymousProfileCheckbox.isChecked.toString()
                                )
                                .addBodyParameter(
                                        "comment", commentEditText.text.toString()
                                )
                                .setPriority(Priority.HIGH)
                                .addHeaders("X-XSRF-TOKEN", token)
                                .addHeaders("cookie", cookie)
                                .build()
                                .getAsJSONObject(object : JSONObjectRequestListener {
                                    // A true status means the server created the donation. Its id
                                    // and amount are placed in the payment URL path, for example
                                    // amount 50000 and id 12 give ".../mobile/donation/50000/12".
                                    override fun onResponse(response: JSONObject?) {
                                        if (response!!.getBoolean("status")) {
                                            AnimatedButton().endSuccessAnim(donateBtn)
                                            /** Getting payment info */
                                            val transactionId = response.getString("id")
                                            val transactionAmount =
                                                    response.getString("amount")
                                            /** Opening bank portal in browser */
                                            val url =
                                                    Network().mainUrl + "mobile/donation/$transactionAmount/$transactionId"
                                            val i = Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse(url)
                                            )
                                            // The browser opens through ACTION_VIEW while this
                                            // activity stays in the back stack, so the user
                                            // returns to the filled form.
                                            startActivity(i)
                                        } else {
                                            // A reply with a false status only ends the error
                                            // animation, with no toast.
                                            AnimatedButton().endErrorAnim(donateBtn)
                                        }
                                    }

                                    override fun onError(anError: ANError?) {
                                        // Network failures go to the shared connection-error
                                        // handling with code 2, followed by a generic error toast
                                        // and the error animation on the button.
                                        General().handleConnectionErrors(
                                                this@Donation, anError, 2
                                        )
                                        General().makeToast(baseContext, "خطایی رخ داد!", Enums.ToastType.ERROR, true)
                                        AnimatedButton().endErrorAnim(donateBtn)
                                    }
                                })
                    }
                })
            }
        }
    }

    /**
     * Turning anonymous donation on forces the profile box checked and the price box unchecked,
     * then locks both. Turning it off unlocks both and clears them.
     */
    private fun anonymousDonationClicked() {
        if (anonymousDonationCheckbox.isChecked) {
            anonymousPriceCheckbox.isDisabled = false
            anonymousProfileCheckbox.isDisabled = false
            // While the boxes are enabled, the outer box is the one changed with true as the
            // second argument; the two dependent boxes are changed with false.
            anonymousDonationCheckbox.setChecked(false, true)
            anonymousPriceCheckbox.setChecked(false, false)
            anonymousProfileCheckbox.setChecked(false, false)
        } else {
            anonymousDonationCheckbox.setChecked(true, true)
            anonymousPriceCheckbox.setChecked(false, false)
            anonymousProfileCheckbox.setChecked(true, false)

            // The dependent boxes are disabled only after their values are set. Their row handlers
            // then return early until anonymous donation is turned off.
            anonymousPriceCheckbox.isDisabled = true
            anonymousProfileCheckbox.isDisabled = true
        }
    }

    /**
     * Code 1 restarts this activity on RESULT_OK and finishes it otherwise. Code 2 ends the error
     * animation on the button stored in Calvinor.lastButtonActive, whatever the result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 2 gets the same handling on both branches. Only code 1 depends on the
        // result, restarting the activity on RESULT_OK and finishing it otherwise.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                1 -> General().restartActivity(this)
                2 -> AnimatedButton().endErrorAnim(Calvinor.lastButtonActive)
            }
        } else {
            when (requestCode) {
                1 -> finish()
                2 -> AnimatedButton().endErrorAnim(Calvinor.lastButtonActive)
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped with ViewPump so view inflation in this activity goes
        // through the font setup started by initCalligraphy.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
