/*
 * Builds the third tab of the sponsor card form. It inflates a layout and creates labelled input
 * rows, spinner-style rows, form titles and a three-column grid of team checkboxes through General
 * helpers. These are appended in a fixed order to the container with id
 * sponsorCard2InputsContainer. Every starting value and every field's enabled flag is read from
 * the hosting SponsorCard activity, so the fragment has to be attached to one. Typed values stay
 * in the EditText and TextView fields kept here, while checkbox changes are mirrored into the
 * teams list.
 */
package ir.calvinor.apl

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.liuzhuang.afgridlayout.AutoFitGridLayout

import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Models.SpinnerItem
import ir.calvinor.apl.Models.Teams
import ir.calvinor.apl.Utils.CustomCheckBox

class SponsorCardTab3: Fragment() {
    internal lateinit var view: View
    /**
     * Host activity that supplies every initial value and enabled flag; it is assigned in
     * onCreateView, so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var baseActivity: SponsorCard

    /**
     * These references point into row views built in onCreateView, so like baseActivity they exist
     * only after it runs and are replaced whenever the view is recreated.
     */
    lateinit var maritalTextView: TextView
    lateinit var educationLevelTextView: TextView
    lateinit var fieldStudyEditText: EditText
    lateinit var jobEditText: EditText
    lateinit var telephoneEditText: EditText
    lateinit var telephoneCodeEditText: EditText
    lateinit var websiteEditText: EditText
    lateinit var instagramEditText: EditText
    lateinit var otherEditText: EditText
    lateinit var cooperationEditText: EditText
    lateinit var teamContainerView: AutoFitGridLayout
    /**
     * One Teams entry per team checkbox, in the same order as teamsSpinnerItems, holding its id
     * and current checked state.
     */
    lateinit var teams: ArrayList<Teams>


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        view = inflater.inflate(R.layout.sponsor_card_tab3, container, false)

        // activity!! throws if the fragment is not attached, and the cast throws if the host is
        // not a SponsorCard.
        baseActivity = activity!! as SponsorCard
        // Emptied on each view creation so a recreated view does not append a second set of
        // entries and shift the indexes the checkbox listeners write to.
        teams = arrayListOf()

        // The same list is passed to addSpinnerItem here and to addSpinnerText near the end, so
        // both see identical ids in identical order.
        val maritalSpinnerItems: ArrayList<SpinnerItem> = arrayListOf()
        maritalSpinnerItems.add(SpinnerItem("0", ""))
        maritalSpinnerItems.add(SpinnerItem("1", "مجرد"))
        maritalSpinnerItems.add(SpinnerItem("2", "متاهل"))


        val educationLevelSpinnerItems: ArrayList<SpinnerItem> = arrayListOf()
        educationLevelSpinnerItems.add(SpinnerItem("0", ""))
        educationLevelSpinnerItems.add(SpinnerItem("1", "سیکل"))
        educationLevelSpinnerItems.add(SpinnerItem("2", "دیپلم"))
        educationLevelSpinnerItems.add(SpinnerItem("3", "کاردانی"))
        educationLevelSpinnerItems.add(SpinnerItem("4", "کارشناسی"))
        educationLevelSpinnerItems.add(SpinnerItem("5", "کارشناسی ارشد"))
        educationLevelSpinnerItems.add(SpinnerItem("6", "دکتری"))


        // Each id is the key for reading the saved checked state from baseActivity.teams and the
        // id stored in the matching Teams entry; this order fixes both the grid order and the
        // teams indexes.
        val teamsSpinnerItems: ArrayList<SpinnerItem> = arrayListOf()

        teamsSpinnerItems.add(SpinnerItem("research", "پژوهشی"))
        teamsSpinnerItems.add(SpinnerItem("public_relations", "روابط عمومی"))
        teamsSpinnerItems.add(SpinnerItem("religious", "مذهبی"))
        teamsSpinnerItems.add(SpinnerItem("developmental", "عمرانی"))
        teamsSpinnerItems.add(SpinnerItem("graphics", "گرافیک"))
        teamsSpinnerItems.add(SpinnerItem("veterinary", "دامپزشکی"))
        teamsSpinnerItems.add(SpinnerItem("ladies", "بانوان"))
        teamsSpinnerItems.add(SpinnerItem("children", "کودکان"))
        teamsSpinnerItems.add(SpinnerItem("legal", "حقوقی"))
        teamsSpinnerItems.add(SpinnerItem("documentation", "مستندسازی"))


