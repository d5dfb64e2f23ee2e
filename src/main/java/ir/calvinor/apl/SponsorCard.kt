/*
 * Drives a four-page sponsor card form. It fetches the user's stored values and per-field edit
 * flags from the server, copies them into its public fields, then builds a pager that does not
 * swipe. Next and previous buttons move through the pages and keep a step indicator in sync.
 * Nothing is shown until that fetch succeeds, because setupFragments and initCropAvatar run only
 * inside the response callback. saveDetails later reads the live views of pages two to four and
 * posts them as one JSON body, either to save or to pay. An avatar crop overlay shares the back
 * key, which closes the overlay before it closes the screen.
 */
package ir.calvinor.apl

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import com.naver.android.helloyako.imagecrop.view.ImageCropView
import com.rakshakhegde.stepperindicator.StepperIndicator

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Models.States
import ir.calvinor.apl.Utils.CustomCheckBox
import ir.calvinor.apl.Utils.ViewPagerNoSwipe

import org.json.JSONObject

/**
 * The public vars are written from the server response before the pager exists, and the frag
 * references are written by ViewPagerAdapter.getItem, so readers of either must wait for
 * receiveUserData to succeed.
 */
class SponsorCard : AppCompatActivity() {

    /**
     * Assigned only by getItem; reading frag2, frag3 or frag4 (as the next button and saveDetails
     * do) before the pager has created that page throws UninitializedPropertyAccessException.
     */
    lateinit var frag1: SponsorCardTab1
    lateinit var frag2: SponsorCardTab2
    lateinit var frag3: SponsorCardTab3
    lateinit var frag4: SponsorCardTab4
    /**
     * Created in setupFragments via General().addButton and added to the buttons row;
     * changeButtons decides which of this pair shows and how wide.
     */
    lateinit var nextButton: View
    lateinit var prevButton: View
    /**
     * Assigned in initCropAvatar; onBackPressed reads it whenever the crop overlay is visible.
     */
    lateinit var sendImageButton: View
    /**
     * Set from the first element of the "teams" array in the response, which must be a JSON object
     * or the cast throws ClassCastException.
     */
    lateinit var teams: JSONObject
    lateinit var adapter: SponsorCard.ViewPagerAdapter

    /**
     * Raw "card_status" from the server; "returned" also opens the reasons dialog on load and
     * makes a successful pay close the screen instead of opening the card page.
     */
    var cardStatus = ""
    /**
     * Filled only when the avatar presence flag in the response is true, otherwise it stays empty;
     * nationalCardPath below follows the same rule.
     */
    var avatarPath = ""
    var nationalCardPath = ""
    /**
     * Second element of the "avatar" array, parsed with parseBoolean, so only the text "true" in
     * any letter case gives true; a JSON 1 becomes "1" and gives false.
     */
    var avatarEnabled = false
    var nationalCardEnabled = false
    /**
     * True for status "", "none" or "returned"; for example "pending" gives false.
     */
    var allowEdit = false
    /**
     * True only when both the avatar and the national card presence flags are true; the next
     * button will not leave the first page while it is false.
     */
    var step1 = false
    var step2 = false
    var step3 = false

    // User data

    var name = ""
    /**
     * Each value and flag pair below comes from a two-element array in the response: index 0 is
     * the value as text, index 1 is its edit flag.
     */
    var nameEnabled = false

    var family = ""
    var familyEnabled = false

    var gender = ""
    var genderEnabled = false

    var state = ""
    var stateEnabled = false

    var city = ""
    var cityEnabled = false

    var national_code = ""
    var national_codeEnabled = false

    var postal_code = ""
    var postal_codeEnabled = false

    var address = ""
    var addressEnabled = false

    var martial = ""
    var martialEnabled = false

    var education_level = ""
    var education_levelEnabled = false

    var field_study = ""
    var field_studyEnabled = false

    var job = ""
    var jobEnabled = false

