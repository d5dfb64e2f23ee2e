/*
 * Builds a screen that shows stored payment details for offline deposits and lets the user report
 * a deposit they have made. onCreateView fills four detail fields from preferences, builds the
 * input rows and a submit button through General and AnimatedButton, and appends them to one
 * container; the mobile row is added only when no account is stored. Tapping a detail row copies
 * its value or opens the dialer. Tapping submit validates every shown row, then fetches a token
 * and posts the form, with the token source and body chosen by membership. A guide is scheduled
 * each time the fragment is reported visible, and it stops appearing once its sequence has
 * finished.
 */
package ir.calvinor.apl

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.method.DigitsKeyListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetSequence
import com.wajahatkarim3.easyvalidation.core.view_ktx.validator

import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.Errors
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Models.SpinnerItem
import ir.calvinor.apl.Utils.NumberTextWatcherForThousand

import org.json.JSONObject

/**
 * The fragment keeps only its inflated root view as a field; all other state lives in locals
 * captured by the listeners created in onCreateView.
 */
class AidOffline : Fragment() {

    /**
     * Set in onCreateView and read later by showTarget and the submit listener, so both rely on
     * the view having been inflated first.
     */
    internal lateinit var view: View

    /**
     * Builds and wires the whole form in one pass; the listeners capture the local views and the
     * isMember flag, so these stay fixed for the life of this view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflated without attaching to the container, as Fragment expects; the returned view is
        // attached by the caller.
        view = inflater.inflate(R.layout.aid_offline, container, false)

        /* Define used classes */
        val general = General()
        val prefs = Preferences()

        /* Check if user is a member */
        val isMember = general.getAccount(activity!!) != null

        /* Card Number */
        val cardNumberTextView = view.findViewById<TextView>(R.id.aidOfflineCardNumber)
        // Each detail field reads the aid block from a fresh getPrefs call; the copy listeners
        // below read it again at tap time, so what is copied is the value stored then.
        cardNumberTextView.text = prefs.getPrefs(activity!!).aid.cardNumber

        /* Account Number */
        val accountNumberTextView = view.findViewById<TextView>(R.id.aidOfflineAccountNumber)
        accountNumberTextView.text = prefs.getPrefs(activity!!).aid.accountNumber

        /* Account sheba */
        val shebaTextView = view.findViewById<TextView>(R.id.aidOfflineSheba)
        shebaTextView.text = prefs.getPrefs(activity!!).aid.sheba

        /* USSD */
        val ussdTextView = view.findViewById<TextView>(R.id.aidOfflineUSSD)
        ussdTextView.text = prefs.getPrefs(activity!!).aid.ussd

        /* Transfer Types */
        val transferTypes = ArrayList<SpinnerItem>()
        // Three fixed transfer choices feed the spinner row built below.
        transferTypes.add(SpinnerItem("card", "کارت به کارت"))
        transferTypes.add(SpinnerItem("account", "انتقال به حساب"))
        transferTypes.add(SpinnerItem("ussd", "کد USSD"))

        // The mobile row is built for every user but is only added and validated when isMember is
        // false; its 11-character cap matches the exact 11-character check on submit.
        val mobileInput: View = general.addInputItem(
            activity!!,
            "تلفن همراه",
            R.drawable.ic_mobile,
            isRtl = false,
            gravity = Enums.InputGravity.RIGHT,
            inputMethod = Enums.InputMethod.NUMBER,
            maxLength = 11
        )
        // The amount row is created with TEXT input and its key listener is replaced below; the
        // 13-character cap counts every character in the field, separators included.
        val depositInput: View = general.addInputItem(
            activity!!,
            "مبلغ واریزی",
            R.drawable.ic_credit_card,
            isRtl = false,
            gravity = Enums.InputGravity.RIGHT,
            inputMethod = Enums.InputMethod.TEXT,
            maxLength = 13
        )
        // The 30-character cap matches the maxLength(30) check made on submit.
        val trackingCodeInput: View = general.addInputItem(
            activity!!,
            "کد پیگیری",
            R.drawable.ic_receipt,
            isRtl = false,
            gravity = Enums.InputGravity.RIGHT,
            inputMethod = Enums.InputMethod.NUMBER,
            maxLength = 30
        )
        // The date row shows its value in a TextView; submit checks that text for exactly 10
        // characters but sends the view's tag.
        val dateInput: View = general.addDateItem(
            activity!!,
            "تاریخ واریز",
            R.drawable.ic_calendar
        )
        // The first string is passed empty; the chosen value is read back from the row's
        // inputItemTextView on submit.
        val transferTypeInput: View = general.addSpinnerItem(
            activity!!,
            "",
            "نحوه انتقال",
            transferTypes,
            R.drawable.ic_transfer_type
        )

