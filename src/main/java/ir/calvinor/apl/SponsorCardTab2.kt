/*
 * Builds the second tab of the sponsor card, an eight-field form for name, family name, gender,
 * state, city, national code, address and postal code, and checks it before use. onCreateView
 * reads the saved values from the host SponsorCard activity and the state and city lists from
 * Preferences, creates each row through General, fills it and adds it to the layout container. A
 * watcher on the state field rebuilds the city list whenever the state changes. checkForm
 * validates every field on each call, shows or hides each row's error through Errors and reports
 * whether all eight passed.
 */
package ir.calvinor.apl

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment

import com.wajahatkarim3.easyvalidation.core.view_ktx.validator

import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.Errors
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Models.SpinnerItem

/**
 * Every field below is set only inside onCreateView's isOk branch, so checkForm must not be called
 * before the fragment has been attached and its view built; otherwise the lateinit access throws.
 */
class SponsorCardTab2 : Fragment() {
    /**
     * The host activity; it supplies the saved sponsor values and the allowEdit flag.
     */
    lateinit var baseActivity: SponsorCard

    /**
     * Row views returned by General; errors are shown and hidden on these rows, not on the inner
     * widgets.
     */
    lateinit var nameView: View
    lateinit var familyView: View
    lateinit var genderView: View
    lateinit var stateView: View
    lateinit var cityView: View
    lateinit var nationalCodeView: View
    lateinit var addressView: View
    lateinit var postalCodeView: View

    /**
     * Inner widgets of the rows above, looked up by the shared ids inputItemEditText and
     * inputItemTextView; the spinner rows expose a TextView instead of an EditText.
     */
    lateinit var nameEditText: EditText
    lateinit var familyEditText: EditText
    lateinit var genderTextView: TextView
    lateinit var stateTextView: TextView
    lateinit var cityTextView: TextView
    lateinit var nationalCodeEditText: EditText
    lateinit var addressEditText: EditText
    lateinit var postalCodeEditText: EditText

    internal lateinit var view: View

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        view = inflater.inflate(R.layout.sponsor_card_tab2, container, false)

        // The cast throws if the fragment is hosted by any activity other than SponsorCard.
        baseActivity = activity as SponsorCard