        // The helpers return whole row views, which are looked up and added to the container
        // further down rather than here.
        val maritalInput = General().addSpinnerItem(activity!!, "", "وضعیت تاهل", maritalSpinnerItems, 0)
        val educationLevelInput = General().addSpinnerItem(activity!!, "", "سطح تحصیلات", educationLevelSpinnerItems, 0)
        val fieldStudyInput = General().addInputItem(activity!!, "رشته تحصیلی", 0, true, Enums.InputGravity.RIGHT)
        val jobInput = General().addInputItem(activity!!, "شغل", 0, true, Enums.InputGravity.RIGHT)
        val telephoneInput = General().addInputItem(activity!!, "تلفن ثابت", 0, false, Enums.InputGravity.RIGHT, Enums.InputMethod.NUMBER, 8)
        val telephoneCodeInput = General().addInputItem(activity!!, "کد استان", 0, false, Enums.InputGravity.CENTER, Enums.InputMethod.NUMBER, 3)
        val websiteInput = General().addInputItem(activity!!, "آدرس وبسایت / وبلاگ", 0, false, Enums.InputGravity.RIGHT)
        val instagramInput = General().addInputItem(activity!!, "اینستاگرام", 0, false, Enums.InputGravity.RIGHT)

        val otherText = General().addFormTitle(activity!!, "غیر از کمک مستقیم مالی چگونه میتوانید در پروژه ها مشارکت داشته باشید؟ با ذکر جزییات شرح دهید.", "در صورت اجرای پروژه در استان شما، طبق مواردی که در این قسمت درج میکنید با شما تماس گرفته خواهد شد. هر لحظه میتوانید مندرجات این کادر را ویرایش کنید.")

        val otherInput = General().addInputItem(activity!!, "مانند؛ خودرو ، اتوبوس ، مینی بوس ، موتورسیکلت ، وانت ، کامیون ، تعمیرات ، کارگری ، بنائی ، تراکتور ، لودر ، مصالح ، علوفه ، رایگان یا با تخفیف، لوازم دامپزشکی و ...", 0, true, Enums.InputGravity.RIGHT, Enums.InputMethod.MULTILINE, 0, false, false, 120)

        val teamText = General().addFormTitle(activity!!, "علاقمند به فعالیت در تیم (های) ...")

        // The grid is created in code, filled with checkboxes in the loop below and then appended
        // after the team title.
        teamContainerView = AutoFitGridLayout(activity!!)

        val specialText = General().addFormTitle(activity!!, "تخصص و تجربیات خود را با موضوع تیم های انتخابی فوق شرح دهید.")
        val cooperationInput = General().addInputItem(activity!!, "", 0, true, Enums.InputGravity.RIGHT, Enums.InputMethod.MULTILINE, 0, false, false, 120)



        // Every row helper uses the same child ids, so each lookup is scoped to its own row view;
        // searching the fragment view instead would match the first of many rows.
        maritalTextView = maritalInput.findViewById(R.id.inputItemTextView)
        educationLevelTextView = educationLevelInput.findViewById<TextView>(R.id.inputItemTextView)
        fieldStudyEditText = fieldStudyInput.findViewById<EditText>(R.id.inputItemEditText)
        jobEditText = jobInput.findViewById<EditText>(R.id.inputItemEditText)
        telephoneEditText = telephoneInput.findViewById<EditText>(R.id.inputItemEditText)
        telephoneCodeEditText = telephoneCodeInput.findViewById<EditText>(R.id.inputItemEditText)
        websiteEditText = websiteInput.findViewById<EditText>(R.id.inputItemEditText)
        instagramEditText = instagramInput.findViewById<EditText>(R.id.inputItemEditText)
        otherEditText = otherInput.findViewById<EditText>(R.id.inputItemEditText)
        cooperationEditText = cooperationInput.findViewById<EditText>(R.id.inputItemEditText)

        // Each field's enabled state comes from its own activity flag; disabled fields still
        // receive their stored text at the end.
        maritalTextView.isEnabled = baseActivity.martialEnabled
        educationLevelTextView.isEnabled = baseActivity.education_levelEnabled
        fieldStudyEditText.isEnabled = baseActivity.field_studyEnabled
        jobEditText.isEnabled = baseActivity.jobEnabled
        telephoneEditText.isEnabled = baseActivity.telphoneEnabled
        telephoneCodeEditText.isEnabled = baseActivity.telphone_codeEnabled
        websiteEditText.isEnabled = baseActivity.websiteEnabled
        instagramEditText.isEnabled = baseActivity.instagramEnabled
        otherEditText.isEnabled = baseActivity.otherEnabled
        cooperationEditText.isEnabled = baseActivity.cooperationEnabled


        // Vertical padding is converted through getSdp, and three columns fix how many team
        // checkboxes share a grid row.
        teamContainerView.setPadding(0, General().getSdp(activity!!, 5), 0, General().getSdp(activity!!, 5))
        teamContainerView.setColumnCount(3)



