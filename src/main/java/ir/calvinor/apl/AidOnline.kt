/*
 * Collects an online donation amount and, for guests, a mobile number. It checks the amount
 * against the minimum and maximum stored in preferences, then posts the data to the server's
 * submit/aid endpoint. onCreateView builds the input rows based on whether an account exists, and
 * the buttons send account holders to saveAidMember and guests to saveAidUser. Both methods
 * validate, check connectivity, start the button animation, fetch a token and cookie, and send a
 * JSON POST. A successful payment opens the returned id's aid page through ACTION_VIEW. isOk
 * guards every network callback, because it may run after the fragment is detached.
 */
package ir.calvinor.apl

import android.accounts.AccountManager
import android.content.Intent
import android.net.Uri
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
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.wajahatkarim3.easyvalidation.core.view_ktx.validator
import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.Errors
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Utils.CustomCheckBox
import ir.calvinor.apl.Utils.NumberTextWatcherForThousand
import org.json.JSONObject

class AidOnline : Fragment() {

    /**
     * Root of the inflated layout, assigned first in onCreateView. saveAidMember and saveAidUser
     * look up their containers through it, so they must only run after the view exists.
     */
    internal lateinit var view: View
    /**
     * The row and button views below are built on every onCreateView. aidObligation and
     * aidSaveTemp are attached only for logged-in users, but saveAidMember still reads
     * aidObligation's checkbox.
     */
    lateinit var aidMobileView: View
    lateinit var aidPriceView: View
    lateinit var aidObligation: View
    lateinit var aidSaveTemp: View
    lateinit var aidOnlinePay: View
    /**
     * Prefilled amount: it is written into the price field and substituted into the obligation
     * message. It must be set before onCreateView; with the default of 0 the field shows "0".
     */
    var initAmount: Int = 0
    /**
     * Initial checked state of the obligation checkbox, applied once in onCreateView.
     */
    var initObligation: Boolean = false


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        view = inflater.inflate(R.layout.aid_online, container, false)

        // If the fragment is not attached, the bare layout is returned with no rows or listeners
        // added.
        if (!isOk()) return view

        // Decided once here and fixes which rows are shown. The click handlers below check the
        // account again at click time.
        val isLogin = (General().getAccount(activity!!) != null)

        // The 11 passed here matches the exact length that the mobile validator in saveAidUser
        // requires.
        aidMobileView = General().addInputItem(activity!!, "تلفن همراه", R.drawable.ic_mobile, false, Enums.InputGravity.RIGHT, Enums.InputMethod.NUMBER, 11)
        aidPriceView = General().addInputItem(activity!!, "مبلغ", R.drawable.ic_credit_card, false, Enums.InputGravity.RIGHT, Enums.InputMethod.NUMBER, 13)
        // The aid_online message is a template whose "[amount]" placeholder is replaced with the
        // formatted initAmount. The text watcher below keeps it in step with later edits.
        aidObligation = General().addCheckboxSimpleItem(activity!!, Preferences().getPrefs(activity!!).messages.aid_online.replace("[amount]", General().populateAmount(initAmount.toLong())), "obligation", true)
        aidSaveTemp = AnimatedButton().addButton(activity!!, "ذخیره تغییرات", Enums.ButtonColor.BLUE, Enums.ButtonSize.LARGE, true, true, General.viewMargins(0, 0, 15, 0))
        aidOnlinePay = AnimatedButton().addButton(activity!!, "پرداخت آنلاین", Enums.ButtonColor.RED, Enums.ButtonSize.LARGE, true, true, General.viewMargins(0, 0, 10, 0))

        // Numbers for price view
        // With this textWatcher, price view will get separated nums
        val priceInput = aidPriceView.findViewById<EditText>(R.id.inputItemEditText)
        priceInput.addTextChangedListener(NumberTextWatcherForThousand(priceInput))

        // if user is not login show mobile on top
        if (!isLogin) view.findViewById<LinearLayout>(R.id.aidOnlineInputsContainer).addView(aidMobileView)

        // Row order is: mobile (guests only), price, then obligation and save (logged-in only),
        // and the pay button always last.
        view.findViewById<LinearLayout>(R.id.aidOnlineInputsContainer).addView(aidPriceView)

        // if user is logged in add these items
        if (isLogin) {
            view.findViewById<LinearLayout>(R.id.aidOnlineInputsContainer).addView(aidObligation)
            view.findViewById<LinearLayout>(R.id.aidOnlineInputsContainer).addView(aidSaveTemp)
        }

        view.findViewById<LinearLayout>(R.id.aidOnlineInputsContainer).addView(aidOnlinePay)

