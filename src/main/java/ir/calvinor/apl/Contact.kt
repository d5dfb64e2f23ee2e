/*
 * Shows a contact screen that renders stored contact details as HTML and offers a five-field
 * message form, prefilled from the signed-in account, whose send button validates the fields,
 * checks connectivity, fetches a server token and posts the message. onCreate builds every view,
 * assigns the five lateinit EditText fields and wires the button; fillUserForm and the click
 * listener both read those fields, so they may only run after the assignments in onCreate. A
 * submit runs in this order: validation, connection check, button animation start, token request,
 * then a POST whose response or error ends the animation and shows a toast.
 */
package ir.calvinor.apl

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.Html
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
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
import kotlinx.android.synthetic.main.contact.*
import org.json.JSONObject

class Contact : AppCompatActivity() {

    /**
     * Assigned in onCreate from each input item's own subtree, before fillUserForm or the send
     * listener can touch them.
     */
    private lateinit var nameEditText: EditText
    private lateinit var emailEditText: EditText
    private lateinit var mobileEditText: EditText
    private lateinit var subjectEditText: EditText
    private lateinit var messageEditText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        General().initCalligraphy()
        General().forceRTL(window)
        setContentView(R.layout.contact)

        // The screen view is logged to Answers only when the stored reports preference is on.
        if (Preferences().isReportsEnabled(this)) {
            Answers.getInstance().logContentView(ContentViewEvent().putContentName("Contact"))
        }

        General().setupToolbar(this, contactToolbar)
        setSupportActionBar(contactToolbar)
        contactToolbar.setNavigationOnClickListener { finish() }

        // Each stored contact entry is a pair: index 0 becomes a bold title and index 1 the body,
        // with newlines turned into <br>. For example, ["Phone","1\n2"] yields
        // "<strong>Phone</strong><br>1<br>2<br><br>". Entries are separated by the blank line that
        // the trailing <br><br> produces.
        var fullContactInfoText = ""
        for (data in Preferences().getPrefs(baseContext).contact) {
            fullContactInfoText += "<strong>" + data[0] + "</strong><br>"
            fullContactInfoText += data[1].replace("\n", "<br>") + "<br><br>"
        }
        // Drop the trailing "<br><br>"
        fullContactInfoText = fullContactInfoText.substring(0, fullContactInfoText.length - 8)
        contactText.text = Html.fromHtml(fullContactInfoText)
        General().setLineHeight(this, contactText, 20)

        // Email and mobile are built as optional fields; the listener below validates them only
        // when they are filled in. The message item gets 0 as its icon resource.
        val nameInputItem = General().addInputItem(this, "نام کامل", R.drawable.ic_account_2, true)
        val emailInputItem = General().addInputItem(this, "ایمیل (اختیاری)", R.drawable.ic_email, false, Enums.InputGravity.RIGHT, Enums.InputMethod.EMAIL)
        val mobileInputItem = General().addInputItem(this, "تلفن همراه", R.drawable.ic_mobile, false, Enums.InputGravity.RIGHT, Enums.InputMethod.NUMBER)
        val subjectInputItem = General().addInputItem(this, "موضوع", R.drawable.ic_subject, true, Enums.InputGravity.RIGHT, Enums.InputMethod.TEXT)
        val messageInputItem = General().addInputItem(this, "پیام", 0, true, Enums.InputGravity.RIGHT, Enums.InputMethod.MULTILINE)
        val sendButton = AnimatedButton().addButton(this, "ارسال پیام", Enums.ButtonColor.BLUE, Enums.ButtonSize.LARGE, true, true, General.viewMargins(0, 0, 5, 0))

        contactInputsContainer.addView(nameInputItem)
        contactInputsContainer.addView(emailInputItem)
        contactInputsContainer.addView(mobileInputItem)
        contactInputsContainer.addView(subjectInputItem)
        contactInputsContainer.addView(messageInputItem)
        contactInputsContainer.addView(sendButton)

        // Every input item contains an EditText with the same id, so the lookup is scoped to each
        // item rather than to the activity.
        nameEditText = nameInputItem.findViewById(R.id.inputItemEditText)
        emailEditText = emailInputItem.findViewById(R.id.inputItemEditText)
        mobileEditText = mobileInputItem.findViewById(R.id.inputItemEditText)
        subjectEditText = subjectInputItem.findViewById(R.id.inputItemEditText)
        messageEditText = messageInputItem.findViewById(R.id.inputItemEditText)

        // Runs after the EditTexts are assigned, since it writes into them.
        fillUserForm()

