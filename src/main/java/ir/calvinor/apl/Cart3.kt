/*
 * Shows the delivery details and the price summary kept by the host Cart activity, and lets the
 * user apply a discount coupon. onCreateView casts the host to Cart and calls init, which fills
 * the summary and builds the coupon field and button. The amounts live on the Cart activity: the
 * coupon requests pass the returned summary to fillAmounts, then fillTexts reads the updated
 * fields back. checkCoupon and fillForm are public and read the same activity fields, so they must
 * run only after onCreateView has set the lateinit properties.
 */
package ir.calvinor.apl

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener

import ir.calvinor.apl.Adapters.CartAdapter
import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network

import org.json.JSONObject

/**
 * Every callback that touches view or activity should pass isOk first, since network replies can
 * arrive after the fragment is detached.
 */
class Cart3 : Fragment() {
    internal lateinit var view: View
    lateinit var baseActivity: Cart
    lateinit var adapter: CartAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        view = inflater.inflate(R.layout.cart_3, container, false)
        // Throws ClassCastException if the fragment is hosted by any activity other than Cart;
        // view is assigned before init because init reads it.
        baseActivity = activity!! as Cart
        init()
        return view
    }

    /**
     * Copies the delivery fields from the activity into the labels as they stand, with no
     * formatting beyond the separators.
     */
    fun fillForm() {
        if (isOk()) {
            val nameFamily = view.findViewById<TextView>(R.id.cart3NameFamily)
            nameFamily.text = baseActivity.nameFamily

            val stateCity = view.findViewById<TextView>(R.id.cart3StateCity)
            stateCity.text = baseActivity.state + " - " + baseActivity.city

            val address = view.findViewById<TextView>(R.id.cart3Address)
            address.text = baseActivity.address

            val postalCode = view.findViewById<TextView>(R.id.cart3PostalCode)
            postalCode.text = baseActivity.postalCode

            val mobileTelephone = view.findViewById<TextView>(R.id.cart3MobileTelephone)
            // The telephone code and number are joined with no separator, so code "021" and number
            // "5555" show as "0215555" after the mobile and " - ".
            mobileTelephone.text = baseActivity.mobile + " - " + baseActivity.telephoneCode + baseActivity.telephone
        }
    }

    /**
     * Renders each amount from the activity through populatePrice; call again whenever fillAmounts
     * has changed those fields.
     */
    fun fillTexts() {
        if (isOk()) {
            val summaryDelivery = view.findViewById<TextView>(R.id.cart3SummaryDelivery)
            summaryDelivery.text = General().populatePrice(activity!!, baseActivity.delivery)

            val summaryPacking = view.findViewById<TextView>(R.id.cart3SummaryPacking)
            summaryPacking.text = General().populatePrice(activity!!, baseActivity.packing)

            val summaryDiscount = view.findViewById<TextView>(R.id.cart3SummaryDiscount)
            summaryDiscount.text = General().populatePrice(activity!!, baseActivity.discount)

            val summaryTotal = view.findViewById<TextView>(R.id.cart3SummaryTotal)
            // The total label adds delivery to total, so total 100000 and delivery 15000 show as
            // 115000; packing and discount are shown separately and are not added here.
            summaryTotal.text = General().populatePrice(activity!!, baseActivity.total + baseActivity.delivery)
        }
    }

    fun checkCoupon() {
        if (isOk()) {
            // The flag is cleared before the request is sent, so later calls skip the server and
            // go straight to fillTexts.
            if (baseActivity.cartItemChanged) {
                baseActivity.cartItemChanged = false

                val loading = view.findViewById<View>(R.id.cart3Loading)
                val loadingBar = loading.findViewById<ProgressBar>(R.id.loading)
                // SRC_IN tints the spinner drawable solid white while keeping its shape.
                loadingBar.indeterminateDrawable.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_IN)

                // A coupon is rechecked only when a discount is already applied; with zero
                // discount no request is made.
                if (baseActivity.discount != 0) {
                    view.findViewById<View>(R.id.cart3Loading).visibility = View.VISIBLE

                    val network = Network()

                    AndroidNetworking
                            .post(network.mainUrl + "mobile/post/cart/coupon/check")
                            .addBodyParameter("users_id", General().getUserId(activity!!))
                            .addBodyParameter("session_id", General().getSessionId(activity!!))
                            .addBodyParameter("state", baseActivity.state)
                            .setPriority(Priority.HIGH)
                            .build()
                            .getAsJSONObject(object : JSONObjectRequestListener {
                                override fun onResponse(response: JSONObject?) {
                                    val summary = response!!.getJSONObject("summary")

                                    view.findViewById<View>(R.id.cart3Loading).visibility = View.GONE
                                    // The server summary replaces the activity's amounts before
                                    // the labels are redrawn from them.
                                    baseActivity.fillAmounts(summary)

                                    fillTexts()
                                }

                                // The spinner is hidden again so a failed check does not leave it
                                // showing.
                                override fun onError(anError: ANError?) {
                                    if (!isOk()) return
                                    view.findViewById<View>(R.id.cart3Loading).visibility = View.GONE
                                    General().handleConnectionErrors(activity!!, anError, 2)
                                }
                            })

                }
            } else {
                fillTexts()
            }
        }
    }

    /**
     * Builds the coupon row at runtime and wires the apply request; runs once per view creation
     * from onCreateView.
     */
    private fun init() {
        if (isOk()) {
            fillTexts()

            val couponText = General()
                    .addInputItem(activity!!, "کد تخفیف", 0,
                            false, Enums.InputGravity.CENTER, Enums.InputMethod.TEXT, 20)

            val discountButton = AnimatedButton()
                    .addButton(activity!!, "اعمال", Enums.ButtonColor.BLUE,
                            Enums.ButtonSize.MEDIUM, true, true, General.viewMargins(0, 0, 0, 0))

            val adp = couponText.findViewById<EditText>(R.id.inputItemEditText)
            // AllCaps upper-cases typed letters; assigning this one-element array replaces any
            // filters the field already had.
            val filterArray = arrayOfNulls<InputFilter>(1)
            filterArray[0] = InputFilter.AllCaps()
            adp.filters = filterArray

            // Removing compat padding and elevation and setting a small radius lets the card sit
            // flat beside the button.
            couponText.findViewById<CardView>(R.id.inputItemCardView)
                    .useCompatPadding = false
            couponText.findViewById<CardView>(R.id.inputItemCardView)
                    .cardElevation = 0f
            couponText.findViewById<CardView>(R.id.inputItemCardView)
                    .radius = General().getSdp(activity!!, 3).toFloat()

            // Width 0 with weight 1 makes the field take its width from the LinearLayout weight
            // share left after the button's fixed width.
            couponText.layoutParams = LinearLayout.LayoutParams(0, General().getSdp(activity!!, 30), 1f)
            // The edit text fills its card in both directions.
            couponText.findViewById<EditText>(R.id.inputItemEditText).layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)

            discountButton.layoutParams.width = General().getSdp(activity!!, 60)

            view.findViewById<LinearLayout>(R.id.cart3DiscountContainer).addView(couponText)
            view.findViewById<LinearLayout>(R.id.cart3DiscountContainer).addView(discountButton)

            // Each click starts the button animation and sends the current field text as the
            // coupon code; every outcome below ends the animation.
            discountButton.setOnClickListener(View.OnClickListener {
                AnimatedButton().startAnim(discountButton, false)

                val network = Network()

                AndroidNetworking
                        .post(network.mainUrl + "mobile/post/cart/coupon/apply")
                        .addBodyParameter("users_id", General().getUserId(activity!!))
                        .addBodyParameter("session_id", General().getSessionId(activity!!))
                        .addBodyParameter("coupon_code", (couponText.findViewById<EditText>(R.id.inputItemEditText).text.toString()))
                        .addBodyParameter("state", baseActivity.state)
                        .setPriority(Priority.HIGH)
                        .build()
                        .getAsJSONObject(object : JSONObjectRequestListener {
                            override fun onResponse(response: JSONObject?) {
                                if (!isOk()) return
                                // The "result" flag picks the branch: true carries a "summary"
                                // object, false carries a "message" to show.
                                if (response!!.getBoolean("result")) {
                                    val summary = response.getJSONObject("summary")

                                    AnimatedButton().endSuccessAnim(discountButton, false)
                                    baseActivity.fillAmounts(summary)

                                    fillTexts()
                                } else {
                                    AnimatedButton().endErrorAnim(discountButton, false)
                                    General().makeToast(activity!!, response.getString("message"), Enums.ToastType.ERROR, true)
                                }
                            }

                            // A transport failure is reported twice, once through
                            // handleConnectionErrors and once by a generic toast, before the
                            // button returns to its error state.
                            override fun onError(anError: ANError?) {
                                if (!isOk()) return
                                General().handleConnectionErrors(activity!!, anError, 2)

                                General().makeToast(activity!!, "خطایی رخ داد!", Enums.ToastType.ERROR, true)
                                AnimatedButton().endErrorAnim(discountButton, false)
                            }
                        })

            })
        }
    }

    /**
     * True only while the fragment is attached and has a host activity, which the activity!! calls
     * below need.
     */
    fun isOk(): Boolean {
        return isAdded && activity != null
    }
}
