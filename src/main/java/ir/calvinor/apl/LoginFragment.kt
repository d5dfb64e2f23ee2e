/*
 * Runs the startup screen's account area. One root view holds four sections: login, register,
 * activation and my account. hideAll followed by one show method leaves a single section visible,
 * and showDefaultSection picks login or my account by whether General().getAccount returns an
 * account. Each show rebuilds its forms and buttons and stores the new EditText and button
 * references in fields that listeners, SMS handling and onResume read later, so the matching init
 * must run before those fields are used. Server requests go through ServerTokenTime(activity, 2)
 * with a listener object that holds this fragment. finishLogin stores the logged-in user with
 * AccountManager, subscribes to messaging topics and switches to activation or the account view.
 */
package ir.calvinor.apl

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.firebase.messaging.FirebaseMessaging
import com.makeramen.roundedimageview.RoundedImageView
import com.naver.android.helloyako.imagecrop.view.ImageCropView

import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.General.viewMargins
import ir.calvinor.apl.Models.Account
import ir.calvinor.apl.Utils.FileUtils

import java.io.File
import java.util.regex.Pattern

class LoginFragment : Fragment() {
    /**
     * Assigned in onCreateView only when isOk() holds. The show methods reach the startup toolbar
     * through it, and initMyAccount reads account, openPart and the card fields from it, so it
     * must be set before any of them run.
     */
    lateinit var baseActivity: Startup

    private var mAccountManager: AccountManager? = null

    private var mAuthTokenType: String? = null

    private var receiveSMSRequests = 1

    /**
     * Recreated by initLoginRegister on every call. Listeners must be attached after that call,
     * which initLogin and initRegister do. onResume and onRequestPermissionsResult trigger these
     * buttons with performClick.
     */
    internal lateinit var loginButton1: View
    var registerButton1: View? = null

    /**
     * Bound by initRegister to the EditText inside each generated input row. doLogin reads the
     * mobile field here when isLogin is false.
     */
    internal lateinit var registerNameEditText: EditText
    internal lateinit var registerFamilyEditText: EditText
    internal lateinit var registerMobileEditText: EditText
    internal lateinit var registerEmailEditText: EditText
    internal lateinit var registerPasswordEditText: EditText

    /**
     * Bound by initLogin. doLogin reads the first field when isLogin is true, and onResume fills
     * both from handed-over credentials.
     */
    internal lateinit var loginEmailMobileEditText: EditText
    internal lateinit var loginPasswordEditText: EditText

    /**
     * Set by initActivation. The SMS receiver writes the retrieved code here and then clicks
     * activationButton.
     */
    internal lateinit var activationCodeEditText: EditText

    internal lateinit var activationButton: View

    /**
     * Set to the picked image's file when onActivityResult handles request code 900.
     */
    lateinit var avatarPath: File

    /**
     * Looked up in the activity's crop overlay, not in this fragment's view, so the activity
     * layout must already contain startupAvatarCropLayout when onCreateView runs.
     */
    lateinit var cropAvatar: ImageCropView

    /**
     * showActivation reads this: 0 shows the resend link at once, and any other value starts
     * showCountDown. showCountDown treats the value as seconds and multiplies it by 1000 in place,
     * so after that call the field holds milliseconds.
     */
    var activationRemaining: Int = 0

    internal lateinit var view: View
    /**
     * Assigned from baseActivity.account at the start of initMyAccount. onResume reads its avatar
     * when Calvinor.avatarIsChanged is set.
     */
    internal lateinit var account: Account

    lateinit var sponsorCardButton: View
    lateinit var aidButton: View

    /**
     * Built once in onCreateView by initChangePassword and shown only from the change-password
     * menu item in initMyAccount.
     */
    lateinit var changePasswordDialog: AlertDialog

    lateinit var newPasswordView: View
    lateinit var newPasswordRepeatView: View

    lateinit var newPasswordEditText: EditText
    lateinit var newPasswordRepeatEditText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is inflated before the isOk check, so a view is returned even when the fragment
        // is not attached. In that case no section is set up.
        view = inflater.inflate(R.layout.login, container, false)

        if (isOk()) {
            // baseActivity must be assigned before showDefaultSection, because showLogin and
            // showMyAccount reach the toolbar through it.
            baseActivity = activity!! as Startup

            showDefaultSection()
            initChangePassword()

            val avatarCropLayout: View = baseActivity.findViewById(R.id.startupAvatarCropLayout)
            cropAvatar = avatarCropLayout.findViewById(R.id.sponsorCardCropAvatar)
        }