        view.findViewById<LinearLayout>(R.id.sponsorCard2InputsContainer).addView(maritalInput)
        view.findViewById<LinearLayout>(R.id.sponsorCard2InputsContainer).addView(educationLevelInput)
        view.findViewById<LinearLayout>(R.id.sponsorCard2InputsContainer).addView(fieldStudyInput)
        view.findViewById<LinearLayout>(R.id.sponsorCard2InputsContainer).addView(jobInput)

        // Telephone number and area code share one row (3:1)
        val multipleInputContainer = LinearLayout(activity!!).apply {
            orientation = LinearLayout.HORIZONTAL
            // The row height is fixed so the two children below, given MATCH_PARENT height, fill
            // exactly that height.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, General().getSdp(activity!!, 50))
        }

        // Zero width with weights 3 and 1 splits the row width between the two inputs; for a 400px
        // row, telephone gets 300px and the code 100px.
        multipleInputContainer.addView(telephoneInput, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 3f))
        multipleInputContainer.addView(telephoneCodeInput, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))

        // The order of these addView calls is the on-screen order of the rows.
        view.findViewById<LinearLayout>(R.id.sponsorCard2InputsContainer).addView(multipleInputContainer)
        view.findViewById<LinearLayout>(R.id.sponsorCard2InputsContainer).addView(websiteInput)
        view.findViewById<LinearLayout>(R.id.sponsorCard2InputsContainer).addView(instagramInput)
        view.findViewById<LinearLayout>(R.id.sponsorCard2InputsContainer).addView(otherText)
        view.findViewById<LinearLayout>(R.id.sponsorCard2InputsContainer).addView(otherInput)
        view.findViewById<LinearLayout>(R.id.sponsorCard2InputsContainer).addView(teamText)


        // Loops by index so each listener can capture its own i.
        for(i in teamsSpinnerItems.indices) {
            val teamInput = General().addCheckboxItem(activity!!, teamsSpinnerItems[i].text, teamsSpinnerItems[i].id.toString(), false)
            // The saved state is applied before any listener is attached, so loading it does not
            // write into teams.
            teamInput.findViewById<CustomCheckBox>(R.id.checkboxItemCheckBox).isChecked = baseActivity.teams.getBoolean(teamsSpinnerItems[i].id.toString())
            if(baseActivity.teamsEnabled) {
                // The listener writes teams[i] even though that entry is added at the end of this
                // same iteration. This works because the first call can only come from a later
                // toggle, and because teams was emptied and gets one add per iteration, index i is
                // always this team's entry.
                teamInput.findViewById<CustomCheckBox>(R.id.checkboxItemCheckBox).setOnCheckedChangeListener(CustomCheckBox.OnCheckedChangeListener { box, isChecked, fromTouch ->
                    teams[i].value = isChecked
                })
            } else {
                // When team editing is off, no listener is attached, so teams keeps the loaded
                // values.
                teamInput.findViewById<CustomCheckBox>(R.id.checkboxItemCheckBox).setDisabled(true)
            }


            teamContainerView.addView(teamInput)
            // Read back from the checkbox after its saved state was applied, so teams starts out
            // matching baseActivity.teams.
            teams.add(Teams(teamsSpinnerItems[i].id.toString(), teamInput.findViewById<CustomCheckBox>(R.id.checkboxItemCheckBox).isChecked))
        }

        // The grid follows its title and is itself followed by the experience title and its input.
        view.findViewById<LinearLayout>(R.id.sponsorCard2InputsContainer).addView(teamContainerView)
        view.findViewById<LinearLayout>(R.id.sponsorCard2InputsContainer).addView(specialText)
        view.findViewById<LinearLayout>(R.id.sponsorCard2InputsContainer).addView(cooperationInput)


        // Receives the same item list that built each row, together with the value stored on the
        // activity.
        General().addSpinnerText(maritalInput, maritalSpinnerItems, baseActivity.martial)
        General().addSpinnerText(educationLevelInput, educationLevelSpinnerItems, baseActivity.education_level)

        // Text is set after all rows are attached and after the enabled flags are applied.
        fieldStudyEditText.setText(baseActivity.field_study)
        jobEditText.setText(baseActivity.job)

        telephoneEditText.setText(baseActivity.telphone)
        telephoneCodeEditText.setText(baseActivity.telphone_code)

        websiteEditText.setText(baseActivity.website)
        instagramEditText.setText(baseActivity.instagram)
        otherEditText.setText(baseActivity.other)

        cooperationEditText.setText(baseActivity.cooperation)

        // The returned view is the same one kept in the view field.
        return view
    }
}