        /* Submit Button */
        val animatedButton = AnimatedButton()
        // Indeterminate mode is set; submit starts the loading animation, and the success or error
        // handlers end it.
        val submitButton: View = animatedButton.addButton(
            activity!!,
            "ارسال مشخصات واریز",
            Enums.ButtonColor.RED,
            Enums.ButtonSize.LARGE,
            rounded = true,
            indeterminate = true,
            margins = General.viewMargins(0, 0, 10, 0)
        )

        // Looked up once and captured by the submit listener, both for validation and for building
        // the request body.
        val depositInputEditText = depositInput.findViewById<EditText>(R.id.inputItemEditText)
        // Only digits and the one listed separator character can be typed. Before sending, every
        // non-digit run is removed, so a typed 1،000،000 is sent as 1000000.
        depositInputEditText.keyListener = DigitsKeyListener.getInstance("0123456789،")
        // The watcher is given the same EditText it listens to, so it works on that field's text
        // as it changes.
        depositInputEditText.addTextChangedListener(NumberTextWatcherForThousand(depositInputEditText))

        // Members are recognised by a stored account, so they skip the mobile row; their request
        // carries username and key instead of a mobile number.
        if (!isMember) {
            view.findViewById<LinearLayout>(R.id.aidOfflineInputsContainer).addView(mobileInput)
        }
        /* Append items */
        view.findViewById<LinearLayout>(R.id.aidOfflineInputsContainer).addView(depositInput)
        // Rows are appended in the same order that submit validates them, so the first failing
        // field to receive focus is also the topmost one.
        view.findViewById<LinearLayout>(R.id.aidOfflineInputsContainer).addView(trackingCodeInput)
        view.findViewById<LinearLayout>(R.id.aidOfflineInputsContainer).addView(dateInput)
        view.findViewById<LinearLayout>(R.id.aidOfflineInputsContainer).addView(transferTypeInput)
        view.findViewById<LinearLayout>(R.id.aidOfflineInputsContainer).addView(submitButton)

        // Fetched once here and captured by the submit listener.
        val trackingCodeInputEditText = trackingCodeInput.findViewById<EditText>(R.id.inputItemEditText)
        val dateInputTextView = dateInput.findViewById<TextView>(R.id.inputItemTextView)
        val transferTypeInputTextView = transferTypeInput.findViewById<TextView>(R.id.inputItemTextView)