        return view
    }

    /**
     * The receiver is registered on the activity rather than the fragment, which is why onDestroy
     * unregisters it through activity. SMS Retriever results reach the receiver only while this
     * registration exists.
     */
    internal fun regSmsService() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION)
        activity!!.registerReceiver(receiver, intentFilter)
    }

    // Fills in the five-digit activation code from a retrieved SMS and submits it
    val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
                val extras = intent.extras
                // extras!! throws if the broadcast carries no extras. The status extra is cast to
                // the Play Services Status type.
                val smsRetrieverStatus = extras!!.get(SmsRetriever.EXTRA_STATUS) as Status

                // Only SUCCESS is handled. A timeout or any other status code leaves the
                // activation field untouched.
                when (smsRetrieverStatus.statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        val messageIntent = extras.get(SmsRetriever.EXTRA_SMS_MESSAGE) as String
                        // The message must contain the fixed marker phrase; any other SMS text is
                        // ignored.
                        if (messageIntent.contains("کد فعال سازی")) {
                            // Takes the first run of five digits. For "... 48213 ..." code becomes
                            // "48213"; in "1234567" the first five digits, "12345", match.
                            val pattern = Pattern.compile("(\\d{5})")
                            val matcher = pattern.matcher(messageIntent)
                            var code = ""
                            if (matcher.find()) {
                                code = matcher.group(1)
                            }
                            // With no match, code stays empty, the field is cleared and the length
                            // test below fails, so nothing is submitted.
                            activationCodeEditText.setText(code)

                            if (code.length == 5)
                                activationButton.performClick()
                        }
                    }
                }
            }
        }
    }

    /**
     * Wraps the form from initChangePasswordForm in an AlertDialog with a custom title view. The
     * dialog is only created here; the account menu shows it.
     */
    private fun initChangePassword() {
        val changePasswordLayout = initChangePasswordForm()

        val alertDialogBuilder = AlertDialog.Builder(activity!!)
        val dialogTitle = LayoutInflater.from(activity!!).inflate(R.layout.dialog_title, null)

        val dialogTitleText = dialogTitle.findViewById<TextView>(R.id.dialogTitleText)
        dialogTitleText.text = "تغییر رمز عبور"

        alertDialogBuilder.setCustomTitle(dialogTitle)

        alertDialogBuilder.setView(changePasswordLayout)
        changePasswordDialog = alertDialogBuilder.create()
    }

    /**
     * Reuses the submit_comment layout as a shell: two password input rows go into its inputs
     * container and one large blue button goes into its button card.
     */
    private fun initChangePasswordForm(): View {
        val changePasswordLayout = layoutInflater.inflate(R.layout.submit_comment, null, false)

        val changePasswordInputsContainer = changePasswordLayout.findViewById<LinearLayout>(R.id.submitCommentInputsContainer)

        newPasswordView = General().addInputItem(activity!!, "رمز عبور جدید", R.drawable.ic_key, false, Enums.InputGravity.RIGHT, Enums.InputMethod.PASSWORD)
        newPasswordRepeatView = General().addInputItem(activity!!, "تکرار رمز عبور جدید", R.drawable.ic_key, false, Enums.InputGravity.RIGHT, Enums.InputMethod.PASSWORD)

        val changePasswordButton = AnimatedButton().addButton(activity!!, "تغییر", Enums.ButtonColor.BLUE, Enums.ButtonSize.LARGE)

        changePasswordInputsContainer.addView(newPasswordView)
        changePasswordInputsContainer.addView(newPasswordRepeatView)

        val commentButtonContainer = changePasswordLayout.findViewById<CardView>(R.id.commentButtonContainer)
        commentButtonContainer.addView(changePasswordButton)

        // Both rows use the id inputItemEditText, so each lookup is scoped to its own row view to
        // get the right field.
        newPasswordEditText = newPasswordView.findViewById(R.id.inputItemEditText)
        newPasswordRepeatEditText = newPasswordRepeatView.findViewById(R.id.inputItemEditText)

        newPasswordView.requestFocus()

        // The two password EditText fields are fragment properties, set above before this listener
        // receives the fragment, the form and the button.
        changePasswordButton.setOnClickListener(ChangePasswordClickListener(this, changePasswordLayout, changePasswordButton))

        return changePasswordLayout
    }

    /**
     * hideAll runs first so only the chosen section stays visible. With no stored account from
     * General().getAccount the login form is shown; otherwise the account view is shown.
     */
    internal fun showDefaultSection(fade: Boolean = false) {
        hideAll()

        if (General().getAccount(activity!!) == null)
            showLogin()
        else
            showMyAccount()

        // With fade, the whole fragment view is animated by ViewAnimator, with a 0 ms fade-out and
        // a 400 ms fade-in.
        if (fade)
            ViewAnimator.animate(view).fadeOut().duration(0).fadeIn().duration(400).start()
    }

    /**
     * Hides all four section roots. Each show method only makes its own section visible, so
     * callers run this first to keep sections from overlapping.
     */
    internal fun hideAll() {
        val loginRootContainer = view.findViewById<RelativeLayout>(R.id.loginRootContainer)
        loginRootContainer.visibility = View.GONE

        val registerRootContainer = view.findViewById<RelativeLayout>(R.id.registerRootContainer)
        registerRootContainer.visibility = View.GONE

        val activationRootContainer = view.findViewById<RelativeLayout>(R.id.activationRootContainer)
        activationRootContainer.visibility = View.GONE

        val myAccountRootContainer = view.findViewById<LinearLayout>(R.id.myAccountRootContainer)
        myAccountRootContainer.visibility = View.GONE
    }

    /**
     * Shows the activity toolbar and the login section, then rebuilds both the login and the
     * register forms through initLoginRegister.
     */
    internal fun showLogin(fade: Boolean = false) {
        val startupToolbar = baseActivity.findViewById<Toolbar>(R.id.startupToolbar)
        startupToolbar.visibility = View.VISIBLE

        if (fade)
            ViewAnimator.animate(view.findViewById<RelativeLayout>(R.id.loginRootContainer)).fadeOut().duration(0).fadeIn().duration(400).start()

        val loginRootContainer = view.findViewById<RelativeLayout>(R.id.loginRootContainer)
        loginRootContainer.visibility = View.VISIBLE

        initLoginRegister()
    }

    private fun showRegister(fade: Boolean = false) {
        if (fade)
            ViewAnimator.animate(view.findViewById<RelativeLayout>(R.id.registerRootContainer)).fadeOut().duration(0).fadeIn().duration(400).start()

        val registerRootContainer = view.findViewById<RelativeLayout>(R.id.registerRootContainer)
        registerRootContainer.visibility = View.VISIBLE

        initLoginRegister()
    }

    /**
     * Shows the toolbar and the activation section and rebuilds its form. Then either the resend
     * link appears (activationRemaining is 0) or the countdown starts.
     */
    internal fun showActivation(fade: Boolean = false) {
        val startupToolbar = baseActivity.findViewById<Toolbar>(R.id.startupToolbar)
        startupToolbar.visibility = View.VISIBLE

        if (fade)
            ViewAnimator.animate(view.findViewById<RelativeLayout>(R.id.activationRootContainer)).fadeOut().duration(0).fadeIn().duration(400).start()

        val activationRootContainer = view.findViewById<RelativeLayout>(R.id.activationRootContainer)
        activationRootContainer.visibility = View.VISIBLE

        initActivation()

        if (activationRemaining == 0) {
            val activationRemainingContainer = view.findViewById<RelativeLayout>(R.id.activationRemainingContainer)
            activationRemainingContainer.visibility = View.GONE

            val activationResendCode = view.findViewById<TextView>(R.id.activationResendCode)
            activationResendCode.visibility = View.VISIBLE

        } else
            showCountDown()
    }

    /**
     * The activity toolbar is hidden while the account section's own toolbar is used. Its menu is
     * cleared here so initMyAccount's inflateMenu does not add the items a second time when the
     * section is shown again.
     */
    internal fun showMyAccount(fade: Boolean = false) {
        val startupToolbar = baseActivity.findViewById<Toolbar>(R.id.startupToolbar)
        startupToolbar.visibility = View.GONE

        val myAccountToolbar = view.findViewById<Toolbar>(R.id.myAccountToolbar)
        myAccountToolbar.menu.clear()

        if (fade)
            ViewAnimator.animate(view.findViewById<LinearLayout>(R.id.myAccountRootContainer)).fadeOut().duration(0).fadeIn().duration(400).start()

        val myAccountRootContainer = view.findViewById<LinearLayout>(R.id.myAccountRootContainer)
        myAccountRootContainer.visibility = View.VISIBLE

        initMyAccount()
    }

    /**
     * Both button rows are emptied first because this runs on every showLogin and showRegister.
     * Without the clear, each call would append another pair of buttons.
     */
    private fun initLoginRegister() {
        view.findViewById<LinearLayout>(R.id.loginButtonsContainer).removeAllViews()
        view.findViewById<LinearLayout>(R.id.registerButtonsContainer).removeAllViews()

        // loginButton1 and registerButton1 must be created here before initLogin and initRegister
        // attach their click listeners to them.
        loginButton1 = AnimatedButton().addButton(activity!!, "ورود", Enums.ButtonColor.RED, Enums.ButtonSize.LARGE, true, true, viewMargins(0, 0, 20, 0))
        val registerTab = General().addButton(activity!!, "ثبت نام", Enums.ButtonSize.LARGE, Enums.ButtonColor.BLUE, true, viewMargins(0, 0, 10, 0))

        view.findViewById<LinearLayout>(R.id.loginButtonsContainer).addView(loginButton1)
        view.findViewById<LinearLayout>(R.id.loginButtonsContainer).addView(registerTab)

        registerButton1 = AnimatedButton().addButton(activity!!, "ثبت نام", Enums.ButtonColor.RED, Enums.ButtonSize.LARGE, true, true, viewMargins(0, 0, 10, 0))
        val loginTab = General().addButton(activity!!, "ورود اعضا", Enums.ButtonSize.LARGE, Enums.ButtonColor.BLUE, true, viewMargins(0, 0, 10, 0))

        view.findViewById<LinearLayout>(R.id.registerButtonsContainer).addView(registerButton1)
        view.findViewById<LinearLayout>(R.id.registerButtonsContainer).addView(loginTab)

        // The tab buttons switch between the two forms by visibility only. They do not rebuild the
        // forms, so text already typed is kept.
        registerTab.setOnClickListener {
            view.findViewById<RelativeLayout>(R.id.loginRootContainer).visibility = View.GONE
            view.findViewById<RelativeLayout>(R.id.registerRootContainer).visibility = View.VISIBLE
            ViewAnimator.animate(view.findViewById<RelativeLayout>(R.id.registerRootContainer)).fadeOut().duration(0).fadeIn().duration(400).start()
        }

        loginTab.setOnClickListener {
            view.findViewById<RelativeLayout>(R.id.registerRootContainer).visibility = View.GONE
            view.findViewById<RelativeLayout>(R.id.loginRootContainer).visibility = View.VISIBLE
            ViewAnimator.animate(view.findViewById<RelativeLayout>(R.id.loginRootContainer)).fadeOut().duration(0).fadeIn().duration(400).start()
        }

        initLogin()
        initRegister()
    }

    /**
     * Shows the countdown row and hides the progress bar and resend link. It then runs a timer for
     * activationRemaining seconds with one-second ticks, and when the timer finishes the resend
     * link reappears.
     */
    internal fun showCountDown() {
        view.findViewById<RelativeLayout>(R.id.activationRemainingContainer).visibility = View.VISIBLE
        view.findViewById<ProgressBar>(R.id.activationResendCodeProgressBar).visibility = View.GONE
        view.findViewById<TextView>(R.id.activationResendCode).visibility = View.GONE

        // Converts seconds to milliseconds in place, so 120 becomes 120000 and the timer runs for
        // two minutes.
        activationRemaining *= 1000

        object : CountDownTimer(activationRemaining.toLong(), 1000) {
            /**
             * Trace: remain 125000 gives timeRemaining 125, minute 125/60 = 2 shown as "02", and
             * second 125 - 120 = 5 shown as "05", so the text is "02 : 05". With 45 seconds left,
             * minute is "00".
             */
            override fun onTick(remain: Long) {
                val timeRemaining = remain / 1000
                var minute = if (timeRemaining <= 59) {
                    fixSingleDigit(0)
                } else {
                    fixSingleDigit((timeRemaining / 60).toInt())
                }
                var second = fixSingleDigit((timeRemaining - (timeRemaining / 60).toInt() * 60).toInt())
                view.findViewById<TextView>(R.id.activationTimeRemaining).text = "$minute : $second"
            }

            override fun onFinish() {
                view.findViewById<RelativeLayout>(R.id.activationRemainingContainer).visibility = View.GONE
                view.findViewById<ProgressBar>(R.id.activationResendCodeProgressBar).visibility = View.GONE
                view.findViewById<TextView>(R.id.activationResendCode).visibility = View.VISIBLE
            }
        }.start()
    }

    /**
     * Swaps the resend link for the progress bar, then has ServerTokenTime(activity, 2) report to
     * SendActivationCodeTokenListener, which holds this fragment.
     */
    private fun sendActivationCode() {
        view.findViewById<RelativeLayout>(R.id.activationRemainingContainer).visibility = View.GONE
        view.findViewById<ProgressBar>(R.id.activationResendCodeProgressBar).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.activationResendCode).visibility = View.GONE

        ServerTokenTime(activity!!, 2).setOnTokenTimeReceivedListener(SendActivationCodeTokenListener(this))
    }

    /**
     * Pads by the length of the decimal string: 7 gives "07" and 12 gives "12".
     */
    private fun fixSingleDigit(digit: Int): String {
        return if (digit.toString().length == 1) "0$digit" else "$digit"
    }

    /**
     * Empties the inputs container before adding rows, so repeated calls do not stack duplicate
     * fields.
     */
    private fun initLogin() {
        view.findViewById<LinearLayout>(R.id.loginInputsContainer).removeAllViews()

        // Started from the activity with request code 50, so the result goes to the activity's
        // onActivityResult, not this fragment's.
        view.findViewById<TextView>(R.id.loginForgotPassword).setOnClickListener {
            activity!!.startActivityForResult(Intent(activity!!, ForgotPassword::class.java), 50)
        }

        val emailMobileInput = General().addInputItem(activity!!, "ایمیل یا تلفن همراه", R.drawable.ic_email, false, Enums.InputGravity.RIGHT)
        val passwordInput = General().addInputItem(activity!!, "رمز عبور", R.drawable.ic_key, false, Enums.InputGravity.RIGHT, Enums.InputMethod.PASSWORD)

        view.findViewById<LinearLayout>(R.id.loginInputsContainer).addView(emailMobileInput)
        view.findViewById<LinearLayout>(R.id.loginInputsContainer).addView(passwordInput)

        loginEmailMobileEditText = emailMobileInput.findViewById(R.id.inputItemEditText)
        loginPasswordEditText = passwordInput.findViewById(R.id.inputItemEditText)

        // Kept for finishLogin, which calls addAccountExplicitly on it with !!. This means
        // initLogin or initActivation must have run first. mAuthTokenType defaults to "Full
        // access" only when not already set.
        mAccountManager = AccountManager.get(activity!!)
        if (mAuthTokenType == null)
            mAuthTokenType = "Full access"

        // LoginClickListener receives the two input row views, not their EditTexts.
        loginButton1.setOnClickListener(LoginClickListener(this, emailMobileInput, passwordInput))
    }

    private fun initRegister() {
        view.findViewById<LinearLayout>(R.id.registerInputsContainer).removeAllViews()

        // initLoginRegister calls initRegister after initLogin, so this listener replaces the one
        // set there, and ForgotPassword is then opened without a request code.
        view.findViewById<TextView>(R.id.loginForgotPassword).setOnClickListener {
            startActivity(Intent(activity!!, ForgotPassword::class.java))
        }

        val userInputName = General().addInputItem(activity!!, "نام", R.drawable.ic_account, true, Enums.InputGravity.RIGHT, Enums.InputMethod.TEXT)

        val userInputFamily = General().addInputItem(activity!!, "نام خانوادگی", R.drawable.ic_account, true, Enums.InputGravity.RIGHT, Enums.InputMethod.TEXT)

        val userInputMobile = General().addInputItem(activity!!, "تلفن همراه", R.drawable.ic_mobile, false, Enums.InputGravity.RIGHT, Enums.InputMethod.NUMBER)
        val userInputEmail = General().addInputItem(activity!!, "ایمیل (اختیاری)", R.drawable.ic_email, false, Enums.InputGravity.RIGHT, Enums.InputMethod.EMAIL)
        val userInputPassword = General().addInputItem(activity!!, "رمز عبور", R.drawable.ic_key, false, Enums.InputGravity.RIGHT, Enums.InputMethod.PASSWORD)

        view.findViewById<LinearLayout>(R.id.registerInputsContainer).addView(userInputName)
        view.findViewById<LinearLayout>(R.id.registerInputsContainer).addView(userInputFamily)
        view.findViewById<LinearLayout>(R.id.registerInputsContainer).addView(userInputMobile)
        view.findViewById<LinearLayout>(R.id.registerInputsContainer).addView(userInputEmail)
        view.findViewById<LinearLayout>(R.id.registerInputsContainer).addView(userInputPassword)

        registerNameEditText = userInputName.findViewById(R.id.inputItemEditText)
        registerFamilyEditText = userInputFamily.findViewById(R.id.inputItemEditText)
        registerMobileEditText = userInputMobile.findViewById(R.id.inputItemEditText)
        registerEmailEditText = userInputEmail.findViewById(R.id.inputItemEditText)
        registerPasswordEditText = userInputPassword.findViewById(R.id.inputItemEditText)

        // registerButton1 is nullable, but initLoginRegister sets it just before this call, so the
        // !! holds on this path.
        registerButton1!!.setOnClickListener(RegisterClickListener(this, userInputName, userInputFamily, userInputMobile, userInputEmail, userInputPassword))
    }

    /**
     * Rebuilds its containers on each call. The activation button and code field are new objects
     * after every call, and the SMS receiver writes to whichever were set last.
     */
    private fun initActivation() {
        view.findViewById<LinearLayout>(R.id.activationInputsContainer).removeAllViews()
        view.findViewById<LinearLayout>(R.id.activationButtonsContainer).removeAllViews()

        activationButton = AnimatedButton().addButton(activity!!, "فعال سازی حساب", Enums.ButtonColor.RED, Enums.ButtonSize.LARGE, true, true, viewMargins(0, 0, 10, 0))

        view.findViewById<LinearLayout>(R.id.activationButtonsContainer).addView(activationButton)

        view.findViewById<TextView>(R.id.activationResendCode).setOnClickListener {
            sendActivationCode()
        }

        // Each call starts a new ActivationTimer built with this fragment, 25000 and 1000. No
        // reference to it is kept here.
        ActivationTimer(this, 25000, 1000).start()

        val activationCodeInput = General().addInputItem(activity!!, "کد فعال سازی", 0, false, Enums.InputGravity.CENTER, Enums.InputMethod.NUMBER, 10)

        view.findViewById<LinearLayout>(R.id.activationInputsContainer).addView(activationCodeInput)

        activationCodeEditText = activationCodeInput.findViewById(R.id.inputItemEditText)

        mAccountManager = AccountManager.get(activity!!)
        if (mAuthTokenType == null)
            mAuthTokenType = "Full access"

        // ActivationSubmit gets the code input row. The SMS receiver triggers it through
        // performClick once five digits arrive.
        activationButton.setOnClickListener(ActivationSubmit(this, activationCodeInput))
    }

    /**
     * Takes the mobile text from the login field when isLogin is true and from the register field
     * otherwise, passes it through General().convertToEnglish, and hands it to DoLoginTask with
     * the fixed package string and the server fields. In that call, password comes after
     * reagent_code instead of holding its place in this signature.
     */
    fun doLogin(isLogin: Boolean, id: String, unique_id: String, password: String, email: String, mobile: String, gender: String, name: String, family: String, aid_obligation: String, reagent_code: String, hasCard: String) {
        var finalMobile = (if (isLogin) loginEmailMobileEditText.text else registerMobileEditText.text).toString()
        finalMobile = General().convertToEnglish(finalMobile)

        DoLoginTask(this, finalMobile, "ir.calvinor.apl", id, unique_id, email, mobile, gender, name, family, aid_obligation, reagent_code, password, hasCard, isLogin).execute()
    }

    /**
     * Reads the account name, type and user fields from the intent extras under the companion
     * keys, then stores them as an Android account with the password and a user-data bundle.
     * intent and the has-card extra must be non-null, or !! throws.
     */
    internal fun finishLogin(intent: Intent?, showAccount: Boolean = true) {
        val accountName = intent!!.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        val id = intent.getStringExtra(PARAM_USER_ID)
        val unique_id = intent.getStringExtra(PARAM_USER_UNIQUE_ID)
        val email = intent.getStringExtra(PARAM_USER_EMAIL)
        val mobile = intent.getStringExtra(PARAM_USER_MOBILE)
        val gender = intent.getStringExtra(PARAM_USER_GENDER)
        val name = intent.getStringExtra(PARAM_USER_NAME)
        val family = intent.getStringExtra(PARAM_USER_FAMILY)
        val aid_obligation = intent.getStringExtra(PARAM_USER_AID_OBLIGATION)
        val reagent_code = intent.getStringExtra(PARAM_USER_REAGENT_CODE)
        val password = intent.getStringExtra(PARAM_USER_PASS)
        val hasCard = intent.getStringExtra(PARAM_USER_HAS_CARD)
        val account = android.accounts.Account(accountName, intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE))

        val userData = Bundle()
        userData.putString("id", id)
        userData.putString("unique_id", unique_id)
        userData.putString("email", email)
        userData.putString("mobile", mobile)
        userData.putString("gender", gender)
        userData.putString("name", name)
        userData.putString("family", family)
        userData.putString("aid_obligation", aid_obligation)
        userData.putString("reagent_code", reagent_code)

        // The account is saved before the isOk check, so it is stored even when the fragment has
        // already been detached.
        mAccountManager!!.addAccountExplicitly(account, password, userData)

        FirebaseMessaging.getInstance().subscribeToTopic("members")
        // parseBoolean is true only for "true" in any letter case. "TRUE" adds the card topic; "1"
        // or null-free text like "yes" does not.
        if (java.lang.Boolean.parseBoolean(hasCard!!)) {
            FirebaseMessaging.getInstance().subscribeToTopic("members_with_card")
        }

        if (!isOk())
            return

        // The activity's menu title and pay item change only once General().getAccount sees the
        // stored account.
        if (General().getAccount(activity!!) != null) {
            baseActivity.loginMenuItem.title = "حساب من"
            baseActivity.payMenuItem.isVisible = false
        }

        // When showAccount is false the user goes to activation instead of the account view, with
        // a fade either way.
        hideAll()
        if (!showAccount)
            showActivation(true)
        else
            showMyAccount(true)
    }

    /**
     * Clears the previous crop image. On API 23 and above, the picker opens only when both storage
     * permissions are granted; otherwise they are requested with code 100 and no picker opens on
     * this call. Below API 23 these permissions are granted at install, so the picker opens
     * directly.
     */
    private fun changeProfile() {
        cropAvatar.setImageBitmap(null)

        if (Build.VERSION.SDK_INT >= 23) {
            val PERMISSIONS = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

            if (!(ContextCompat.checkSelfPermission(activity!!, PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(activity!!, PERMISSIONS[1]) == PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(activity!!, PERMISSIONS, 100)
            } else {
                loadImage(900)
            }

        } else {
            loadImage(900)
        }
    }

    /**
     * Fills the account section from baseActivity.account. Every step sits in one try block whose
     * catch is empty, so an exception at any step stops the rest and leaves the section partly
     * built.
     */
    private fun initMyAccount() {
        if (!isOk())
            return

        try {
            // The cast throws if baseActivity.account is not an Account; the catch below absorbs
            // that.
            account = baseActivity.account as Account

            view.findViewById<LinearLayout>(R.id.myAccountDetails).removeAllViews()

            // Both the change-profile overlay and the avatar image start the same changeProfile
            // flow.
            view.findViewById<View>(R.id.startupProfile).findViewById<RelativeLayout>(R.id.myAccountChangeProfile).setOnClickListener {
                changeProfile()
            }

            view.findViewById<View>(R.id.startupProfile).findViewById<RoundedImageView>(R.id.myAccountAvatar).setOnClickListener {
                changeProfile()
            }

            // This relies on showMyAccount clearing the menu first; otherwise each visit would add
            // the items again.
            view.findViewById<Toolbar>(R.id.myAccountToolbar).inflateMenu(R.menu.my_account_menu)

            view.findViewById<Toolbar>(R.id.myAccountToolbar).menu.findItem(R.id.action_menu).icon = General().resToDrawable(activity!!, R.drawable.ic_menu, Color.parseColor("#ffffff"), 0, 4)
            view.findViewById<Toolbar>(R.id.myAccountToolbar).menu.findItem(R.id.action_change_password).setOnMenuItemClickListener {
                changePasswordDialog.show()
                true
            }
            view.findViewById<Toolbar>(R.id.myAccountToolbar).menu.findItem(R.id.action_logout).setOnMenuItemClickListener(MyAccountMenuItemListener(this))

            // DiskCacheStrategy.ALL lets Glide reuse the cached avatar. onResume reloads it with a
            // time-based signature after the avatar changes, to get past that cache.
            Glide.with(activity!!).load(account.avatar).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).into(view.findViewById<View>(R.id.startupProfile).findViewById<RoundedImageView>(R.id.myAccountAvatar))

            // A blank or whitespace-only name hides the name line; the text is still set
            // afterwards.
            if (account.full_name.trim().isEmpty()) {
                view.findViewById<View>(R.id.startupProfile).findViewById<TextView>(R.id.myAccountName).visibility = View.GONE
            }
            view.findViewById<View>(R.id.startupProfile).findViewById<TextView>(R.id.myAccountName).text = account.full_name

            view.findViewById<View>(R.id.startupProfile).findViewById<TextView>(R.id.myAccountRole).text = account.role
            view.findViewById<View>(R.id.startupProfile).findViewById<ImageView>(R.id.myAccountRoleIcon).setImageDrawable(General().resToDrawable(activity!!, R.drawable.ic_medal, Color.parseColor("#5a7e96")))


            sponsorCardButton = AnimatedButton().addButton(activity!!, "حامی طبیعت", Enums.ButtonColor.BLUE, Enums.ButtonSize.MEDIUM, true, true)

            aidButton = AnimatedButton().addButton(activity!!, "پرداخت ماهیانه", Enums.ButtonColor.RED, Enums.ButtonSize.MEDIUM, true, true)

            // Email and mobile come from General().getAccountData, while the other values come
            // from the account object.
            val emailItem = General().addDetailItem(activity!!, "ایمیل", General().getAccountData(activity!!).email, General().resToBitmap(activity!!, R.drawable.ic_email, Color.parseColor("#888888"), 0, 5))
            val donationsItem = General().addDetailItem(activity!!, "حمایت ها", account.donations.toString(), R.drawable.ic_donate, true)
            val ordersItem = General().addDetailItem(activity!!, "سفارش ها", account.orders.toString(), R.drawable.ic_donate, true)
            val messagesItem = General().addDetailItem(activity!!, "پیام ها", account.messages.toString(), General().resToBitmap(activity!!, R.drawable.ic_message, Color.parseColor("#888888"), 0, 4))
            val cardStatusItem = General().addDetailItem(activity!!, "وضعیت کارت", account.card_status, R.drawable.ic_account_card)
            val cardBarcodeItem = General().addDetailItem(activity!!, "بارکد پست", account.card_post_barcode, R.drawable.ic_barcode)

            view.findViewById<View>(R.id.startupProfile).findViewById<FrameLayout>(R.id.myAccountButton1).removeAllViews()
            view.findViewById<View>(R.id.startupProfile).findViewById<FrameLayout>(R.id.myAccountButton2).removeAllViews()
            view.findViewById<LinearLayout>(R.id.myAccountDetails).removeAllViews()

            view.findViewById<View>(R.id.startupProfile).findViewById<FrameLayout>(R.id.myAccountButton1).addView(sponsorCardButton)
            view.findViewById<View>(R.id.startupProfile).findViewById<FrameLayout>(R.id.myAccountButton2).addView(aidButton)

            view.findViewById<LinearLayout>(R.id.myAccountDetailsContainer1).findViewById<ImageView>(R.id.detailIcon1).setImageBitmap(General().resToBitmap(activity!!, R.drawable.ic_id, Color.parseColor("#888888")))
            view.findViewById<LinearLayout>(R.id.myAccountDetailsContainer1).findViewById<TextView>(R.id.detailValue1).text = account.unique_id.toString()
            view.findViewById<LinearLayout>(R.id.myAccountDetailsContainer1).findViewById<TextView>(R.id.detailTitle1).text = "شناسه کاربری"

            view.findViewById<LinearLayout>(R.id.myAccountDetailsContainer2).findViewById<ImageView>(R.id.detailIcon2).setImageBitmap(General().resToBitmap(activity!!, R.drawable.ic_mobile, Color.parseColor("#888888"), 0, 5))
            view.findViewById<LinearLayout>(R.id.myAccountDetailsContainer2).findViewById<TextView>(R.id.detailValue2).text = General().getAccountData(activity!!).mobile
            view.findViewById<LinearLayout>(R.id.myAccountDetailsContainer2).findViewById<TextView>(R.id.detailTitle2).text = "تلفن همراه"

            view.findViewById<LinearLayout>(R.id.myAccountDetailsContainer3).findViewById<ImageView>(R.id.detailIcon3).setImageBitmap(General().resToBitmap(activity!!, R.drawable.ic_ranking, Color.parseColor("#888888")))
            view.findViewById<LinearLayout>(R.id.myAccountDetailsContainer3).findViewById<TextView>(R.id.detailValue3).text = account.rank.toString()
            view.findViewById<LinearLayout>(R.id.myAccountDetailsContainer3).findViewById<TextView>(R.id.detailTitle3).text = "رتبه حمایت"

            // The email row is added only when the stored email is non-empty, and the barcode row
            // only when the barcode is non-empty. The other rows are always added.
            if (General().getAccountData(activity!!).email.isNotEmpty())
                view.findViewById<LinearLayout>(R.id.myAccountDetails).addView(emailItem)

            view.findViewById<LinearLayout>(R.id.myAccountDetails).addView(donationsItem)
            view.findViewById<LinearLayout>(R.id.myAccountDetails).addView(ordersItem)
            view.findViewById<LinearLayout>(R.id.myAccountDetails).addView(messagesItem)
            view.findViewById<LinearLayout>(R.id.myAccountDetails).addView(cardStatusItem)

            if (account.card_post_barcode.isNotEmpty())
                view.findViewById<LinearLayout>(R.id.myAccountDetails).addView(cardBarcodeItem)

            donationsItem.findViewById<CardView>(R.id.detailCardView).setOnClickListener {
                startActivity(Intent(activity!!, Donations::class.java))
            }

            ordersItem.findViewById<CardView>(R.id.detailCardView).setOnClickListener {
                startActivity(Intent(activity!!, Orders::class.java))
            }

            messagesItem.findViewById<CardView>(R.id.detailCardView).setOnClickListener {
                startActivity(Intent(activity!!, Tickets::class.java))
            }

            val activateButton = AnimatedButton().addButton(activity!!, "فعال سازی حساب", Enums.ButtonColor.PINK, Enums.ButtonSize.LARGE, true, true, viewMargins(3, 3, 5, 0))

            // The activate button appears only for status "pending". Its click starts the button
            // animation and then startActivation.
            if (account.status == "pending") {
                view.findViewById<LinearLayout>(R.id.myAccountDetails).addView(activateButton)

                activateButton.setOnClickListener {
                    AnimatedButton().startAnim(activateButton)
                    startActivation(activateButton)
                }
            }

            // Open the section requested by the starting activity
            if (baseActivity.openPart == "card") {
                // For "card", a returned card reopens the sponsor-card flow after 400 ms, while
                // "queued" and "issued" only show cardMessage in a dialog. Any other status does
                // nothing.
                if (baseActivity.cardStatus == "returned") {
                    Handler().postDelayed({
                        sponsorCard()
                    }, 400)

                } else if (baseActivity.cardStatus == "queued") {
                    General().messageDialog(activity!!, baseActivity.cardMessage)

                } else if (baseActivity.cardStatus == "issued") {
                    General().messageDialog(activity!!, baseActivity.cardMessage)
                }

            } else if (baseActivity.openPart == "aid") {
                // "aid" runs checkAid and "ticket" opens Tickets, each after 400 ms.
                Handler().postDelayed({
                    checkAid()
                }, 400)
            } else if (baseActivity.openPart == "ticket") {
                Handler().postDelayed({
                    startActivity(Intent(activity!!, Tickets::class.java))
                }, 400)
            }

            // openPart is reset so a later initMyAccount, for example when the section is shown
            // again, does not repeat the requested action.
            baseActivity.openPart = ""

            sponsorCardButton.setOnClickListener {
                sponsorCard()
            }

            aidButton.setOnClickListener {
                checkAid()
            }
        } catch (exception: Exception) {
        }
    }

    /**
     * Starts the sponsor button animation with false as the second argument, then sends the
     * request through ServerTokenTime with SponsorCardTokenListener.
     */
    private fun sponsorCard() {
        AnimatedButton().startAnim(sponsorCardButton, false)

        ServerTokenTime(activity!!, 2).setOnTokenTimeReceivedListener(SponsorCardTokenListener(this))
    }

    /**
     * Same pattern as sponsorCard, using aidButton and CheckAidTokenListener.
     */
    private fun checkAid() {
        AnimatedButton().startAnim(aidButton, false)

        ServerTokenTime(activity!!, 2).setOnTokenTimeReceivedListener(CheckAidTokenListener(this))
    }

    /**
     * The pressed button is passed on, so StartActivationTokenListener receives it along with the
     * fragment.
     */
    private fun startActivation(button: View) {

        ServerTokenTime(activity!!, 2).setOnTokenTimeReceivedListener(StartActivationTokenListener(this, button))
    }

    /**
     * Starts the Play Services SMS Retriever. The message itself arrives as an
     * SMS_RETRIEVED_ACTION broadcast, which reaches receiver only after regSmsService has
     * registered it. The two listeners only report whether starting the retriever worked.
     */
    internal fun startSmsRetriever() {
        val task = SmsRetriever.getClient(activity!!).startSmsRetriever()
        task.addOnSuccessListener(SmsRetrieverSuccessListener)
        task.addOnFailureListener(SmsRetrieverFailureListener)
    }

    /**
     * On API 23 and above, asks for RECEIVE_SMS with code 118 when it is not yet granted. Nothing
     * happens if it is already granted or on older versions.
     */
    private fun requestReceiveSMS() {
        if (Build.VERSION.SDK_INT >= 23) {
            val PERMISSIONS = arrayOf(Manifest.permission.RECEIVE_SMS)

            if (!(ContextCompat.checkSelfPermission(activity!!, PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED
                    )) {
                ActivityCompat.requestPermissions(activity!!, PERMISSIONS, 118)
            }
        }
    }

    /**
     * Code 118 clicks the register button again whether or not the permission was granted, which
     * re-runs the registration. registerButton1 must already be built by this point.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 118) {
            registerButton1!!.performClick()
        }
    }

    override fun onResume() {
        super.onResume()

        if (!isOk())
            return

        // Credentials handed over through the Calvinor fields fill the login form and submit
        // it, then are cleared so the next resume does not log in again.
        if (Calvinor.username.isNotEmpty() && Calvinor.password.isNotEmpty()) {
            // If the login form was never built because the account view was shown instead, the
            // lateinit fields throw. The catch ignores this, and the handed-over credentials stay
            // set for a later resume.
            try {
                loginEmailMobileEditText.setText(Calvinor.username)
                loginPasswordEditText.setText(Calvinor.password)

                loginButton1.performClick()

                Calvinor.username = ""
                Calvinor.password = ""
            } catch (e: Exception) {
            }
        }

        // The flag is cleared before reloading, so the reload happens once. The time-based
        // signature gives Glide a new cache key, which forces the new avatar to load.
        if (Calvinor.avatarIsChanged) {
            Calvinor.avatarIsChanged = false

            Glide.with(activity!!).load(account.avatar).apply(RequestOptions().signature(ObjectKey(System.currentTimeMillis()))).into(view.findViewById<View>(R.id.startupProfile).findViewById<RoundedImageView>(R.id.myAccountAvatar))
        }
    }

    /**
     * Only RESULT_OK results are handled. The file path lookup and General().checkImageSize apply
     * to every request code. Code 2 ends the error animation on Calvinor.lastButtonActive, and
     * code 900 opens the avatar crop overlay.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            if (!isOk())
                return

            // data and its Uri must be non-null here, or !! throws.
            val imageUri = data!!.data
            val file = File(FileUtils.getPath(activity!!, imageUri!!))

            if (!General().checkImageSize(activity!!, data))
                return

            if (requestCode == 2) {
                AnimatedButton().endErrorAnim(Calvinor.lastButtonActive)
            } else if (requestCode == 900) {
                avatarPath = file

                // Clearing and resetting the crop view first keeps the earlier image and its
                // display state from carrying over to the new pick.
                cropAvatar.setImageBitmap(null)
                cropAvatar.resetDisplay()
                cropAvatar.resetMatrix()

                General().changeStatusBarColor(activity!!, Color.parseColor("#000000"))
                General().showWithFade(baseActivity.findViewById<View>(R.id.startupAvatarCropLayout))

                // Glide decodes the picked Uri as a bitmap into AvatarTarget, which holds this
                // fragment. The time-based signature stops a cached bitmap from an earlier pick
                // being used.
                Glide.with(activity!!).asBitmap().load(imageUri).apply(RequestOptions().signature(ObjectKey(System.currentTimeMillis())).placeholder(R.drawable.placeholder)).into(AvatarTarget(this@LoginFragment))
            }
        }
    }

    /**
     * The listener takes width and height before x and y, the reverse of this method's parameter
     * order.
     */
    internal fun uploadAvatar(path: File, x: Float, y: Float, width: Float, height: Float) {
        ServerTokenTime(activity!!, 2).setOnTokenTimeReceivedListener(UploadAvatarTokenListener(this, path, width, height, x, y))
    }

    /**
     * Opens an image picker. If ACTION_PICK cannot be started, for instance when no app handles
     * it, the same intent is retried as ACTION_GET_CONTENT. Using the fragment's
     * startActivityForResult routes the result to this fragment's onActivityResult.
     */
    private fun loadImage(requestCode: Int) {
        val photoIntent = Intent(Intent.ACTION_PICK)
        photoIntent.type = "image/*"
        try {
            startActivityForResult(photoIntent, requestCode)
        } catch (e: Exception) {
            photoIntent.action = Intent.ACTION_GET_CONTENT
            startActivityForResult(photoIntent, requestCode)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver was never registered,
     * which happens if regSmsService was not called. The catch absorbs that.
     */
    override fun onDestroy() {
        super.onDestroy()

        try {
            activity!!.unregisterReceiver(receiver)
        } catch (e: Exception) {
        }
    }

    /**
     * finishLogin reads the PARAM_USER_* values as extra keys from its intent, so whatever builds
     * that intent must use the same strings.
     */
    companion object {
        val PARAM_USER_ID = "USER_ID"
        val PARAM_USER_UNIQUE_ID = "UNIQUE_ID"
        val PARAM_USER_EMAIL = "USER_EMAIL"
        val PARAM_USER_MOBILE = "USER_MOBILE"
        val PARAM_USER_GENDER = "USER_GENDER"
        val PARAM_USER_NAME = "USER_NAME"
        val PARAM_USER_FAMILY = "USER_FAMILY"
        val PARAM_USER_AID_OBLIGATION = "USER_AID_OBLIGATION"
        val PARAM_USER_REAGENT_CODE = "USER_REAGENT_CODE"
        val PARAM_USER_PASS = "USER_PASS"
        val PARAM_USER_HAS_CARD = "USER_HAS_CARD"
        val KEY_ERROR_MESSAGE = "ERR_MSG"
        val ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE"
        val ARG_AUTH_TYPE = "AUTH_TYPE"
        val ARG_ACCOUNT_NAME = "ACCOUNT_NAME"
        val ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT"
    }

    /**
     * True only while the fragment is attached to an activity. Callers check it before relying on
     * activity!! or baseActivity.
     */
    fun isOk(): Boolean {
        return isAdded && activity != null
    }
}