        // Restore obligation state
        val box = aidObligation.findViewById<CustomCheckBox>(R.id.checkboxItemCheckBox)
        box.isChecked = initObligation

        aidPriceView.findViewById<EditText>(R.id.inputItemEditText).setText(initAmount.toString())

        // Rewrites the obligation message each time the amount changes, so the sentence the user
        // agrees to always shows the current amount.
        aidPriceView.findViewById<EditText>(R.id.inputItemEditText).addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                // Removes the separator before toLong, e.g. "12،500" becomes "12500".
                val input = aidPriceView.findViewById<EditText>(R.id.inputItemEditText).text.toString().replace("،", "")

                if (input.isNotEmpty()) {
                    aidObligation.findViewById<TextView>(R.id.checkboxItemTextView)
                            .text = Preferences().getPrefs(activity!!).messages.aid_online.replace("[amount]", General().populateAmount(input.toLong()))
                } else {
                    // An empty field puts "-" in place of the amount, because toLong cannot parse
                    // an empty string.
                    aidObligation.findViewById<TextView>(R.id.checkboxItemTextView)
                            .text = Preferences().getPrefs(activity!!).messages.aid_online.replace("[amount]", "-")
                }
            }
        })

        // The save button is wired only here because it is attached to the layout only for
        // logged-in users.
        if (isLogin) {
            // The account is checked again at click time, so an account removed since the view was
            // built takes the guest path.
            aidSaveTemp.setOnClickListener {
                // check if member loggedin
                if (General().getAccount(activity!!) != null) {
                    saveAidMember(aidSaveTemp, false)
                } else {
                    saveAidUser(aidSaveTemp)
                }
            }
        }

        // The pay button is shown to everyone, and the same click-time account check picks the
        // member or guest flow.
        aidOnlinePay.setOnClickListener {
            // check if member loggedin
            if (General().getAccount(activity!!) != null) {
                saveAidMember(aidOnlinePay, true)
            } else {
                saveAidUser(aidOnlinePay)
            }
        }

        return view
    }

    /**
     * Handles a logged-in user. With pay true it sends action "pay" and opens the payment page;
     * with pay false it sends "save" and shows the server's message. The amount is validated only
     * when the obligation box is checked or when paying, so saving with the box unchecked skips
     * amount checks.
     */
    private fun saveAidMember(button: View, pay: Boolean) {

        // validate fields when obligation is checked or paying
        val box = aidObligation.findViewById<CustomCheckBox>(R.id.checkboxItemCheckBox)
        if (box.isChecked || pay) {
            val mainLayout = view.findViewById<RelativeLayout>(R.id.aidOnlineRootContainer)
            val mainScroll = view.findViewById<NestedScrollView>(R.id.aidOnlineScrollContainer)
            val errors = Errors(activity!!, mainLayout, mainScroll)
            var focusView: View? = null
            // The validator callbacks append their result here, and a single false stops the
            // submission.
            val isValid = ArrayList<Boolean>()

            // Validators
            val tooSmallDonation = "حداقل مبلغ " + General().populatePrice(activity!!, Preferences().getPrefs(activity!!).donationMin) + " می باشد."
            // The limit messages use populatePrice on the same donationMin and donationMax values
            // that the range checks below use, so the text and the rule agree.
            val tooBigDonation = "حداکثر مبلغ " + General().populatePrice(activity!!, Preferences().getPrefs(activity!!).donationMax) + " می باشد."

            // Runs nonEmpty, then a numeric range check, then length bounds. The length bounds are
            // the lengths of populateAmount(min) and populateAmount(max), so they are measured in
            // the same formatted form the field displays.
            aidPriceView.findViewById<EditText>(R.id.inputItemEditText)
                    .validator()
                    .nonEmpty()
                    .greaterThanOrEqual(Preferences().getPrefs(activity!!).donationMin, tooSmallDonation)
                    .lessThanOrEqual(Preferences().getPrefs(activity!!).donationMax, tooBigDonation)
                    .minLength(General().populateAmount(Preferences().getPrefs(activity!!).donationMin).length)
                    .maxLength(General().populateAmount(Preferences().getPrefs(activity!!).donationMax).length)
                    .addErrorCallback {
                        // When price is not valid
                        errors.showError(aidPriceView, it)

                        isValid.add(false)

                        // Only the first invalid field gets focus.
                        if (focusView == null) {
                            focusView = aidPriceView.findViewById(R.id.inputItemEditText)
                        }
                    }
                    .addSuccessCallback {
                        // When price is valid
                        errors.hideError(aidPriceView)

                        isValid.add(true)
                    }.check()

            // Stops before any network or animation work and moves focus to the failing field.
            if (isValid.contains(false)) {
                focusView?.requestFocus()
                focusView = null
                return
            }
        }

        // Check Network
        if (!General().handleConnectionErrors(activity!!, null, 2)) return

        // The animation starts only after validation and connectivity pass. Both response branches
        // and onError end it, as long as the fragment is still attached.
        AnimatedButton().startAnim(button)
        General().hideKeyboard(activity!!)

        // Fetches the token, cookie, username and key needed for the member request. The request
        // is built only inside this listener.
        val serverTokenTime = ServerTokenTime(activity!!, 2)
        serverTokenTime.setOnTokenTimeReceivedListener(object : Interfaces.TokenTime {

            override fun tokenTimeReceived(token: String, cookie: String, username: String, key: String, key2: String) {
                // Reads the checkbox when the token arrives, so the posted flag and the value
                // stored on the account both reflect the current state.
                val box = aidObligation.findViewById<CustomCheckBox>(R.id.checkboxItemCheckBox)
                val isChecked = box.isChecked

                // POST
                val postData = JSONObject()
                postData.put("username", username)
                postData.put("key", key)
                postData.put("action", if (pay) "pay" else "save")
                // Strips every non-digit, e.g. "12،500" is sent as the string "12500".
                postData.put("amount", aidPriceView.findViewById<EditText>(R.id.inputItemEditText).text.toString().replace("\\D+".toRegex(), ""))
                postData.put("obligation", isChecked)
                // Member and guest flows post to the same endpoint. The "action" field tells them
                // apart, and username and key identify the member.
                AndroidNetworking.post(Network().mainUrl + "mobile/post/submit/aid")
                        .addJSONObjectBody(postData)
                        .setPriority(Priority.HIGH)
                        .addHeaders("X-XSRF-TOKEN", token)
                        .addHeaders("cookie", cookie)
                        .build()
                        .getAsJSONObject(object : JSONObjectRequestListener {

                            override fun onResponse(response: JSONObject?) {
                                // The request can finish after the user leaves the screen, so
                                // nothing touches the activity once it is detached.
                                if (!isOk()) return

                                if (response!!.getBoolean("result")) {
                                    AnimatedButton().endSuccessAnim(button)
                                    val manager = AccountManager.get(activity)
                                    // Stores the obligation flag on the account as the user-data
                                    // string "true" or "false" under aid_obligation. This happens
                                    // after both save and pay succeed.
                                    manager.setUserData(General().getAccount(activity!!)!!, "aid_obligation", isChecked.toString())

                                    if (pay) {
                                        val id = response.getString("id")
                                        // Opens mainUrl + "mobile/aid/" + the returned id in
                                        // whatever app handles ACTION_VIEW for that URL.
                                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Network().mainUrl + "mobile/aid/" + id))
                                        startActivity(intent)
                                    } else {
                                        val message = response.getString("message")
                                        General().makeToast(activity!!, message, Enums.ToastType.SUCCESS)
                                    }
                                } else {
                                    AnimatedButton().endErrorAnim(button)
                                    if (response.has("errors")) {
                                        // Only the first entry of the server's errors array is
                                        // shown.
                                        General().makeToast(activity!!, response.getJSONArray("errors")[0].toString(), Enums.ToastType.ERROR, true)
                                    } else {
                                        General().makeToast(activity!!, "خطایی رخ داد!", Enums.ToastType.ERROR, true)
                                    }
                                }
                            }

                            override fun onError(anError: ANError?) {
                                if (!isOk()) return
                                // Passes the error to the shared connection handler first, then
                                // shows a generic error toast and ends the animation.
                                General().handleConnectionErrors(activity!!, anError, 2)
                                General().makeToast(activity!!, "خطایی رخ داد!", Enums.ToastType.ERROR, true)
                                AnimatedButton().endErrorAnim(button)
                            }
                        })
            }
        })
    }

    /**
     * Handles a guest. Unlike the member flow, it always validates both the mobile number and the
     * amount, always sends action "pay", and uses ServerToken, which supplies only a token and
     * cookie.
     */
    private fun saveAidUser(button: View) {
        val mainLayout = view.findViewById<RelativeLayout>(R.id.aidOnlineRootContainer)
        val mainScroll = view.findViewById<NestedScrollView>(R.id.aidOnlineScrollContainer)
        val errors = Errors(activity!!, mainLayout, mainScroll)
        var focusView: View? = null
        val isValid = ArrayList<Boolean>()

        // Mobile validator
        aidMobileView.findViewById<EditText>(R.id.inputItemEditText).validator()
                .nonEmpty()
                .minLength(11)
                .maxLength(11)
                .addErrorCallback {
                    // When mobile is not valid
                    errors.showError(aidMobileView, it)

                    isValid.add(false)

                    if (focusView == null) {
                        focusView = aidMobileView.findViewById(R.id.inputItemEditText)
                    }
                }
                .addSuccessCallback {
                    // When mobile is valid
                    errors.hideError(aidMobileView)

                    isValid.add(true)
                }
                .check()


        // Price validator
        val tooSmallDonation = "حداقل مبلغ " + General().populatePrice(activity!!, Preferences().getPrefs(activity!!).donationMin) + " می باشد."
        // Same limit messages and price rules as in saveAidMember, so both flows accept the same
        // amounts.
        val tooBigDonation = "حداکثر مبلغ " + General().populatePrice(activity!!, Preferences().getPrefs(activity!!).donationMax) + " می باشد."

        aidPriceView.findViewById<EditText>(R.id.inputItemEditText)
                .validator()
                .nonEmpty()
                .greaterThanOrEqual(Preferences().getPrefs(activity!!).donationMin, tooSmallDonation)
                .lessThanOrEqual(Preferences().getPrefs(activity!!).donationMax, tooBigDonation)
                .minLength(General().populateAmount(Preferences().getPrefs(activity!!).donationMin).length)
                .maxLength(General().populateAmount(Preferences().getPrefs(activity!!).donationMax).length)
                .addErrorCallback {
                    // When price is not valid
                    errors.showError(aidPriceView, it)

                    isValid.add(false)

                    if (focusView == null) {
                        focusView = aidPriceView.findViewById(R.id.inputItemEditText)
                    }
                }
                .addSuccessCallback {
                    // When price is valid
                    errors.hideError(aidPriceView)

                    isValid.add(true)
                }.check()




        // Both validators run before this check, so errors on both fields appear together. Focus
        // goes to the mobile field when both fail, because it sets focusView first.
        if (isValid.contains(false)) {
            focusView?.requestFocus()
            focusView = null
            return
        }

        // Check Network
        if (!General().handleConnectionErrors(activity!!, null, 2)) return

        AnimatedButton().startAnim(button)
        General().hideKeyboard(activity!!)

        val serverToken = ServerToken(activity!!, 2)
        serverToken.setOnTokenReceivedListener(object : Interfaces.Token {

            override fun tokenReceived(token: String, cookie: String) {
                // The mobile number is sent exactly as typed; only the amount has its non-digits
                // stripped.
                val mobile = aidMobileView.findViewById<EditText>(R.id.inputItemEditText).text.toString()
                val amount = aidPriceView.findViewById<EditText>(R.id.inputItemEditText).text.toString().replace("\\D+".toRegex(), "")

                // POST
                val postData = JSONObject()
                // A guest can only pay, so there is no save branch and no account data is written
                // on success.
                postData.put("action", "pay")
                postData.put("mobile", mobile)
                postData.put("amount", amount)
                AndroidNetworking.post(Network().mainUrl + "mobile/post/submit/aid")
                        .addJSONObjectBody(postData)
                        .setPriority(Priority.HIGH)
                        .addHeaders("X-XSRF-TOKEN", token)
                        .addHeaders("cookie", cookie)
                        .build()
                        .getAsJSONObject(object : JSONObjectRequestListener {

                            override fun onResponse(response: JSONObject?) {
                                if (!isOk()) return

                                if (response!!.getBoolean("result")) {
                                    AnimatedButton().endSuccessAnim(button)

                                    // The returned id builds the same aid page URL that the member
                                    // pay flow opens.
                                    val id = response.getString("id")
                                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Network().mainUrl + "mobile/aid/" + id))
                                    startActivity(intent)
                                } else {
                                    AnimatedButton().endErrorAnim(button)

                                    if (response.has("errors")) {
                                        General().makeToast(activity!!, response.getJSONArray("errors")[0].toString(), Enums.ToastType.ERROR, true)
                                    } else {
                                        General().makeToast(activity!!, "خطایی رخ داد!", Enums.ToastType.ERROR, true)
                                    }
                                }
                            }

                            // Same failure handling as the member flow: a shared connection
                            // handler, a generic toast, and the error animation.
                            override fun onError(anError: ANError?) {
                                if (!isOk()) return
                                General().handleConnectionErrors(activity!!, anError, 2)
                                General().makeToast(activity!!, "خطایی رخ داد!", Enums.ToastType.ERROR, true)
                                AnimatedButton().endErrorAnim(button)
                            }
                        })
            }
        })
    }

    /**
     * True only while the fragment is attached and has an activity. The callbacks check this
     * before using activity!! so that a late response does not throw.
     */
    fun isOk(): Boolean {
        return isAdded && activity != null
    }
}
