/*
 * Builds the delivery-address step of the cart, showing saved addresses from the hosting Cart
 * activity as selectable cards above a form for a new address, and writes the chosen or entered
 * values back into fields of that activity. onCreateView fills the state and city spinners from
 * the activity's states JSON, creates the form rows and adds one card per saved address, plus a
 * leading new-address card when the address book is not empty. Clicking a card runs checkCard,
 * which clears every card's selection and then either copies a saved address into the activity or
 * reveals the form. checkForm accepts a selected saved card, or validates the form and copies its
 * fields into the activity.
 */
package ir.calvinor.apl

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.github.florent37.viewanimator.ViewAnimator
import com.wajahatkarim3.easyvalidation.core.view_ktx.validator

import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.Errors
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Models.SpinnerItem
import ir.calvinor.apl.Utils.CustomCheckBox

import kotlinx.android.synthetic.main.address_item.view.*
import kotlinx.android.synthetic.main.cart_2.view.*

import org.json.JSONObject

/**
 * A fragment whose shared state is the card-to-checkbox map and the form views built in
 * onCreateView, which checkCard and checkForm read later.
 */
class Cart2 : Fragment() {

    /**
     * Root inflated from cart_2; checkForm uses it to reach the scroll and root containers for
     * error display.
     */
    internal lateinit var view: View
    /**
     * The hosting activity, cast in onCreateView; it supplies states and addressBook and receives
     * the chosen address fields and the newAddress flag.
     */
    lateinit var baseActivity: Cart

    /**
     * Maps each address card (key, later cast to CardView) to the checkbox view added inside it;
     * filled by addressItem and walked by checkCard and checkForm. Being a HashMap, iteration
     * order is not the order the cards were added.
     */
    val checkboxes = HashMap<View, View>()

    /**
     * Row views returned by General; each holds an inputItemEditText or, for the two spinners, an
     * inputItemTextView that is looked up after creation.
     */
    lateinit var nameFamilyView: View
    lateinit var stateView: View
    lateinit var cityView: View
    lateinit var addressView: View
    lateinit var postalCodeView: View
    lateinit var telephoneCodeView: View
    lateinit var telephoneView: View
    lateinit var mobileView: View
    /**
     * Container for the new-address form; checkCard hides it when a saved address is chosen and
     * shows it for the new-address card.
     */
    lateinit var formLayout: LinearLayout