        // When the fragment is not attached, the bare inflated layout is returned and none of the
        // rows or lateinit fields are created.
        if (isOk) {

            // initialize for spinner items
            val genderItems = ArrayList<SpinnerItem>()
            // Each spinner item here uses the same string as both id and shown text, except
            // gender, whose ids are "1" and "2".
            genderItems.add(SpinnerItem("1", "مرد"))
            genderItems.add(SpinnerItem("2", "زن"))

            val stateItems = ArrayList<SpinnerItem>()
            val cityItems = ArrayList<SpinnerItem>()

            val statesObjectList = Preferences().getStates(activity!!)
            val statesObjectListSize = statesObjectList.size
            // state used when the sponsor has none saved yet
            val defaultState = "آذربایجان شرقی"

            for (s in 0 until statesObjectListSize) {
                val stateObject = statesObjectList[s]

                stateItems.add(SpinnerItem(stateObject.state, stateObject.state))

                // The city list is filled only for the state that will be shown first. If the
                // saved state matches no entry, cityItems stays empty.
                val selectedState = if (baseActivity.state.isEmpty()) defaultState else baseActivity.state

                if (stateObject.state == selectedState) {
                    val citiesList = stateObject.cities
                    val citiesListSize = citiesList.size

                    for (c in 0 until citiesListSize) {
                        val cityObject = citiesList[c]
                        cityItems.add(SpinnerItem(cityObject, cityObject))
                    }
                }
            }

            // Row order and length limits: name and family allow 30 characters, national and
            // postal codes 10, address 300.
            nameView = General().addInputItem(
                activity!!,
                "نام",
                0,
                true,
                Enums.InputGravity.RIGHT,
                Enums.InputMethod.TEXT,
                30
            )
            familyView = General().addInputItem(
                activity!!,
                "نام خانوادگی",
                0,
                true,
                Enums.InputGravity.RIGHT,
                Enums.InputMethod.TEXT,
                30
            )
            genderView = General().addSpinnerItem(activity!!, "", "جنسیت", genderItems, 0)
            nationalCodeView = General().addInputItem(
                activity!!,
                "کد ملی",
                0,
                false,
                Enums.InputGravity.RIGHT,
                Enums.InputMethod.NUMBER,
                10
            )
            stateView = General().addSpinnerItem(activity!!, "", "استان", stateItems, 0)
            cityView = General().addSpinnerItem(activity!!, "", "شهر", cityItems, 0)
            addressView = General().addInputItem(
                activity!!,
                "آدرس",
                0,
                true,
                Enums.InputGravity.RIGHT,
                Enums.InputMethod.MULTILINE,
                300
            )
            postalCodeView = General().addInputItem(
                activity!!,
                "کد پستی",
                0,
                false,
                Enums.InputGravity.RIGHT,
                Enums.InputMethod.NUMBER,
                10
            )

            // find views
            nameEditText = nameView.findViewById(R.id.inputItemEditText)
            familyEditText = familyView.findViewById(R.id.inputItemEditText)
            genderTextView = genderView.findViewById(R.id.inputItemTextView)
            stateTextView = stateView.findViewById(R.id.inputItemTextView)
            cityTextView = cityView.findViewById(R.id.inputItemTextView)
            nationalCodeEditText = nationalCodeView.findViewById(R.id.inputItemEditText)
            addressEditText = addressView.findViewById(R.id.inputItemEditText)
            postalCodeEditText = postalCodeView.findViewById(R.id.inputItemEditText)

            // disable some views
            if (!baseActivity.allowEdit) {
                nameEditText.isEnabled = false
                familyEditText.isEnabled = false
                genderTextView.isEnabled = false
                stateTextView.isEnabled = false
                cityTextView.isEnabled = false
                nationalCodeEditText.isEnabled = false
                addressEditText.isEnabled = false
                postalCodeEditText.isEnabled = false
            }

            // append views to container
            view.findViewById<LinearLayout>(R.id.sponsorCard2InputsContainer).addView(nameView)
            view.findViewById<LinearLayout>(R.id.sponsorCard2InputsContainer).addView(familyView)
            view.findViewById<LinearLayout>(R.id.sponsorCard2InputsContainer).addView(genderView)
            view.findViewById<LinearLayout>(R.id.sponsorCard2InputsContainer).addView(stateView)
            view.findViewById<LinearLayout>(R.id.sponsorCard2InputsContainer).addView(cityView)
            view.findViewById<LinearLayout>(R.id.sponsorCard2InputsContainer)
                .addView(nationalCodeView)
            view.findViewById<LinearLayout>(R.id.sponsorCard2InputsContainer).addView(addressView)
            view.findViewById<LinearLayout>(R.id.sponsorCard2InputsContainer)
                .addView(postalCodeView)

            // load values to each field
            nameView.findViewById<EditText>(R.id.inputItemEditText).setText(baseActivity.name)
            familyView.findViewById<EditText>(R.id.inputItemEditText).setText(baseActivity.family)
            General().addSpinnerText(genderView, genderItems, baseActivity.gender)
            // With no saved state, the default state is selected, matching the state whose cities
            // were loaded above.
            General().addSpinnerText(stateView, stateItems, if (baseActivity.state.isEmpty()) defaultState else baseActivity.state)
            General().addSpinnerText(
                cityView,
                cityItems,
                if (baseActivity.city.isEmpty()) {
                    // With no saved city, the first city of the loaded list is selected, or an
                    // empty string when the list is empty.
                    cityItems.firstOrNull()?.id?.toString() ?: ""
                } else {
                    baseActivity.city
                })
            nationalCodeView.findViewById<EditText>(R.id.inputItemEditText)
                .setText(baseActivity.national_code)
            postalCodeView.findViewById<EditText>(R.id.inputItemEditText)
                .setText(baseActivity.postal_code)
            addressView.findViewById<EditText>(R.id.inputItemEditText).setText(baseActivity.address)

            // The watcher is registered after the initial values are set, so loading the saved
            // state does not fire it and does not overwrite the saved city with the first city.
            stateTextView.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(p0: Editable?) {
                    // cityItems is the same list the city row was created with, so it is cleared
                    // and refilled in place before changeSpinnerItems applies it.
                    cityItems.clear()

                    // The state list is read from Preferences again on every change rather than
                    // reusing the list from onCreateView.
                    val statesObjectList = Preferences().getStates(activity!!)
                    val statesObjectListSize = statesObjectList.size
                    var cityDefaultValue = ""

                    for (s in 0 until statesObjectListSize) {
                        val stateObject = statesObjectList[s]

                        // The match uses the tag of the state TextView, not its displayed text. A
                        // null tag becomes the string "null" and matches no state, which leaves
                        // the city list empty.
                        val isSameState =
                            stateObject.state == stateView.findViewById<TextView>(R.id.inputItemTextView).tag.toString()

                        if (isSameState) {
                            val citiesList = stateObject.cities
                            val citiesListSize = citiesList.size

                            for (c in 0 until citiesListSize) {
                                val cityObject = citiesList[c]

                                // The first city of the matched state becomes the new selection.
                                // For example, a state with cities A and B yields cityItems [A, B]
                                // with A selected, discarding whatever city was chosen before.
                                if (cityDefaultValue == "") {
                                    cityDefaultValue = cityObject
                                }

                                cityItems.add(SpinnerItem(cityObject, cityObject))
                            }
                        }
                    }

                    General().changeSpinnerItems(activity!!, cityView, cityItems)
                    General().addSpinnerText(cityView, cityItems, cityDefaultValue)
                }

                override fun beforeTextChanged(
                    p0: CharSequence?,
                    p1: Int,
                    p2: Int,
                    p3: Int
                ) {
                }

                override fun onTextChanged(
                    p0: CharSequence?,
                    p1: Int,
                    p2: Int,
                    p3: Int
                ) {
                }

            })
        }

        return view
    }

    /**
     * Returns true only when all eight fields pass. Each validator runs regardless of earlier
     * failures, so every row's error is shown or cleared in one pass.
     */
    fun checkForm(): Boolean {
        // Errors receives the form's root and scroll containers, which it uses to place and reveal
        // the messages.
        val errors = Errors(
            activity!!,
            view.findViewById<RelativeLayout>(R.id.sponsorCard2InputsRootContainer),
            view.findViewById<NestedScrollView>(R.id.sponsorCard2ScrollContainer)
        )
        // Holds the first field that failed, in top-down order; later failures leave it unchanged.
        var focusView: View? = null

        // Each validator's callback adds one entry. For example, a valid name and an empty family
        // name give [true, false, ...] with focus on the family field.
        val isValidList = ArrayList<Boolean>()

        // Name and family must have 2 to 30 characters, matching the 30-character limit of their
        // input rows.
        nameEditText.validator().nonEmpty().minLength(2).maxLength(30)
            .addErrorCallback { errorMessage ->
                errors.showError(nameView, errorMessage)
                isValidList.add(false)
                if (focusView == null) {
                    focusView = nameEditText
                }
            }
            .addSuccessCallback {
                errors.hideError(nameView)
                isValidList.add(true)
            }
            .check()

        familyEditText.validator().nonEmpty().minLength(2).maxLength(30)
            .addErrorCallback { errorMessage ->
                errors.showError(familyView, errorMessage)
                isValidList.add(false)
                if (focusView == null) {
                    focusView = familyEditText
                }
            }
            .addSuccessCallback {
                errors.hideError(familyView)
                isValidList.add(true)
            }
            .check()

        // The gender, state and city rows are only checked for non-empty text, since their values
        // come from the spinners.
        genderTextView.validator().nonEmpty()
            .addErrorCallback { errorMessage ->
                errors.showError(genderView, errorMessage)
                isValidList.add(false)
                if (focusView == null) {
                    focusView = genderTextView
                }
            }
            .addSuccessCallback {
                errors.hideError(genderView)
                isValidList.add(true)
            }
            .check()

        stateTextView.validator().nonEmpty()
            .addErrorCallback { errorMessage ->
                errors.showError(stateView, errorMessage)
                isValidList.add(false)
                if (focusView == null) {
                    focusView = stateTextView
                }
            }
            .addSuccessCallback {
                errors.hideError(stateView)
                isValidList.add(true)
            }
            .check()

        cityTextView.validator().nonEmpty()
            .addErrorCallback { errorMessage ->
                errors.showError(cityView, errorMessage)
                isValidList.add(false)
                if (focusView == null) {
                    focusView = cityTextView
                }
            }
            .addSuccessCallback {
                errors.hideError(cityView)
                isValidList.add(true)
            }
            .check()

        // Only emptiness and an upper bound of 10 characters are checked here, the same limit as
        // the input row.
        nationalCodeEditText.validator().nonEmpty().maxLength(10)
            .addErrorCallback { errorMessage ->
                errors.showError(nationalCodeView, errorMessage)
                isValidList.add(false)
                if (focusView == null) {
                    focusView = nationalCodeEditText
                }
            }
            .addSuccessCallback {
                errors.hideError(nationalCodeView)
                isValidList.add(true)
            }
            .check()

        // Only emptiness is checked for the address; its 300-character limit comes from the input
        // row alone.
        addressEditText.validator().nonEmpty()
            .addErrorCallback { errorMessage ->
                errors.showError(addressView, errorMessage)
                isValidList.add(false)
                if (focusView == null) {
                    focusView = addressEditText
                }
            }
            .addSuccessCallback {
                errors.hideError(addressView)
                isValidList.add(true)
            }
            .check()

        postalCodeEditText.validator().nonEmpty().maxLength(10)
            .addErrorCallback { errorMessage ->
                errors.showError(postalCodeView, errorMessage)
                isValidList.add(false)
                if (focusView == null) {
                    focusView = postalCodeEditText
                }
            }
            .addSuccessCallback {
                errors.hideError(postalCodeView)
                isValidList.add(true)
            }
            .check()

        // Any failure moves focus to the topmost failing field, and the form is rejected.
        if (isValidList.contains(false)) {
            focusView?.requestFocus()
            focusView = null
            return false
        }

        return true
    }

    /**
     * True only while the fragment is added and still has an activity. The building steps in
     * onCreateView rely on this because they use activity!!.
     */
    val isOk: Boolean
        get() = isAdded && activity != null
}