        // Tapping a detail row copies its value to the clipboard and confirms with a success
        // toast; the card number and sheba are copied exactly as stored.
        view.findViewById<LinearLayout>(R.id.aidOfflineCardNumberContainer).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val general = General()
                val prefs = Preferences()
                general.copyToClipboard(activity!!, prefs.getPrefs(activity!!).aid.cardNumber)
                General().makeToast(activity!!, "شماره کارت در حافظه موقت ذخیره شد.", Enums.ToastType.SUCCESS, true)
            }
        })

        view.findViewById<LinearLayout>(R.id.aidOfflineAccountNumberContainer).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val general = General()
                val prefs = Preferences()
                val accountNumberWithUnderlines = prefs.getPrefs(activity!!).aid.accountNumber
                // Every run of non-digits is removed before copying, so a stored value such as
                // 12_345_6 is copied as 123456.
                val accountNumber = Regex("\\D+").replace(accountNumberWithUnderlines, "")
                general.copyToClipboard(activity!!, accountNumber)
                General().makeToast(activity!!, "شماره حساب در حافظه موقت ذخیره شد.", Enums.ToastType.SUCCESS, true)
            }
        })

        view.findViewById<LinearLayout>(R.id.aidOfflineShebaContainer).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val general = General()
                val prefs = Preferences()
                general.copyToClipboard(activity!!, prefs.getPrefs(activity!!).aid.sheba)
                General().makeToast(activity!!, "شماره شبا در حافظه موقت ذخیره شد.", Enums.ToastType.SUCCESS, true)
            }
        })

        view.findViewById<LinearLayout>(R.id.aidOfflineUssdContainer).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val callIntent = Intent(Intent.ACTION_DIAL)
                val general = General()
                val prefs = Preferences()
                // General turns the stored USSD string into a Uri for ACTION_DIAL, which fills the
                // dialer with the number without placing the call.
                callIntent.data = general.ussdToCallable(prefs.getPrefs(activity!!).aid.ussd)
                // Any exception from starting the dialer, such as no app handling the intent, is
                // caught and ignored, and the screen stays as it is.
                try {
                    startActivity(callIntent)
                } catch (exception: Exception) {
                }
            }
        })

        // Submission has two phases: every shown row is checked, and the results are read straight
        // after the checks. Only when none failed does the code request a token and post the form.
        submitButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // A new Errors helper is made on each click, tied to this screen's root and scroll
                // containers.
                val errors = Errors(activity!!, view.findViewById<RelativeLayout>(R.id.aidOfflineRootContainer), view.findViewById<NestedScrollView>(R.id.aidOfflineScrollContainer))

                // Holds the first row that failed; each error callback sets it only while it is
                // still null.
                var focusView: View? = null
                // Each validated row appends one result, and a single false blocks submission; the
                // list is new on every click, so earlier results never carry over.
                val validation = ArrayList<Boolean>()

                val general = General()
                val prefs = Preferences()

                /* Mobile Input */
                if (!isMember) {
                    val mobileInputEditText = mobileInput.findViewById<EditText>(R.id.inputItemEditText)
                    // nonEmpty, minLength(11) and maxLength(11) together require exactly 11
                    // characters.
                    mobileInputEditText.validator()
                        .nonEmpty()
                        .minLength(11)
                        .maxLength(11)
                        .addErrorCallback {
                            // Each error callback shows its message on the row and records false;
                            // each success callback clears the row's message, so a corrected row
                            // loses its old error on the next click.
                            errors.showError(mobileInput, it)
                            validation.add(false)
                            if (focusView == null) {
                                focusView = mobileInput.findViewById<EditText>(R.id.inputItemEditText)
                            }
                        }
                        .addSuccessCallback {
                            errors.hideError(mobileInput)
                            validation.add(true)
                        }
                        .check()
                }

                /* Deposit Input */
                val minLimitError = "حداقل مبلغ ${general.populatePrice(activity!!, prefs.getPrefs(activity!!).donationMin)} می باشد."
                val maxLimitError = "حداکثر مبلغ ${general.populatePrice(activity!!, prefs.getPrefs(activity!!).donationMax)} می باشد."
                // The amount must lie between donationMin and donationMax from preferences, with
                // messages built by populatePrice; its length must lie between the lengths of the
                // populateAmount forms of those same two limits.
                depositInputEditText.validator()
                    .nonEmpty()
                    .greaterThanOrEqual(prefs.getPrefs(activity!!).donationMin, minLimitError)
                    .lessThanOrEqual(prefs.getPrefs(activity!!).donationMax, maxLimitError)
                    .minLength(general.populateAmount(prefs.getPrefs(activity!!).donationMin).length)
                    .maxLength(general.populateAmount(prefs.getPrefs(activity!!).donationMax).length)
                    .addErrorCallback {
                        errors.showError(depositInput, it)
                        validation.add(false)
                        if (focusView == null) {
                            focusView = depositInputEditText
                        }
                    }
                    .addSuccessCallback {
                        errors.hideError(depositInput)
                        validation.add(true)
                    }
                    .check()

                /* Tracking Code Input */
                trackingCodeInputEditText.validator()
                    .nonEmpty()
                    .maxLength(30)
                    .addErrorCallback {
                        // The tracking code must be non-empty and at most 30 characters; failure
                        // follows the same show, record and first-focus pattern.
                        errors.showError(trackingCodeInput, it)
                        validation.add(false)
                        if (focusView == null) {
                            focusView = trackingCodeInputEditText
                        }
                    }
                    .addSuccessCallback {
                        errors.hideError(trackingCodeInput)
                        validation.add(true)
                    }
                    .check()

                /* Date Input */
                dateInputTextView.validator()
                    .nonEmpty()
                    .minLength(10)
                    .maxLength(10)
                    .addErrorCallback {
                        // The displayed date must be exactly 10 characters long.
                        errors.showError(dateInput, it)
                        validation.add(false)
                        if (focusView == null) {
                            focusView = dateInputTextView
                        }
                    }
                    .addSuccessCallback {
                        errors.hideError(dateInput)
                        validation.add(true)
                    }
                    .check()

                /* Transfer Type Input */
                transferTypeInputTextView.validator()
                    .nonEmpty()
                    .addErrorCallback {
                        // The transfer type only has to be non-empty.
                        errors.showError(transferTypeInput, it)
                        validation.add(false)
                        if (focusView == null) {
                            focusView = transferTypeInputTextView
                        }
                    }
                    .addSuccessCallback {
                        errors.hideError(transferTypeInput)
                        validation.add(true)
                    }
                    .check()


                // If any row failed, focus moves to the first failing row and focusView is cleared
                // for the next click; no request is sent.
                if (validation.contains(false)) {
                    focusView?.requestFocus()
                    focusView = null
                } else {

                    /* Check Internet Connection */
                    if (!general.handleConnectionErrors(activity!!, null, 2)) {
                        return
                    }

                    /* Start Animation */
                    AnimatedButton().startAnim(submitButton)

                    /* Hide Keyboard */
                    general.hideKeyboard(activity!!)

                    // Members and guests share one endpoint and the same response handling; they
                    // differ only in the token helper used and in sending username and key instead
                    // of mobile.
                    if (isMember) {
                        ServerTokenTime(activity!!, 2).setOnTokenTimeReceivedListener(object : Interfaces.TokenTime {
                            // The token and cookie go into the X-XSRF-TOKEN and cookie headers;
                            // username and key go into the JSON body.
                            override fun tokenTimeReceived(token: String, cookie: String, username: String, key: String, key2: String) {
                                val params = JSONObject()
                                params.put("username", username)
                                params.put("key", key)
                                // Stripping non-digit runs turns the formatted amount into a plain
                                // digit string.
                                val deposit = Regex("\\D+").replace(depositInputEditText.text, "")
                                params.put("deposit", deposit)
                                params.put("tracking_code", trackingCodeInputEditText.text.toString())
                                // Date and transfer type are sent from each view's tag in string
                                // form, not from the visible text that was validated.
                                val date = dateInputTextView.tag.toString()
                                params.put("date", date)
                                val type = transferTypeInputTextView.tag.toString()
                                params.put("transfer_type", type)

                                /* Send the Post Request */
                                AndroidNetworking.post(Network().mainUrl + "mobile/post/submit/deposit")
                                    /* Request Body */
                                    .addJSONObjectBody(params)
                                    /* Priority */
                                    .setPriority(Priority.HIGH)
                                    /* Headers */
                                    .addHeaders("X-XSRF-TOKEN", token)
                                    .addHeaders("cookie", cookie)
                                    .build()
                                    .getAsJSONObject(object : JSONObjectRequestListener {
                                        override fun onResponse(response: JSONObject?) {
                                            // The reply can arrive after the fragment has left its
                                            // activity; the handler returns early then, so the
                                            // activity!! calls below never run on a detached
                                            // fragment.
                                            if (!isAdded || activity == null) return
                                            // A true result ends the animation as a success and
                                            // shows the server's message in a dialog; otherwise
                                            // the error animation runs and a toast shows the first
                                            // entry of errors, or a generic message when the reply
                                            // has none.
                                            if (response!!.getBoolean("result")) {
                                                /* If server replied successfully! */
                                                /* End Animation */
                                                AnimatedButton().endSuccessAnim(submitButton)
                                                /* Show Success Dialog */
                                                val general = General()
                                                val message = response.getString("message")
                                                general.messageDialog(activity!!, message)
                                            } else {
                                                /* If server replied with error! */
                                                /* End Animation */
                                                AnimatedButton().endErrorAnim(submitButton)

                                                /* Show Error Toast */
                                                if (response.has("errors")) {
                                                    General().makeToast(activity!!, response.getJSONArray("errors").get(0).toString(), Enums.ToastType.ERROR, true)
                                                } else {
                                                    General().makeToast(activity!!, "خطایی رخ داد!", Enums.ToastType.ERROR, true)
                                                }
                                            }
                                        }

                                        // On a transport failure, handleConnectionErrors receives
                                        // the ANError, a generic error toast is shown, and the
                                        // button ends with its error animation.
                                        override fun onError(anError: ANError?) {
                                            if (!isAdded || activity == null) return
                                            /* If failed to connect! */
                                            /* Check Internet Connection */
                                            General().handleConnectionErrors(activity!!, anError, 2)

                                            /* Show Error Toast */
                                            General().makeToast(activity!!, "خطایی رخ داد!", Enums.ToastType.ERROR, true)

                                            /* End Animation */
                                            AnimatedButton().endErrorAnim(submitButton)
                                        }
                                    })
                            }
                        })
                    } else {
                        // Guests get a token and cookie only, without username or key, so their
                        // typed mobile number is sent in their place.
                        ServerToken(activity!!, 2).setOnTokenReceivedListener(object : Interfaces.Token {
                            override fun tokenReceived(token: String, cookie: String) {
                                val params = JSONObject()
                                // The mobile text is read when the request is built, after it has
                                // passed the 11-character check.
                                params.put("mobile", mobileInput.findViewById<EditText>(R.id.inputItemEditText).text.toString())
                                val deposit = Regex("\\D+").replace(depositInputEditText.text, "")
                                params.put("deposit", deposit)
                                params.put("tracking_code", trackingCodeInputEditText.text.toString())
                                val date = dateInputTextView.tag.toString()
                                params.put("date", date)
                                val type = transferTypeInputTextView.tag.toString()
                                params.put("transfer_type", type)

                                /* Send the Post Request */
                                AndroidNetworking.post(Network().mainUrl + "mobile/post/submit/deposit")
                                    /* Request Body */
                                    .addJSONObjectBody(params)
                                    /* Priority */
                                    .setPriority(Priority.HIGH)
                                    /* Headers */
                                    .addHeaders("X-XSRF-TOKEN", token)
                                    .addHeaders("cookie", cookie)
                                    .build()
                                    .getAsJSONObject(object : JSONObjectRequestListener {
                                        // Handled the same way as in the member branch: return if
                                        // detached, then show the success dialog or the error
                                        // toast.
                                        override fun onResponse(response: JSONObject?) {
                                            if (!isAdded || activity == null) return
                                            if (response!!.getBoolean("result")) {
                                                /* If server replied successfully! */
                                                /* End Animation */
                                                AnimatedButton().endSuccessAnim(submitButton)
                                                /* Show Success Dialog */
                                                val general = General()
                                                val message = response.getString("message")
                                                general.messageDialog(activity!!, message)
                                            } else {
                                                /* If server replied with error! */
                                                /* End Animation */
                                                AnimatedButton().endErrorAnim(submitButton)

                                                /* Show Error Toast */
                                                if (response.has("errors")) {
                                                    General().makeToast(activity!!, response.getJSONArray("errors").get(0).toString(), Enums.ToastType.ERROR, true)
                                                } else {
                                                    General().makeToast(activity!!, "خطایی رخ داد!", Enums.ToastType.ERROR, true)
                                                }
                                            }
                                        }

                                        override fun onError(anError: ANError?) {
                                            if (!isAdded || activity == null) return
                                            /* If failed to connect! */
                                            /* Check Internet Connection */
                                            General().handleConnectionErrors(activity!!, anError, 2)

                                            /* Show Error Toast */
                                            General().makeToast(activity!!, "خطایی رخ داد!", Enums.ToastType.ERROR, true)

                                            /* End Animation */
                                            AnimatedButton().endErrorAnim(submitButton)
                                        }
                                    })
                            }
                        })
                    }
                }
            }
        })

        // Returns the field, which is the view just inflated and wired.
        return this.view
    }

    /**
     * Shows a two-step guide over the card number and USSD fields until the guide flag in
     * preferences is set.
     */
    private fun showTarget() {
        // Runs after 500 ms on a Handler, so the flag and the views are read at that point rather
        // than when showTarget was called.
        Handler().postDelayed({
            /* Define used classes */
            val preferences = Preferences()
            if (!preferences.isAidOfflineGuide(activity!!)) {
                // considerOuterCircleCanceled makes a tap outside a target count as a cancel, and
                // continueOnCancel moves on after a cancel, so the sequence can still reach its
                // finish.
                val sequence = TapTargetSequence(activity!!)
                    .considerOuterCircleCanceled(true)
                    .continueOnCancel(true)
                sequence.targets(
                    General().createTarget(
                        view.findViewById<TextView>(R.id.aidOfflineCardNumber),
                        "با فشردن شماره کارت، حساب و شبا شماره آنها در حافظه موقت ذخیره شده و قابل جایگذاری برای واریز وجوه است."
                    ),
                    General().createTarget(
                        view.findViewById<TextView>(R.id.aidOfflineUSSD),
                        "با فشردن این قسمت کد USSD جهت واریز مبالغ آماده شماره گیری می شود."
                    )
                )
                    .listener(object : TapTargetSequence.Listener {
                        // The flag is saved only here, so the guide keeps appearing on each
                        // visibility change until a sequence reaches its end.
                        override fun onSequenceFinish() {
                            /* Save guide status in shared preferences */
                            val perf = Preferences()
                            perf.setAidOfflineGuide(activity!!, true)
                        }

                        // Step and cancel events need no handling; with continueOnCancel, a cancel
                        // just moves on to the next target.
                        override fun onSequenceStep(lastTarget: TapTarget, targetClicked: Boolean) {}
                        override fun onSequenceCanceled(lastTarget: TapTarget) {}
                    })
                    .start()
            }
        }, 500)
    }

    /**
     * Each time the fragment is reported visible, showTarget is scheduled again, and the stored
     * flag decides whether the guide actually appears.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            showTarget()
        }
    }
}