    /**
     * Assigned only near the end of onCreateView, so checkForm must not run before that point or
     * after the isOk early return, or these lateinit reads throw.
     */
    lateinit var nameFamilyEditText: EditText
    lateinit var mobileEditText: EditText
    lateinit var stateTextView: TextView
    lateinit var cityTextView: TextView
    lateinit var telephoneEditText: EditText
    lateinit var telephoneCodeEditText: EditText
    lateinit var addressEditText: EditText
    lateinit var postalCodeEditText: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.cart_2, container, false)

        // Throws if the fragment is detached, and the cast fails unless the host is a Cart.
        baseActivity = activity!! as Cart
        val baseView = view
        val context = activity!!

        // When not attached, the bare inflated layout is returned and none of the fields below are
        // assigned.
        if (!isOk())
            return view

        val statesSpinnerList = ArrayList<SpinnerItem>()

        val citiesSpinnerList = ArrayList<SpinnerItem>()

        // With no states data both spinner lists stay empty, and the initial selection near the
        // end of onCreateView is skipped.
        if (baseActivity.states != null) {

            val states = baseActivity.states!!

            // Every state is added with its name as both label and id, but cities are collected
            // only for the selected state. If no state name equals the selection, the city list
            // stays empty.
            for (stateIndex in 0 until states.length()) {
                val state = states[stateIndex] as JSONObject
                statesSpinnerList.add(SpinnerItem(state.getString("name"), state.getString("name")))

                // The selection is the activity's saved state, or a fixed default name when that
                // is empty; it does not change across iterations.
                val selectedState = if (baseActivity.state.isEmpty()) "آذربایجان شرقی" else baseActivity.state
                if (state.getString("name") == selectedState) {
                    val cities = state.getJSONArray("Cities")
                    for (cityIndex in 0 until cities.length()) {
                        val city = cities[cityIndex] as JSONObject
                        citiesSpinnerList.add(SpinnerItem(city.getString("name"), city.getString("name")))
                    }
                }
            }

        }

        // The length limits passed to these rows are 500 for the address, 10 for the postal code,
        // 3 for the area code, 8 for the telephone and 11 for the mobile number.
        nameFamilyView = General().addInputItem(
                context,
                "نام و نام خانوادگی",
                0,
                isRtl = true,
                gravity = Enums.InputGravity.RIGHT
        )

        stateView = General().addSpinnerItem(
                context,
                "",
                "استان",
                statesSpinnerList,
                0
        )

        cityView = General().addSpinnerItem(
                context,
                "",
                "شهر",
                citiesSpinnerList,
                0
        )

        addressView = General().addInputItem(
                context,
                "آدرس",
                0,
                isRtl = true,
                gravity = Enums.InputGravity.RIGHT,
                inputMethod = Enums.InputMethod.MULTILINE,
                maxLength = 500
        )

        postalCodeView = General().addInputItem(
                context,
                "کد پستی",
                0,
                isRtl = false,
                gravity = Enums.InputGravity.RIGHT,
                inputMethod = Enums.InputMethod.NUMBER,
                maxLength = 10
        )

        telephoneCodeView = General().addInputItem(
                context,
                "کد استان",
                0,
                isRtl = false,
                gravity = Enums.InputGravity.CENTER,
                inputMethod = Enums.InputMethod.NUMBER,
                maxLength = 3
        )

        telephoneView = General().addInputItem(
                context,
                "تلفن ثابت",
                0,
                isRtl = false,
                gravity = Enums.InputGravity.RIGHT,
                inputMethod = Enums.InputMethod.NUMBER,
                maxLength = 8
        )

        mobileView = General().addInputItem(
                context,
                "تلفن همراه",
                0,
                isRtl = false,
                gravity = Enums.InputGravity.LEFT,
                inputMethod = Enums.InputMethod.NUMBER,
                maxLength = 11
        )

        // Throws if the activity has no address book; an empty book produces no cards and no
        // spacer, leaving only the form.
        val addressBook = baseActivity.addressBook!!

        if (addressBook.length() > 0) {
            // A card with every field empty becomes the new-address card; it gets no tag, which is
            // how checkCard and checkForm tell it apart from saved cards.
            val newAddressItemView = addressItem("", "", "", "", "", "", "", "")
            baseView.cart2InputsContainer.addView(newAddressItemView)
            // This replaces the listener addressItem set, since a view keeps one click listener.
            // It still runs checkCard first, then shows the bottom background that checkCard hid
            // on every other card and animates each of them from its current height to 75 sdp,
            // skipping cards already at that height.
            newAddressItemView.setOnClickListener {
                checkCard(newAddressItemView, checkboxes[newAddressItemView]!!)
                for (checkbox in checkboxes.keys) {
                    if (checkbox != newAddressItemView) {
                        val cardView = checkbox as CardView
                        cardView.addressItemBottomBg.visibility = View.VISIBLE
                        val height = General().getSdp(activity!!, 75)
                        if (height != cardView.measuredHeight) {
                            ViewAnimator
                                    .animate(cardView)
                                    .height(cardView.measuredHeight, height)
                                    .duration(250)
                                    .start()
                        }
                    }
                }
            }

            // Each saved entry becomes a card; getString throws a JSONException if any of the
            // eight keys is missing.
            for (addressIndex in 0 until addressBook.length()) {
                val address = addressBook.getJSONObject(addressIndex)
                val addressContainer = baseView.cart2InputsContainer


                val fullName = address.getString("full_name")
                val state = address.getString("state")
                val city = address.getString("city")
                val addressName = address.getString("address")
                val postalCode = address.getString("postal_code")
                val telephoneCode = address.getString("telephone_code")
                val telephone = address.getString("telephone")
                val mobile = address.getString("mobile")

                val addressItemView = addressItem(fullName, state, city, addressName, postalCode, telephoneCode, telephone, mobile)
                addressContainer.addView(addressItemView)
            }
        }

        // Built after the cards, so the form appears below them in cart2InputsContainer.
        formLayout = LinearLayout(context)
        formLayout.orientation = LinearLayout.VERTICAL

        // A 10 sdp spacer separates the cards from the form only when cards exist.
        if (addressBook.length() > 0) {
            val view = View(context)
            view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, General().getSdp(context, 10))
            formLayout.addView(view)
        }

        formLayout.addView(nameFamilyView)
        formLayout.addView(stateView)
        formLayout.addView(cityView)
        formLayout.addView(addressView)
        formLayout.addView(postalCodeView)

        // The telephone and area code share one 50 sdp row with weights 5 and 2; on a 700 px wide
        // row the telephone gets 500 px and the code 200 px.
        val phoneLayout = LinearLayout(context)
        phoneLayout.orientation = LinearLayout.HORIZONTAL
        phoneLayout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, General().getSdp(context, 50))
        phoneLayout.addView(telephoneView,
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 5f))
        phoneLayout.addView(telephoneCodeView,
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2f))
        formLayout.addView(phoneLayout)

        formLayout.addView(mobileView)

        baseView.cart2InputsContainer.addView(formLayout)

        nameFamilyEditText = nameFamilyView.findViewById(R.id.inputItemEditText)
        mobileEditText = mobileView.findViewById(R.id.inputItemEditText)

        // State and city are spinner rows, so their value is read from a TextView whose tag
        // carries the selected id.
        stateTextView = stateView.findViewById(R.id.inputItemTextView)
        cityTextView = cityView.findViewById(R.id.inputItemTextView)

        telephoneEditText = telephoneView.findViewById(R.id.inputItemEditText)
        telephoneCodeEditText = telephoneCodeView.findViewById(R.id.inputItemEditText)

        addressEditText = addressView.findViewById(R.id.inputItemEditText)
        postalCodeEditText = postalCodeView.findViewById(R.id.inputItemEditText)

        // Registered before the initial selection below. On every state text change, the city list
        // is rebuilt for the state whose name equals the state TextView's tag, not its visible
        // text, and the first city of that state becomes the shown city. If no state matches, the
        // list is empty and the shown city is set with an empty value.
        stateTextView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                citiesSpinnerList.clear()
                var firstCity = ""
                for (stateIndex in 0 until baseActivity.states!!.length()) {
                    val state = baseActivity.states!![stateIndex] as JSONObject
                    if (state.getString("name") == stateView.findViewById<TextView>(R.id.inputItemTextView).tag.toString()) {
                        val cities = state.getJSONArray("Cities")
                        for (cityIndex in 0 until cities.length()) {
                            val city = cities[cityIndex] as JSONObject
                            if (firstCity == "")
                                firstCity = city.getString("name")
                            citiesSpinnerList.add(SpinnerItem(city.getString("name"), city.getString("name")))

                        }
                    }
                }

                General().changeSpinnerItems(
                        activity!!,
                        cityView,
                        citiesSpinnerList
                )
                General().addSpinnerText(cityView, citiesSpinnerList, firstCity)

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Initial selection uses the activity's saved state and city, falling back to the first
        // state id and first city id. The city fallback requires the selected state to have at
        // least one city, or indexing citiesSpinnerList[0] throws.
        if (statesSpinnerList.size > 0) {
            General().addSpinnerText(
                    stateView,
                    statesSpinnerList,
                    if (baseActivity.state.isEmpty()) statesSpinnerList[0].id.toString() else baseActivity.state
            )

            General().addSpinnerText(
                    cityView,
                    citiesSpinnerList,
                    if (baseActivity.city.isEmpty()) citiesSpinnerList[0].id.toString() else baseActivity.city
            )
        }

        return view
    }

    /**
     * Inflates one address card. When the name, state, city, address, area code, telephone and
     * mobile are all empty, it shows a marker icon and a centered label. Otherwise it stores the
     * eight values in the card's tag and shows them as text lines. A label-less checkbox is then
     * added and registered in checkboxes.
     */
    private fun addressItem(
            fullname: String,
            state: String,
            city: String,
            address: String,
            postalcode: String,
            telephonecode: String,
            telephone: String,
            mobile: String
    ): View {
        val context = activity!!
        val addressItem = context.layoutInflater.inflate(R.layout.address_item, null)

        if (fullname.isEmpty() &&
                state.isEmpty() &&
                city.isEmpty() &&
                address.isEmpty() &&
                telephonecode.isEmpty() &&
                telephone.isEmpty() &&
                mobile.isEmpty()
        ) {
            addressItem.addressItemContent.gravity = Gravity.CENTER

            val markerIconView = ImageView(context)
            val iconSize = General().getSdp(context, 23)
            markerIconView.layoutParams = ViewGroup.LayoutParams(iconSize, iconSize)
            markerIconView.setImageDrawable(General().resToDrawable(context, R.drawable.ic_makrer, Color.parseColor("#31708f")))
            addressItem.addressItemContent.addView(markerIconView)

            val textView = TextView(context)
            textView.text = "ثبت آدرس جدید"
            textView.typeface = General().getLightTypeface(context)
            textView.setTextColor(Color.parseColor("#666666"))
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, General().getSdp(context, 13).toFloat())
            textView.gravity = Gravity.CENTER_HORIZONTAL
            addressItem.addressItemContent.addView(textView)
        } else {
            // checkCard reads this array by position, so this order (name, state, city, address,
            // postal code, area code, telephone, mobile) must stay in step with the indices there.
            addressItem.tag = arrayOf(fullname, state, city, address, postalcode, telephonecode, telephone, mobile)

            // Six lines are shown. State and city are joined into one line, and area code and
            // telephone are joined by a hyphen, so code "041" and number "1234567" read
            // "041-1234567".
            for (addressItemLabel in arrayOf(
                    fullname,
                    "استان $state شهرستان $city",
                    address,
                    postalcode,
                    "$telephonecode-$telephone",
                    mobile
            )) {
                val textView = TextView(context)
                textView.text = addressItemLabel
                textView.typeface = General().getLightTypeface(context)
                textView.setTextColor(Color.parseColor("#666666"))
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, General().getSdp(context, 13).toFloat())
                addressItem.addressItemContent.addView(textView)
            }
        }

        // Built through General with an empty label; the label view is hidden right after.
        val checkbox = General().addCheckboxSimpleItem(context, "", "address", false)

        addressItem.addressItemContainer.addView(checkbox)

        val checkboxLabelTextView = checkbox.findViewById<TextView>(R.id.checkboxItemTextView)
        checkboxLabelTextView.visibility = View.GONE

        // With the checkbox neither focusable nor clickable, taps reach the card's listener, which
        // drives the checked state. The rules below pin the checkbox to the card's bottom-left
        // corner.
        checkbox.isFocusable = false
        checkbox.isClickable = false

        (checkbox.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        (checkbox.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_PARENT_LEFT)

        if (fullname.isEmpty() &&
                state.isEmpty() &&
                city.isEmpty() &&
                address.isEmpty() &&
                telephonecode.isEmpty() &&
                telephone.isEmpty() &&
                mobile.isEmpty())
            // Kept invisible rather than gone on the new-address card, so it still takes up its
            // space while checkCard can still check it.
            checkbox.visibility = View.INVISIBLE

        // Registering the card here is what lets checkCard and checkForm see it.
        checkboxes[addressItem] = checkbox

        addressItem.setOnClickListener {
            checkCard(addressItem, checkbox)
        }

        return addressItem
    }

    /**
     * Clears every card first, hiding its bottom background, whitening it and unchecking its box,
     * so at most one card ends up selected. A tagged card copies its array into the activity and
     * hides the form. An untagged card shows the form and focuses the name field. The clicked card
     * is then checked and tinted.
     */
    private fun checkCard(addressItem: View, checkbox: View) {

        for (eachCheckBoxItem in checkboxes) {

            val card = eachCheckBoxItem.key as CardView
            card.addressItemBottomBg.visibility = View.GONE
            card.setCardBackgroundColor(Color.WHITE)

            val innerBox = eachCheckBoxItem.value
            innerBox.findViewById<CustomCheckBox>(R.id.checkboxItemCheckBox).setChecked(false, false)

        }

        // Only saved cards carry a tag, so a null tag means the new-address card was clicked.
        if (addressItem.tag != null) {
            val address = addressItem.tag as Array<String>
            // Indices follow the tag order set in addressItem: index 0 is the name and index 7 the
            // mobile number.
            baseActivity.nameFamily = address[0]
            baseActivity.state = address[1]
            baseActivity.city = address[2]
            baseActivity.address = address[3]
            baseActivity.postalCode = address[4]
            baseActivity.telephoneCode = address[5]
            baseActivity.telephone = address[6]
            baseActivity.mobile = address[7]

            formLayout.visibility = View.GONE

            // When a saved address is chosen, the saved cards are measured again with wrapped
            // height and animated back from their current height. This undoes the collapse done by
            // the new-address card's click listener.
            for (eachCheckBoxItem in checkboxes.keys) {
                if (eachCheckBoxItem.tag != null) {
                    val fromHeight = eachCheckBoxItem.measuredHeight
                    eachCheckBoxItem.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    val toHeight = eachCheckBoxItem.measuredHeight
                    ViewAnimator
                            .animate(eachCheckBoxItem)
                            .height(fromHeight, toHeight)
                            .duration(200)
                            .start()
                }
            }
        } else {
            // The form's own fields are not copied here; checkForm copies them after they pass
            // validation.
            formLayout.visibility = View.VISIBLE
            nameFamilyEditText.requestFocus()
            nameFamilyEditText.requestLayout()
        }

        // Checked last so the reset loop above cannot undo it.
        checkbox.findViewById<CustomCheckBox>(R.id.checkboxItemCheckBox).setChecked(true, true)
        (addressItem as CardView).setCardBackgroundColor(Color.parseColor("#E8EDF3"))
    }

    /**
     * Returns true at once if a checked box belongs to a tagged card, marking the address as not
     * new. Otherwise, including when nothing is selected or the new-address card is checked, every
     * form field is validated. Each check adds one result to formValidations, and any false
     * returns false after focusing the first failing field. On success the form values are copied
     * into the activity.
     */
    fun checkForm(): Boolean {
        var existAddressSelected = false

        for (eachCheckBoxItem in checkboxes) {
            val innerBox = eachCheckBoxItem.value.findViewById<CustomCheckBox>(R.id.checkboxItemCheckBox)

            if (innerBox.isChecked) {
                if (eachCheckBoxItem.key.tag != null) {
                    existAddressSelected = true
                    baseActivity.newAddress = false
                }
            }
        }

        if (existAddressSelected) return true

        val context = activity!!

        // Shows and hides per-row error messages, using the root and scroll containers of this
        // fragment's layout.
        val errors = Errors(context, view.cart2InputsRootContainer, view.cart2ScrollContainer)
        var scrollTo: View? = null

        // Each of the eight checks below adds exactly one entry through its error or success
        // callback, so the list is rebuilt on every call.
        var formValidations = ArrayList<Boolean>()

        // The full name must be 5 to 50 characters long.
        nameFamilyEditText.validator()
                .nonEmpty()
                .minLength(5)
                .maxLength(50)
                .addErrorCallback { errorMessage ->
                    errors.showError(nameFamilyView, errorMessage)
                    formValidations.add(false)
                    // Only the first failure is kept, so focus goes to the earliest failing field
                    // in check order: name, state, city, address, postal code, telephone, area
                    // code, mobile.
                    if (scrollTo == null)
                        scrollTo = nameFamilyEditText
                }
                .addSuccessCallback {
                    errors.hideError(nameFamilyView)
                    formValidations.add(true)
                }
                .check()
        // State and city are checked on their displayed text, while success copies their tags.
        stateTextView.validator()
                .nonEmpty()
                .addErrorCallback { errorMessage ->
                    errors.showError(stateView, errorMessage)
                    formValidations.add(false)
                    if (scrollTo == null)
                        scrollTo = stateTextView
                }
                .addSuccessCallback {
                    errors.hideError(stateView)
                    formValidations.add(true)
                }
                .check()
        cityTextView.validator()
                .nonEmpty()
                .addErrorCallback { errorMessage ->
                    errors.showError(cityView, errorMessage)
                    formValidations.add(false)
                    if (scrollTo == null)
                        scrollTo = cityTextView
                }
                .addSuccessCallback {
                    errors.hideError(cityView)
                    formValidations.add(true)
                }
                .check()
        addressEditText.validator()
                .nonEmpty()
                .addErrorCallback { errorMessage ->
                    errors.showError(addressView, errorMessage)
                    formValidations.add(false)
                    if (scrollTo == null)
                        scrollTo = addressEditText
                }
                .addSuccessCallback {
                    errors.hideError(addressView)
                    formValidations.add(true)
                }
                .check()
        postalCodeEditText.validator()
                .nonEmpty()
                .maxLength(10)
                .addErrorCallback { errorMessage ->
                    errors.showError(postalCodeView, errorMessage)
                    formValidations.add(false)
                    if (scrollTo == null)
                        scrollTo = postalCodeEditText
                }
                .addSuccessCallback {
                    errors.hideError(postalCodeView)
                    formValidations.add(true)
                }
                .check()
        telephoneEditText.validator()
                .nonEmpty()
                .addErrorCallback { errorMessage ->
                    errors.showError(telephoneView, errorMessage)
                    formValidations.add(false)
                    if (scrollTo == null)
                        scrollTo = telephoneEditText
                }
                .addSuccessCallback {
                    errors.hideError(telephoneView)
                    formValidations.add(true)
                }
                .check()
        // The area code must be exactly 3 characters, matching the row's length limit.
        telephoneCodeEditText.validator()
                .minLength(3)
                .maxLength(3)
                .nonEmpty()
                .addErrorCallback { errorMessage ->
                    errors.showError(telephoneCodeView, errorMessage)
                    formValidations.add(false)
                    if (scrollTo == null)
                        scrollTo = telephoneCodeEditText
                }
                .addSuccessCallback {
                    errors.hideError(telephoneCodeView)
                    formValidations.add(true)
                }
                .check()
        // The mobile number must be exactly 11 digits; for example, 10 digits fails minLength and
        // a letter fails onlyNumbers.
        mobileEditText.validator()
                .nonEmpty()
                .onlyNumbers()
                .minLength(11)
                .maxLength(11)
                .addErrorCallback { errorMessage ->
                    errors.showError(mobileView, errorMessage)
                    formValidations.add(false)
                    if (scrollTo == null)
                        scrollTo = mobileEditText
                }
                .addSuccessCallback {
                    errors.hideError(mobileView)
                    formValidations.add(true)
                }
                .check()

        // The local scrollTo is reset after use, though a fresh one is created on every call.
        if (formValidations.contains(false)) {
            scrollTo?.requestFocus()
            scrollTo = null
            return false
        } else {
            baseActivity.nameFamily = nameFamilyEditText.text.toString()
            // The stored state and city are the selected spinner ids from the tags, which the
            // watcher above also matches against state names.
            baseActivity.state = stateTextView.tag.toString()
            baseActivity.city = cityTextView.tag.toString()
            baseActivity.address = addressEditText.text.toString()
            baseActivity.postalCode = postalCodeEditText.text.toString()
            baseActivity.telephoneCode = telephoneCodeEditText.text.toString()
            baseActivity.telephone = telephoneEditText.text.toString()
            baseActivity.mobile = mobileEditText.text.toString()
            // Marks the address as newly entered, the opposite of the saved-card branch at the
            // top.
            baseActivity.newAddress = true

            return true
        }
    }

    /**
     * Guards onCreateView against building views without an attached activity.
     */
    fun isOk(): Boolean = isAdded && activity != null

}