        // --- Button Click Listener --- //
        sendButton.setOnClickListener {
            // A fresh Errors helper, error list and firstError are created per click, so results
            // from an earlier click never carry over.
            val errors = Errors(this, contactRootContainer, contactRootScrollContainer)
            var firstError: EditText? = null
            var formValid: Boolean
            val formValidList = ArrayList<Boolean>()

            // Each field's check appends exactly one true or false to formValidList. The first
            // failing field, in the order name, email, mobile, subject, message, is kept in
            // firstError to receive focus.
            nameEditText.validator().nonEmpty().minLength(3).maxLength(50).addErrorCallback {
                errors.showError(nameInputItem, it)
                formValidList.add(false)
                if (firstError == null) { firstError = nameEditText }
            }.addSuccessCallback {
                errors.hideError(nameInputItem)
                formValidList.add(true)
            }.check()

            // Email is optional too: an empty one counts as valid, a filled one must be an email.
            if (emailEditText.text.toString().isNotEmpty()) {
                emailEditText.validator().validEmail().maxLength(100).addErrorCallback {
                    errors.showError(emailInputItem, it)
                    formValidList.add(false)
                    if (firstError == null) { firstError = emailEditText }
                }.addSuccessCallback {
                    errors.hideError(emailInputItem)
                    formValidList.add(true)
                }.check()
            } else {
                errors.hideError(emailInputItem)
                formValidList.add(true)
            }

            // An empty mobile field passes. A filled one must be numeric and exactly 11 characters
            // long.
            if (mobileEditText.text.toString().isNotEmpty()) {
                mobileEditText.validator().nonEmpty().validNumber().minLength(11).maxLength(11).addErrorCallback {
                    errors.showError(mobileInputItem, it)
                    formValidList.add(false)
                    if (firstError == null) { firstError = mobileEditText }
                }.addSuccessCallback {
                    errors.hideError(mobileInputItem)
                    formValidList.add(true)
                }.check()
            } else {
                errors.hideError(mobileInputItem)
                formValidList.add(true)
            }

            subjectEditText.validator().nonEmpty().minLength(3).maxLength(100).addErrorCallback {
                errors.showError(subjectInputItem, it)
                formValidList.add(false)
                if (firstError == null) { firstError = subjectEditText }
            }.addSuccessCallback {
                errors.hideError(subjectInputItem)
                formValidList.add(true)
            }.check()

            messageEditText.validator().nonEmpty().maxLength(5000).addErrorCallback {
                errors.showError(messageInputItem, it)
                formValidList.add(false)
                if (firstError == null) { firstError = messageEditText }
            }.addSuccessCallback {
                errors.hideError(messageInputItem)
                formValidList.add(true)
            }.check()

            // A single false anywhere rejects the form, and focus moves to the earliest invalid
            // field.
            if (formValidList.contains(false)) {
                formValid = false
                firstError?.requestFocus()
                firstError = null
            } else {
                formValid = true
            }

            if (!formValid) { return@setOnClickListener }
            // The send is aborted when the connection check returns false; it is called with no
            // error object here.
            if (!General().handleConnectionErrors(this, null, 2)) { return@setOnClickListener }

            // The animation started here is ended only by endSuccessAnim or endErrorAnim in the
            // request callbacks below.
            AnimatedButton().startAnim(sendButton)

            // The POST is sent only once ServerToken reports a token and cookie. They travel as
            // the X-XSRF-TOKEN and cookie headers.
            ServerToken(this, 2).setOnTokenReceivedListener(object : Interfaces.Token {
                override fun tokenReceived(token: String, cookie: String) {
                    // user_id is "0" when there is no signed-in account, otherwise the stored
                    // account id. The other parameters are the raw field texts plus a fixed
                    // "ANDROID" platform value.
                    AndroidNetworking.post(Network().mainUrl + "mobile/post/submit/contact").addBodyParameter("user_id", if (General().getAccount(baseContext) == null) {
                        "0"
                    } else {
                        General().getAccountData(baseContext).id                    }).addBodyParameter("name", nameEditText.text.toString()).addBodyParameter("email", emailEditText.text.toString()).addBodyParameter("mobile", mobileEditText.text.toString()).addBodyParameter("subject", subjectEditText.text.toString()).addBodyParameter("message", messageEditText.text.toString()).addBodyParameter("platform", "ANDROID").setPriority(Priority.HIGH).addHeaders("X-XSRF-TOKEN", token).addHeaders("cookie", cookie).build().getAsJSONObject(object : JSONObjectRequestListener {
                        override fun onResponse(response: JSONObject?) {
                            // The server's "result" flag selects success or failure, and its
                            // "message" text is shown either way. On success the form is cleared
                            // and then refilled, so account-derived values come back after
                            // clearForm wipes them.
                            if (response!!.getBoolean("result")) {
                                General().clearForm(contactInputsContainer)
                                fillUserForm()
                                General().makeToast(baseContext, response.getString("message"), Enums.ToastType.SUCCESS, true)
                                AnimatedButton().endSuccessAnim(sendButton)
                            } else {
                                General().makeToast(baseContext, response.getString("message"), Enums.ToastType.ERROR, true)
                                AnimatedButton().endErrorAnim(sendButton)
                            }
                        }

                        // Transport failures go through the shared connection-error handler, then
                        // show a generic error toast and end the button in its error state.
                        override fun onError(anError: ANError?) {
                            General().handleConnectionErrors(this@Contact, anError, 2)
                            General().makeToast(baseContext, "خطایی رخ داد!", Enums.ToastType.ERROR, true)
                            AnimatedButton().endErrorAnim(sendButton)
                        }
                    })
                }
            })
        }
    }

    /**
     * Copies the account's name, mobile and email into the form and disables each field whose
     * trimmed value is non-empty, so the user cannot edit it. For example, name "A" with an empty
     * family becomes "A " and then "A" after trimming, so the name field is disabled. With both
     * parts empty the name is "" and the field stays editable. Without an account nothing is
     * changed.
     */
    fun fillUserForm() {
        if (General().getAccount(baseContext) != null) {
            val data = General().getAccountData(baseContext)
            val fullName = "${data.name} ${data.family}".trim()
            val mobile = data.mobile.trim()
            val email = data.email.trim()
            nameEditText.setText(fullName)
            mobileEditText.setText(mobile)
            emailEditText.setText(email)
            if (fullName.isNotEmpty()) {
                nameEditText.isEnabled = false
            }
            if (mobile.isNotEmpty()) {
                mobileEditText.isEnabled = false
            }
            if (email.isNotEmpty()) {
                emailEditText.isEnabled = false
            }
        }
    }

    /**
     * RESULT_CANCELED is set before super finishes the activity, so the caller receives it on a
     * back press.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    /**
     * The base context is wrapped by ViewPump so that views inflated by this activity pass through
     * ViewPump's interceptors.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

}
