/*
 * Builds the fourth tab of the SponsorCard form: a monthly amount input, an optional consent
 * checkbox and consent text, a temporary-save button, a pay button and a price card. onCreateView
 * reads aid_amount, allowEdit and cardStatus from the host activity, and messages and limits from
 * Preferences, to decide which views appear and what they show. Both buttons pass control back to
 * the activity's saveDetails, with false for the temporary save and true for payment. checkForm1
 * and checkForm2 check the amount against donationMin and donationMax and need onCreateView to
 * have run first, because they read view, monthlyAidAmountView and monthlyAidAmountEditText.
 */
package ir.calvinor.apl

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Layout.JUSTIFICATION_MODE_INTER_WORD
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment

import com.wajahatkarim3.easyvalidation.core.view_ktx.validator

import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.Errors
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Utils.NumberTextWatcherForThousand

class SponsorCardTab4 : Fragment() {

    /**
     * Root view inflated in onCreateView; the text watcher and both check methods find their child
     * views through it.
     */
    internal lateinit var view: View

    /**
     * Set by casting the host activity, so attaching this fragment to any activity other than
     * SponsorCard throws ClassCastException.
     */
    lateinit var baseActivity: SponsorCard

    /**
     * Wrapper returned by addInputItem; errors are shown on and hidden from this wrapper, while
     * the typed text lives in monthlyAidAmountEditText inside it.
     */
    lateinit var monthlyAidAmountView: View
    /**
     * Always created, but only added to the layout when allowEdit is true.
     */
    lateinit var consentView: View
    lateinit var monthlyAidAmountEditText: EditText


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        view = inflater.inflate(R.layout.sponsor_card_tab4, container, false)
        baseActivity = activity!! as SponsorCard

        // Starting message text, with the [amount] placeholder filled from the amount already held
        // by the activity; it is assigned to the text view further down.
        val card1Text: String = Preferences().getPrefs(activity!!).messages.aid_online.replace("[amount]", General().populateAmount(baseActivity.aid_amount))

        //Build Inputs & Buttons
        monthlyAidAmountView = General().addInputItem(activity!!, "مبلغ تعهد ماهانه", 0, false, Enums.InputGravity.CENTER, Enums.InputMethod.TEXT, General().populateAmount(Preferences().getPrefs(activity!!).donationMax).length)
        consentView = General().addCheckboxSimpleItem(activity!!, "موارد فوق را می پذیرم.", "consent", false)
        val saveTempButton = AnimatedButton().addButton(activity!!, "ذخیره موقت مشخصات", Enums.ButtonColor.BLUE, Enums.ButtonSize.LARGE, true, true, General.viewMargins(0, 0, 30, 0))
        // The label depends on cardStatus: "returned" gets one label and every other status gets
        // the other.
        val payCard = AnimatedButton().addButton(
            activity!!,
            if (baseActivity.cardStatus == "returned") "رفع نقص و درخواست صدور کارت" else "پرداخت و ارسال درخواست صدور کارت",
            Enums.ButtonColor.RED, Enums.ButtonSize.LARGE, true, true, General.viewMargins(0, 0, 10, 0)
        )