    var telphone_code = ""
    var telphone_codeEnabled = false

    var telphone = ""
    var telphoneEnabled = false

    var website = ""
    var websiteEnabled = false

    var instagram = ""
    var instagramEnabled = false

    var other = ""
    var otherEnabled = false

    var cooperation = ""
    var cooperationEnabled = false

    var teamsEnabled = false

    /**
     * Parsed with Integer.parseInt, so the server must send a whole number; "" or "1.5" throws
     * NumberFormatException.
     */
    var aid_amount = 0
    var aid_amountEnabled = false

    /**
     * Shown in the dialog only when cardStatus is "returned".
     */
    var returned_reasons = ""


    // View pager adapter

    inner class ViewPagerAdapter : FragmentPagerAdapter(supportFragmentManager) {

        /**
         * FragmentPagerAdapter calls this only for positions it holds no fragment for; each call
         * builds a fresh tab and overwrites the matching frag field, so that field points at the
         * latest instance created. Position 3 and anything above it yields the fourth tab.
         */
        override fun getItem(position: Int): Fragment {
            when (position) {
                0 -> {
                    frag1 = SponsorCardTab1()
                    return frag1
                }
                1 -> {
                    frag2 = SponsorCardTab2()
                    return frag2
                }
                2 -> {
                    frag3 = SponsorCardTab3()
                    return frag3
                }
                else -> {
                    frag4 = SponsorCardTab4()
                    return frag4
                }
            }
        }

        /**
         * Must match the four stepper labels and the step numbers 0 to 3 used by the button
         * handlers.
         */
        override fun getCount(): Int {
            return 4
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // No saved pages are restored: after a rotation or process restore the pages are built
        // again by getItem once the user's data has arrived, like on the first start.
        super.onCreate(null)

        General().initCalligraphy()
        General().forceRTL(window)

        setContentView(R.layout.sponsor_card)

        // Usage reports
        if (Preferences().isReportsEnabled(this)) {
            // Logs the screen view only when reports are enabled in preferences.
            Answers.getInstance().logContentView(ContentViewEvent()
                    .putContentName("SponsorCard"))
        }

        // Setup toolbar

        val activity = this
        General().setupToolbar(activity, findViewById(R.id.sponsorCardToolbar))
        setSupportActionBar(findViewById(R.id.sponsorCardToolbar))
        // This toolbar's navigation closes the whole screen, unlike the crop toolbar below.
        findViewById<Toolbar>(R.id.sponsorCardToolbar)
                .setNavigationOnClickListener { finish() }

        // Starts the asynchronous fetch; the content layout stays hidden and the pager stays empty
        // until the response arrives.
        receiveUserData()

        // Setup crop avatar toolbar

        General().setupToolbar(activity,
                findViewById<View>(R.id.sponsorCardAvatarCropLayout)
                        .findViewById(R.id.sponsorCardCropAvatarToolbar))

        // Routes the crop toolbar's navigation through onBackPressed, so it closes the overlay
        // instead of the activity.
        findViewById<View>(R.id.sponsorCardAvatarCropLayout)
                .findViewById<Toolbar>(R.id.sponsorCardCropAvatarToolbar)
                .setNavigationOnClickListener { onBackPressed() }

    }

    /**
     * Builds the dialog by hand from a vertical LinearLayout so that the right-aligned title and
     * message can use the app's typefaces and sdp-based sizes. The title text comes from stored
     * preferences and the body is the given content.
     */
    fun showMessage(content: String) {
        val activity = this
        val dialogBuilder = AlertDialog.Builder(activity)
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL

        // Add a TextView title
        val title = TextView(activity)
        title.text = Preferences().getPrefs(baseContext).messages.card_returned_title
        // Example: if getSdp returns 36 for 18, the side padding is 36 px and the top padding is
        // 18 px.
        val sdpMargin = General().getSdp(activity, 18)
        val sdpMarginSmall = sdpMargin / 2
        title.setPadding(sdpMargin, sdpMarginSmall, sdpMargin, 0)
        title.gravity = Gravity.RIGHT
        title.setTextColor(Color.DKGRAY)
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, General().getSdp(activity, 13).toFloat())
        title.typeface = General().getNormalTypeface(activity)

        val message = TextView(activity)
        message.text = content
        message.setPadding(sdpMargin, sdpMarginSmall, sdpMargin, 0)
        message.gravity = Gravity.RIGHT
        val lineSpacing = General().getSdp(activity, 4).toFloat()
        // applyDimension with COMPLEX_UNIT_PX returns its input unchanged, so the extra spacing is
        // exactly the getSdp(4) pixel value, with a multiplier of 1.
        message.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, lineSpacing, resources.displayMetrics), 1f)
        message.setTextColor(Color.DKGRAY)
        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, General().getSdp(activity, 12).toFloat())
        message.typeface = General().getLightTypeface(activity)

        val titleParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        titleParams.bottomMargin = General().getSdp(activity, 10)

        layout.addView(title, titleParams)
        layout.addView(message)

        dialogBuilder.setView(layout)
        // The only button just dismisses the dialog; nothing else runs on close.
        dialogBuilder.setNeutralButton("متوجه شدم") { dialog, _ ->
            dialog.dismiss()
        }
        dialogBuilder.show()
    }

    /**
     * Asks ServerTokenTime for credentials, then posts username and key with the token header and
     * cookie to fetch the form state. On success it copies every field into the activity, stores
     * the state and city list, builds the pager and crop overlay and reveals the content. A false
     * result changes nothing here, so the loading view stays; network errors go to
     * General().handleConnectionErrors.
     */
    private fun receiveUserData() {

        ServerTokenTime(this, 2)
                .setOnTokenTimeReceivedListener(object : Interfaces.TokenTime {
                    override fun tokenTimeReceived(token: String,
                                                   cookie: String,
                                                   username: String,
                                                   key: String,
                                                   key2: String) {
                        AndroidNetworking
                                .post(Network().mainUrl + "mobile/post/user_data")
                                .addBodyParameter("username", username)
                                .addBodyParameter("key", key)
                                .setPriority(Priority.HIGH)
                                .addHeaders("X-XSRF-TOKEN", token)
                                .addHeaders("cookie", cookie)
                                .build()
                                .getAsJSONObject(object : JSONObjectRequestListener {
                                    override fun onResponse(response: JSONObject?) {
                                        if (response != null) {
                                            if (response.getBoolean("result")) {

                                                // Handle enable disable with card status
                                                cardStatus = response.getString("card_status")
                                                allowEdit = cardStatus == "" || cardStatus == "none" || cardStatus == "returned"

                                                // Handle the first step

                                                step1 =
                                                        if (java.lang.Boolean.parseBoolean(response.getJSONArray("avatar")[0].toString())
                                                                && java.lang.Boolean.parseBoolean(response.getJSONArray("national_card")[0].toString())) true
                                                        else false

                                                avatarEnabled = java.lang.Boolean.parseBoolean(response.getJSONArray("avatar")[1].toString())
                                                nationalCardEnabled = java.lang.Boolean.parseBoolean(response.getJSONArray("national_card")[1].toString())

                                                // The path keys are read only when their presence
                                                // flag is true; if it is false the path stays empty
                                                // and "avatar_path" need not be in the response.
                                                if (java.lang.Boolean.parseBoolean(response.getJSONArray("avatar")[0].toString()))
                                                    avatarPath = response.getString("avatar_path")

                                                if (java.lang.Boolean.parseBoolean(response.getJSONArray("national_card")[0].toString()))
                                                    nationalCardPath = response.getString("national_card_path")

                                                // Index 0 goes through toString, so a JSON null
                                                // arrives as the text "null" and a number arrives as
                                                // its digits.
                                                name = response.getJSONArray("name")[0].toString()
                                                nameEnabled = java.lang.Boolean.parseBoolean(response.getJSONArray("name")[1].toString())

                                                family = response.getJSONArray("family")[0].toString()
                                                familyEnabled = java.lang.Boolean.parseBoolean(response.getJSONArray("family")[1].toString())

                                                gender = response.getJSONArray("gender")[0].toString()
                                                genderEnabled = java.lang.Boolean.parseBoolean(response.getJSONArray("gender")[1].toString())

                                                state = response.getJSONArray("state")[0].toString()
                                                stateEnabled = java.lang.Boolean.parseBoolean(response.getJSONArray("state")[1].toString())

                                                city = response.getJSONArray("city")[0].toString()
                                                cityEnabled = java.lang.Boolean.parseBoolean(response.getJSONArray("city")[1].toString())

                                                national_code = response.getJSONArray("national_code")[0].toString()
                                                national_codeEnabled = java.lang.Boolean.parseBoolean(response.getJSONArray("national_code")[1].toString())

                                                postal_code = response.getJSONArray("postal_code")[0].toString()
                                                postal_codeEnabled = java.lang.Boolean.parseBoolean(response.getJSONArray("postal_code")[1].toString())

                                                address = response.getJSONArray("address")[0].toString()
                                                addressEnabled = java.lang.Boolean.parseBoolean(response.getJSONArray("address")[1].toString())

                                                martial = response.getJSONArray("martial")[0].toString()
                                                martialEnabled = java.lang.Boolean.parseBoolean(response.getJSONArray("martial")[1].toString())

                                                education_level = response.getJSONArray("education_level")[0].toString()
                                                education_levelEnabled = java.lang.Boolean.parseBoolean(response.getJSONArray("education_level")[1].toString())

                                                field_study = response.getJSONArray("field_study")[0].toString()
                                                field_studyEnabled = java.lang.Boolean.parseBoolean(response.getJSONArray("field_study")[1].toString())

                                                job = response.getJSONArray("job")[0].toString()
                                                jobEnabled = java.lang.Boolean.parseBoolean(response.getJSONArray("job")[1].toString())

                                                telphone_code = response.getJSONArray("telphone_code")[0].toString()
                                                telphone_codeEnabled = java.lang.Boolean.parseBoolean(response.getJSONArray("telphone_code")[1].toString())

                                                telphone = response.getJSONArray("telphone")[0].toString()
                                                telphoneEnabled = java.lang.Boolean.parseBoolean(response.getJSONArray("telphone")[1].toString())

                                                website = response.getJSONArray("website")[0].toString()
                                                websiteEnabled = java.lang.Boolean.parseBoolean(response.getJSONArray("website")[1].toString())

                                                instagram = response.getJSONArray("instagram")[0].toString()
                                                instagramEnabled = java.lang.Boolean.parseBoolean(response.getJSONArray("instagram")[1].toString())

                                                other = response.getJSONArray("other")[0].toString()
                                                otherEnabled = java.lang.Boolean.parseBoolean(response.getJSONArray("other")[1].toString())

                                                cooperation = response.getJSONArray("cooperation")[0].toString()
                                                cooperationEnabled = java.lang.Boolean.parseBoolean(response.getJSONArray("cooperation")[1].toString())

                                                // Unlike the other fields, the team value is kept as
                                                // a JSONObject rather than as text.
                                                teams = response.getJSONArray("teams")[0] as JSONObject

                                                teamsEnabled = java.lang.Boolean.parseBoolean(response.getJSONArray("teams")[1].toString())

                                                // Each entry needs a "name" and a "Cities" array
                                                // (capital C) of objects that each have a "name";
                                                // any other shape throws inside the loop below.
                                                val states = response.getJSONArray("states")

                                                aid_amount = Integer.parseInt(response.getJSONArray("aid_amount")[0].toString())
                                                aid_amountEnabled = java.lang.Boolean.parseBoolean(response.getJSONArray("aid_amount")[1].toString())

                                                returned_reasons = response.getString("returned_reasons")

                                                val stateList = ArrayList<States>()

                                                // Example:
                                                // [{"name":"A","Cities":[{"name":"x"},{"name":"y"}]}]
                                                // becomes one States("A", ["x","y"]).
                                                for (i in 0 until states.length()) {
                                                    val currentState = states[i] as JSONObject
                                                    val stateName = currentState.getString("name")
                                                    val citiesJSON = currentState.getJSONArray("Cities")
                                                    val cities = ArrayList<String>()
                                                    for (j in 0 until citiesJSON.length()) {
                                                        val currentCity = citiesJSON[j] as JSONObject
                                                        cities.add(currentCity.getString("name"))
                                                    }
                                                    stateList.add(States(stateName, cities))
                                                }

                                                // Saved before setupFragments runs, so the list is
                                                // already stored when the tabs are built.
                                                Preferences().setStates(this@SponsorCard, stateList)

                                                // Runs only after every field above is assigned;
                                                // setupFragments also creates nextButton and
                                                // prevButton, which nothing may touch before this
                                                // point.
                                                setupFragments()
                                                initCropAvatar()

                                                // Show content and hide loading
                                                findViewById<LinearLayout>(R.id.sponsorCardContent).visibility = View.VISIBLE
                                                findViewById<View>(R.id.sponsorCardLoading).visibility = View.GONE

                                                // Shown after the content becomes visible, so the
                                                // dialog opens over the form.
                                                if (cardStatus == "returned") {
                                                    showMessage(returned_reasons)
                                                }
                                            }
                                        } else {
                                            throw NullPointerException()
                                        }
                                    }

                                    override fun onError(anError: ANError?) {
                                        // On this path the content is never revealed in this
                                        // method, so the loading view remains.
                                        General().handleConnectionErrors(this@SponsorCard, anError)
                                    }
                                })
                    }
                })

    }

    /**
     * Builds the pager, the stepper labels and the navigation buttons. It must run only once,
     * because each call adds another pair of buttons to the container.
     */
    fun setupFragments() {

        // Setup viewPager adapter
        adapter = ViewPagerAdapter()
        findViewById<ViewPagerNoSwipe>(R.id.sponsorCardViewPager).adapter = adapter
        // Page 0 and stepper step 0 start aligned; the click handlers below move both together to
        // keep them that way.
        findViewById<ViewPagerNoSwipe>(R.id.sponsorCardViewPager).currentItem = 0
        // With four pages, a limit of 4 keeps every page attached, so the pager creates all four
        // through getItem and frag1 to frag4 all get assigned; saveDetails depends on frag2, frag3
        // and frag4 existing.
        findViewById<ViewPagerNoSwipe>(R.id.sponsorCardViewPager).offscreenPageLimit = 4
        // The buttons move the pager and the stepper together, while a swipe would change only the
        // pager and skip the page checks.
        findViewById<ViewPagerNoSwipe>(R.id.sponsorCardViewPager).setSwipeEnabled(false)

        // Setup stepIndicator
        findViewById<StepperIndicator>(R.id.sponsorCardStepper).setLabels(arrayOf<CharSequence>(
                "تصاویر",
                "مشخصات" + General().distanceChar + "ضروری",
                "مشخصات" + General().distanceChar + "تکمیلی",
                "تعهدات")
        )
        findViewById<StepperIndicator>(R.id.sponsorCardStepper).setLabelTypeface(General().getLightTypeface(baseContext))

        // Setup buttons

        val activity = this
        nextButton = General().addButton(activity, "مرحله بعد", Enums.ButtonSize.LARGE, Enums.ButtonColor.BLUE, false)
        prevButton = General().addButton(activity, "مرحله قبل", Enums.ButtonSize.LARGE, Enums.ButtonColor.PINK, false)
        // Prev is added before next, which fixes their order in the row.
        findViewById<LinearLayout>(R.id.sponsorCardButtonsContainer).addView(prevButton)
        findViewById<LinearLayout>(R.id.sponsorCardButtonsContainer).addView(nextButton)

        // Page 0 shows only the next button, at full width.
        changeButtons(false, true)

        // Advances only if the current page passes its check: page 0 needs step1 and page 1 needs
        // frag2.checkForm(), while pages 2 and 3 have none. Stepper and pager move together, then
        // the buttons follow the new step: 1 or 2 shows both, and 3 shows only prev, so next can
        // never go past the last page.
        nextButton.setOnClickListener {
            // Example: on page 0 with only the avatar uploaded, step1 is false, so the error toast
            // shows and nothing moves.
            if (findViewById<StepperIndicator>(R.id.sponsorCardStepper).currentStep == 0 && !step1) {
                General().makeToast(baseContext, "لطفا تصاویر مربوطه را ارسال کنید.", Enums.ToastType.ERROR)
            } else if (!(findViewById<StepperIndicator>(R.id.sponsorCardStepper).currentStep == 1 && !frag2.checkForm())) {
                findViewById<StepperIndicator>(R.id.sponsorCardStepper).currentStep++
                findViewById<ViewPagerNoSwipe>(R.id.sponsorCardViewPager).currentItem++

                if (findViewById<StepperIndicator>(R.id.sponsorCardStepper).currentStep == 0)
                    changeButtons(false, true)
                else if (findViewById<StepperIndicator>(R.id.sponsorCardStepper).currentStep in 1..2)
                    changeButtons(true, true)
                else if (findViewById<StepperIndicator>(R.id.sponsorCardStepper).currentStep == 3)
                    changeButtons(true, false)
            }
        }

        // Mirrors the next button without any check. Prev is hidden on page 0, so the step never
        // drops below 0; for example, from page 3 it goes back to 2 and both buttons show again.
        prevButton.setOnClickListener {
            findViewById<StepperIndicator>(R.id.sponsorCardStepper).currentStep--
            findViewById<ViewPagerNoSwipe>(R.id.sponsorCardViewPager).currentItem--

            if (findViewById<StepperIndicator>(R.id.sponsorCardStepper).currentStep == 0)
                changeButtons(false, true)
            else if (findViewById<StepperIndicator>(R.id.sponsorCardStepper).currentStep in 1..2)
                changeButtons(true, true)
            else if (findViewById<StepperIndicator>(R.id.sponsorCardStepper).currentStep == 3)
                changeButtons(true, false)

        }

    }

    /**
     * Validates only when the stepper is on the last page: a pay needs checkForm1 and the consent
     * checkbox, and a save needs checkForm2. From any other page it submits with no checks. It
     * then animates the button, fetches credentials and posts every form value together with the
     * action "pay" or "save".
     */
    fun saveDetails(button: View, pay: Boolean) {

        // Check the form
        if (pay && findViewById<StepperIndicator>(R.id.sponsorCardStepper).currentStep == 3) {
            if (!frag4.checkForm1()) return
            // The consent checkbox is looked up inside frag4's consentView.
            val checkBox = frag4.consentView.findViewById<CustomCheckBox>(R.id.checkboxItemCheckBox)
            if (!checkBox.isChecked) {
                General().makeToast(baseContext, "آیا موارد فوق را می پذیرید؟", Enums.ToastType.WARNING)
                return
            }
        } else if (findViewById<StepperIndicator>(R.id.sponsorCardStepper).currentStep == 3 &&
                !frag4.checkForm2()) {
            return
        }

        // Started only after validation passes, so a rejected form leaves the button idle; each
        // outcome below ends the animation.
        AnimatedButton().startAnim(button)

        ServerTokenTime(this, 1)
                .setOnTokenTimeReceivedListener(object : Interfaces.TokenTime {
                    override fun tokenTimeReceived(token: String,
                                                   cookie: String,
                                                   username: String,
                                                   key: String,
                                                   key2: String) {

                        // Here username and key travel in the JSON body, whereas receiveUserData
                        // sends them as form parameters.
                        val data = JSONObject()
                        data.put("username", username)
                        data.put("key", key)
                        data.put("action", if (pay) "pay" else "save")

                        // Send user details

                        data.put("name", frag2.nameEditText.text.toString())
                        data.put("family", frag2.familyEditText.text.toString())
                        // Choice fields send their view tag, not their text; Kotlin's toString on
                        // a null tag gives the text "null".
                        data.put("gender", frag2.genderTextView.tag.toString())
                        data.put("state", frag2.stateTextView.tag.toString())
                        data.put("city", frag2.cityTextView.tag.toString())
                        data.put("national_code", frag2.nationalCodeEditText.text.toString())
                        data.put("address", frag2.addressEditText.text.toString())
                        data.put("postal_code", frag2.postalCodeEditText.text.toString())
                        data.put("telphone_code", frag3.telephoneCodeEditText.text.toString())
                        data.put("telphone", frag3.telephoneEditText.text.toString())
                        data.put("education_level", frag3.educationLevelTextView.tag.toString())
                        data.put("field_study", frag3.fieldStudyEditText.text.toString())
                        data.put("job", frag3.jobEditText.text.toString())
                        data.put("martial", frag3.maritalTextView.tag.toString())
                        data.put("website", frag3.websiteEditText.text.toString())
                        data.put("instagram", frag3.instagramEditText.text.toString())
                        data.put("other", frag3.otherEditText.text.toString())
                        data.put("cooperation", frag3.cooperationEditText.text.toString())
                        // Strips the "،" grouping marks so the server gets plain digits; for
                        // example "1،500،000" becomes "1500000".
                        data.put("aid_amount", frag4.monthlyAidAmountEditText.text.toString().replace("،", ""))

                        // Each team becomes its own top-level key named by its id; an id equal to
                        // an existing key such as "name" overwrites that value.
                        for (i in 0 until frag3.teams.size)
                            data.put(frag3.teams[i].id, frag3.teams[i].value)


                        AndroidNetworking
                                .post(Network().mainUrl + "mobile/post/submit/card")
                                .addJSONObjectBody(data)
                                .setPriority(Priority.HIGH)
                                .addHeaders("X-XSRF-TOKEN", token)
                                .addHeaders("cookie", cookie)
                                .build()
                                .getAsJSONObject(object : JSONObjectRequestListener {
                                    override fun onResponse(response: JSONObject?) {
                                        if (response != null) {
                                            if (response.getBoolean("result")) {
                                                AnimatedButton().endSuccessAnim(button)
                                                // After a successful pay, a returned card just
                                                // closes the screen; otherwise the browser opens
                                                // mainUrl + "mobile/card/" + id, using the id from
                                                // the response. A save only shows the server's
                                                // message.
                                                if (pay) {
                                                    if (cardStatus == "returned") {
                                                        finish()
                                                    } else {
                                                        val id = response.getString("id")
                                                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Network().mainUrl + "mobile/card/" + id)))
                                                    }
                                                } else {
                                                    General().makeToast(baseContext, response.getString("message"), Enums.ToastType.SUCCESS)
                                                }
                                            } else {
                                                // A false result shows the server's own message with
                                                // an error animation.
                                                AnimatedButton().endErrorAnim(button)
                                                General().makeToast(baseContext, response.getString("message"), Enums.ToastType.ERROR)
                                            }
                                        } else {
                                            throw NullPointerException()
                                        }
                                    }

                                    override fun onError(anError: ANError?) {
                                        // Passes an extra 2 that the load path does not pass, then
                                        // shows a generic error toast and resets the button.
                                        General().handleConnectionErrors(this@SponsorCard, anError, 2)
                                        General().makeToast(baseContext, "خطایی رخ داد!", Enums.ToastType.ERROR, true)
                                        AnimatedButton().endErrorAnim(button)
                                    }
                                })
                    }
                })

    }

    /**
     * Sets one of three layouts: prev only, next only, or both sharing the row. With both flags
     * false it falls through to the layout with both shown.
     */
    private fun changeButtons(prev: Boolean, next: Boolean) {
        if (prev && !next) {
            // MATCH_PARENT is the shared ViewGroup constant, so the FrameLayout name still works
            // on the row's LinearLayout params.
            prevButton.layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
            prevButton.visibility = View.VISIBLE
            nextButton.visibility = View.GONE
            return
        }
        if (!prev && next) {
            nextButton.layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
            nextButton.visibility = View.VISIBLE
            prevButton.visibility = View.GONE
            return
        }
        prevButton.visibility = View.VISIBLE
        nextButton.visibility = View.VISIBLE
        // Zero width so the weights share the row equally
        nextButton.layoutParams.width = 0
        prevButton.layoutParams.width = 0
        (nextButton.layoutParams as LinearLayout.LayoutParams).weight = 1F
        (prevButton.layoutParams as LinearLayout.LayoutParams).weight = 1F
    }

    /**
     * Adds the send button to the crop overlay and prepares the crop view. It clears any earlier
     * display and transform, turns on double-tap and fixes the crop frame at 200 wide to 267 high.
     * It is called once, from receiveUserData.
     */
    fun initCropAvatar() {
        val activity = this
        sendImageButton = General().addButton(activity, "ارسال تصویر", Enums.ButtonSize.MEDIUM, Enums.ButtonColor.RED)
        findViewById<View>(R.id.sponsorCardAvatarCropLayout)
                .findViewById<FrameLayout>(R.id.sponsorCardCropAvatarButtons).addView(sendImageButton)
        findViewById<View>(R.id.sponsorCardAvatarCropLayout)
                .findViewById<ImageCropView>(R.id.sponsorCardCropAvatar).resetDisplay()
        findViewById<View>(R.id.sponsorCardAvatarCropLayout)
                .findViewById<ImageCropView>(R.id.sponsorCardCropAvatar).resetMatrix()
        findViewById<View>(R.id.sponsorCardAvatarCropLayout)
                .findViewById<ImageCropView>(R.id.sponsorCardCropAvatar).setDoubleTapEnabled(true)
        findViewById<View>(R.id.sponsorCardAvatarCropLayout)
                .findViewById<ImageCropView>(R.id.sponsorCardCropAvatar).setAspectRatio(200, 267)
    }

    /**
     * ViewPump only affects views inflated through a wrapped context, so this wrap is needed for
     * its interceptors to apply in this activity.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * While the crop overlay shows, back closes it instead. It resets the send button, cancels
     * every pending AndroidNetworking request (not just an upload), restores the primary dark
     * status bar color and fades the overlay out. This relies on initCropAvatar having set
     * sendImageButton.
     */
    override fun onBackPressed() {
        if (findViewById<View>(R.id.sponsorCardAvatarCropLayout).visibility == View.VISIBLE) {
            AnimatedButton().endErrorAnim(sendImageButton)
            AndroidNetworking.cancelAll()
            General().changeStatusBarColor(this@SponsorCard, resources.getColor(R.color.colorPrimaryDark))
            General().hideWithFade(findViewById<View>(R.id.sponsorCardAvatarCropLayout))
        } else super.onBackPressed()
    }

    /**
     * Checked on every resume; the flag is cleared before finishing, so it acts only once.
     */
    override fun onResume() {
        super.onResume()
        if (Calvinor.sponsorCardPaid) {
            Calvinor.sponsorCardPaid = false
            finish()
        }
    }

}