        //Set Texts Details
        General().setLineHeight(activity!!, view.findViewById(R.id.sponsorCard4Text1), 20)
        General().setLineHeight(activity!!, view.findViewById(R.id.sponsorCard4Text2), 20)
        // justificationMode only exists from API 26 onward, so older devices keep the default
        // alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.findViewById<TextView>(R.id.sponsorCard4Text1).justificationMode = JUSTIFICATION_MODE_INTER_WORD
            view.findViewById<TextView>(R.id.sponsorCard4Text2).justificationMode = JUSTIFICATION_MODE_INTER_WORD
        }

        //Adjust Layouts
        val amountContainer = view.findViewById<LinearLayout>(R.id.sponsorCard4InputsContainer1)
        amountContainer.addView(monthlyAidAmountView)

        if (baseActivity.allowEdit) {
            // The topMargin is set after addView because only then does the view hold LinearLayout
            // params from this container.
            val consentContainer = view.findViewById<LinearLayout>(R.id.sponsorCard4InputsContainer2)
            consentContainer.addView(consentView)
            (consentView.layoutParams as LinearLayout.LayoutParams).topMargin = General().getSdp(activity!!, 10)
        }

        monthlyAidAmountEditText = monthlyAidAmountView.findViewById(R.id.inputItemEditText)
        // A saved amount of zero or less leaves the field empty. This setText runs before any
        // watcher is attached, so it fires neither the thousand formatter nor the message update.
        if (baseActivity.aid_amount > 0)
            monthlyAidAmountEditText.setText(General().populateAmount(baseActivity.aid_amount))
        // Typing is limited to ASCII digits plus the one extra character in this set; the key
        // listener rejects all other keys.
        monthlyAidAmountEditText.keyListener = DigitsKeyListener.getInstance("0123456789\u060c")
        // The formatter is added before the message watcher below, so it is called first on every
        // change.
        monthlyAidAmountEditText.addTextChangedListener(NumberTextWatcherForThousand(monthlyAidAmountEditText))
        monthlyAidAmountEditText.addTextChangedListener(object : TextWatcher
        {
            override fun afterTextChanged(s: Editable?)
            {
                // The field's current text is read and every character matching \D is removed. For
                // example, "1,500" becomes "1500", which convertToEnglish and toLong turn into
                // 1500 before it is formatted back into the message.
                val reg = Regex("\\D")
                val text = reg.replace(monthlyAidAmountEditText.text.toString(), "")
                if (text.isNotEmpty())
                {
                    view.findViewById<TextView>(R.id.sponsorCard4Text1).text = Preferences().getPrefs(activity!!).messages.aid_online.replace("[amount]", General().populateAmount(General().convertToEnglish(text).toLong()))
                }
                else
                {
                    // When no digits are left, a literal 0 fills [amount], which avoids calling
                    // toLong on an empty string.
                    view.findViewById<TextView>(R.id.sponsorCard4Text1).text = Preferences().getPrefs(activity!!).messages.aid_online.replace("[amount]", "0")
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int)
            {
                // nothing
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
            {
                // nothing
            }
        })

        //Set Texts
        view.findViewById<TextView>(R.id.sponsorCard4Text1).text = card1Text

        // The consent text is shown only when editing is allowed, the same case in which the
        // consent checkbox was added.
        if (baseActivity.allowEdit) {
            view.findViewById<TextView>(R.id.sponsorCard4Text2).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.sponsorCard4Text2).text = Preferences().getPrefs(activity!!).messages.card_consent_text
        }

        //Add Buttons
        view.findViewById<LinearLayout>(R.id.sponsorCard4ButtonsContainer).addView(saveTempButton)
        if (baseActivity.allowEdit) {
            // Only editable cards get the pay button; saveDetails receives the pressed button and
            // true.
            view.findViewById<LinearLayout>(R.id.sponsorCard4ButtonsContainer).addView(payCard)
            payCard.setOnClickListener {
                baseActivity.saveDetails(payCard, true)
            }
        }

        //Add Listeners
        saveTempButton.setOnClickListener {
            // false tells saveDetails that this is the temporary save rather than the payment.
            baseActivity.saveDetails(saveTempButton, false)
        }

        //Show Price
        if (baseActivity.cardStatus == "" || baseActivity.cardStatus == "none") {
            view.findViewById<CardView>(R.id.sponsorCard4CardPriceContainer).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.sponsorCard4CardPriceTitle).text = Preferences().getPrefs(activity!!).messages.card_price_text
            view.findViewById<TextView>(R.id.sponsorCard4CardPriceAmount).text = Preferences().getPrefs(activity!!).messages.card_price_value
        }


        return view
    }

    /**
     * Requires a non-empty amount in the range donationMin to donationMax, with a text length
     * between the lengths of those two limits as formatted by populateAmount. The length check
     * therefore counts any separators in the field. check() calls exactly one of the two
     * callbacks, which either show or clear the error on the wrapper. Returns false and focuses
     * the field on failure.
     */
    fun checkForm1(): Boolean {
        val errors = Errors(
            activity!!,
            view.findViewById<RelativeLayout>(R.id.sponsorCard4InputsRootContainer),
            view.findViewById<NestedScrollView>(R.id.sponsorCard4ScrollContainer)
        )
        // With a single field, firstInvalidField is either null or the amount EditText.
        var firstInvalidField: View? = null
        val formValidation = ArrayList<Boolean>()




        // Both messages embed the limits as formatted by populatePrice and are passed to the error
        // callback when their rule fails.
        val minMsg = "حداقل مبلغ تعهد ماهانه ${General().populatePrice(activity!!, Preferences().getPrefs(activity!!).donationMin)} می باشد."
        val maxMsg = "حداکثر مبلغ تعهد ماهانه ${General().populatePrice(activity!!, Preferences().getPrefs(activity!!).donationMax)} می باشد."
        monthlyAidAmountEditText.validator().nonEmpty()
            .greaterThanOrEqual(Preferences().getPrefs(activity!!).donationMin, minMsg)
            .lessThanOrEqual(Preferences().getPrefs(activity!!).donationMax, maxMsg)
            .minLength(General().populateAmount(Preferences().getPrefs(activity!!).donationMin).length)
            .maxLength(General().populateAmount(Preferences().getPrefs(activity!!).donationMax).length)
            .addErrorCallback {
                errors.showError(monthlyAidAmountView, it)
                formValidation.add(false)
                if (firstInvalidField == null) { firstInvalidField = monthlyAidAmountEditText }
            }
            .addSuccessCallback {
                errors.hideError(monthlyAidAmountView)
                formValidation.add(true)
            }
            .check()




        // Any false entry means a rule failed, so focus moves to the first invalid field before
        // returning.
        if (formValidation.contains(false)) {
            firstInvalidField?.requestFocus()
            firstInvalidField = null
            return false
        }

        return true
    }

    /**
     * Same rules and flow as checkForm1 but without nonEmpty, so an empty field is judged only by
     * the range and length rules.
     */
    fun checkForm2(): Boolean {
        val errors = Errors(
            activity!!,
            view.findViewById<RelativeLayout>(R.id.sponsorCard4InputsRootContainer),
            view.findViewById<NestedScrollView>(R.id.sponsorCard4ScrollContainer)
        )
        var firstInvalidField: View? = null
        val formValidation = ArrayList<Boolean>()




        val minMsg = "حداقل مبلغ تعهد ماهانه ${General().populatePrice(activity!!, Preferences().getPrefs(activity!!).donationMin)} می باشد."
        val maxMsg = "حداکثر مبلغ تعهد ماهانه ${General().populatePrice(activity!!, Preferences().getPrefs(activity!!).donationMax)} می باشد."
        monthlyAidAmountEditText.validator()
            .greaterThanOrEqual(Preferences().getPrefs(activity!!).donationMin, minMsg)
            .lessThanOrEqual(Preferences().getPrefs(activity!!).donationMax, maxMsg)
            .minLength(General().populateAmount(Preferences().getPrefs(activity!!).donationMin).length)
            .maxLength(General().populateAmount(Preferences().getPrefs(activity!!).donationMax).length)
            .addErrorCallback {
                errors.showError(monthlyAidAmountView, it)
                formValidation.add(false)
                if (firstInvalidField == null) { firstInvalidField = monthlyAidAmountEditText }
            }
            .addSuccessCallback {
                errors.hideError(monthlyAidAmountView)
                formValidation.add(true)
            }
            .check()




        // As in checkForm1, the first invalid field takes focus and false is returned.
        if (formValidation.contains(false)) {
            firstInvalidField?.requestFocus()
            firstInvalidField = null
            return false
        }

        return true
    }

}
