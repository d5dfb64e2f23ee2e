/*
 * Runs a three-step checkout on one screen: cart items, delivery details and a final review with
 * payment. On start it fetches the cart, address book, states and a price summary from the server.
 * It then builds a non-swipeable pager of three pages whose position is kept in step with a
 * stepper indicator, moved only by the next and previous buttons. Amounts and delivery fields live
 * on the activity, where the pages and the payment request use them. Payment fetches a server
 * token, posts the delivery fields, opens the order page, and onResume closes the screen once the
 * shared paid flag is set.
 */
package ir.calvinor.apl

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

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
import com.rakshakhegde.stepperindicator.StepperIndicator

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Utils.CustomCheckBox
import ir.calvinor.apl.Utils.ViewPagerNoSwipe

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class Cart : AppCompatActivity() {

    var cartItemChanged = false
    /**
     * Address book array from the cart response, stored as received and null until the response
     * arrives.
     */
    var addressBook: JSONArray? = null
    /**
     * States array from the cart response, null until the response arrives.
     */
    var states: JSONArray? = null
    /**
     * Rebuilt by loadItems from each response; its size decides whether hideLoading shows the
     * empty view or the content.
     */
    lateinit var cartItems: ArrayList<ir.calvinor.apl.Models.Cart>
    /**
     * The three buttons are created in setupFragments, so they must not be touched before the cart
     * response arrives.
     */
    lateinit var nextButton: View
    lateinit var prevButton: View
    lateinit var paymentButton: View
    /**
     * Spacer between the previous and next buttons; changeButtons shows it only on the middle
     * step.
     */
    lateinit var sep: View

    /**
     * Assigned by ViewPagerAdapter.getItem when the pager creates each page; reading one before
     * its page exists throws.
     */
    lateinit var frag1: Cart1
    lateinit var frag2: Cart2
    lateinit var frag3: Cart3
    lateinit var adapter: ViewPagerAdapter

    /**
     * Set by fillAmounts from the summary; delivery is the fee of the selected state or of the
     * last listed one.
     */
    var total = 0
    var delivery = 0
    var packing = 0
    var discount = 0
    // The last summary from the server; its delivery fee is read again once a state is chosen.
    var summary = JSONObject()

    /**
     * Delivery fields posted by the payment request as they stand when it is pressed.
     */
    var nameFamily = ""
    var state = ""
    var city = ""
    var address = ""
    var postalCode = ""
    var telephone = ""
    var telephoneCode = ""
    var mobile = ""
    /**
     * Sent to the server as the text of this Boolean, so either true or false.
     */
    var newAddress: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // No saved page is restored: the pages are built again once the cart has come, so getItem
        // sets frag1, frag2 and frag3 and the pages find the activity's data.
        super.onCreate(null)
        // Font setup and right-to-left layout run before setContentView so the inflated layout
        // picks them up.
        General().initCalligraphy()
        General().forceRTL(window)
        setContentView(R.layout.cart)

        if (Preferences().isReportsEnabled(this)) {
            // The content view is logged only when the user has reports turned on.
            Answers.getInstance().logContentView(ContentViewEvent().putContentName("Cart"))
        }

        General().setupToolbar(this, findViewById(R.id.cartToolbar))
        setSupportActionBar(findViewById(R.id.cartToolbar))
        findViewById<Toolbar>(R.id.cartToolbar).setNavigationOnClickListener { finish() }

        // The stepper starts at step 0, which matches pager page 0 set in setupFragments.
        findViewById<StepperIndicator>(R.id.cartStepper).currentStep = 0;

        cartItems = ArrayList()

        // Everything else, pager and buttons included, is built only after the cart response comes
        // back.
        loadData()
    }

    private fun loadData() {
        // Sends the user and session ids and, on success, stores the address book and states,
        // publishes the cart total and builds the pages. It then fills the items and amounts and
        // swaps the loading view for the content.
        AndroidNetworking.post(Network().mainUrl + "mobile/get/cart")
                .addBodyParameter("users_id", General().getUserId(baseContext))
                .addBodyParameter("session_id", General().getSessionId(baseContext))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        // Each key is read with a throwing getter, so a response missing any of
                        // these keys stops here before the pages are built.
                        addressBook = response!!.getJSONArray("address_book")
                        states = response.getJSONArray("states")
                        var items: JSONArray = response.getJSONArray("items")
                        var total: Int = response.getInt("total")
                        var summary: JSONObject = response.getJSONObject("summary")

                        // The shared cart total comes from the response's own total, which is
                        // separate from the summary's total that fillAmounts stores.
                        Calvinor.cartTotal = total

                        // The pages are set up before the items and amounts are filled, and
                        // hideLoading runs last because it relies on cartItems being filled.
                        setupFragments()
                        loadItems(items)
                        fillAmounts(summary)

                        hideLoading()
                    }

                    override fun onError(anError: ANError?) {
                        General().handleConnectionErrors(this@Cart, anError)
                    }
                })
    }

    /**
     * Also called again from the next button on reaching the review step, with the stored summary,
     * so the delivery fee follows the state chosen in step two.
     */
    fun fillAmounts(summary: JSONObject) {
        this.summary = summary

        // Delivery fee of the selected state, otherwise of the last listed one
        var deliverySum: JSONObject = summary.getJSONObject("delivery")
        var deliveryName = ""
        var deliveryAmount = 0
        // With delivery {"A":10,"B":20}, state "A" stops at A and gives 10, while state "C" runs
        // to the end and gives 20. An empty delivery object leaves the fee at 0.
        for (path in deliverySum.keys()) {
            deliveryName = path
            var deliveryItem: JSONObject = summary.getJSONObject("delivery")
            deliveryAmount = deliveryItem.getInt(path)
            if (deliveryName == state) {
                break
            }
        }
        delivery = deliveryAmount

        packing = summary.getInt("packing")
        discount = summary.getInt("discount")
        total = summary.getInt("total")
    }

    fun loadItems(items: JSONArray) {
        // Cleared first so a repeated call replaces the list instead of appending to it.
        cartItems.clear()

        val size = items.length()
        // Every field is required and read with a throwing getter, so one malformed item aborts
        // the whole load.
        for (i: Int in 0 until size) {

            val obj = items.getJSONObject(i)
            val id = obj.getInt("id")
            val name = obj.getString("name")
            val image = obj.getString("image")
            val color = obj.getString("color")
            val price = obj.getInt("price")
            val totalPrice = obj.getInt("totalPrice")
            val quantity = obj.getInt("quantity")
            val availStocks = obj.getInt("availStocks")
            cartItems.add(ir.calvinor.apl.Models.Cart(id, name, image, color, price, totalPrice, quantity, availStocks))
        }
    }

    private fun setupFragments() {
        adapter = ViewPagerAdapter()
        findViewById<ViewPagerNoSwipe>(R.id.cartViewPager).adapter = adapter
        findViewById<ViewPagerNoSwipe>(R.id.cartViewPager).currentItem = 0
        // With three pages and a limit of 3, the pager keeps every page alive, so frag1, frag2 and
        // frag3 stay the pages that are on screen.
        findViewById<ViewPagerNoSwipe>(R.id.cartViewPager).offscreenPageLimit = 3
        // Swiping is off so only the buttons change the page, which keeps the pager and the
        // stepper on the same step.
        findViewById<ViewPagerNoSwipe>(R.id.cartViewPager).setSwipeEnabled(false)

        // One label for each of the three pages, in page order.
        var labels = arrayOf("سبد خرید", "مشخصات تحویل", "بازبینی")
        findViewById<StepperIndicator>(R.id.cartStepper).setLabels(labels)
        findViewById<StepperIndicator>(R.id.cartStepper).setLabelTypeface(General().getLightTypeface(baseContext))

        nextButton = General().addButton(this, "مرحله بعد", Enums.ButtonSize.LARGE, Enums.ButtonColor.BLUE, true)
        prevButton = General().addButton(this, "مرحله قبل", Enums.ButtonSize.LARGE, Enums.ButtonColor.PINK, true)
        paymentButton = AnimatedButton().addButton(this, "پرداخت", Enums.ButtonColor.RED, Enums.ButtonSize.LARGE, true)

        sep = View(this)
        val spacingWidth = General().getSdp(baseContext, 10)
        sep.layoutParams = LinearLayout.LayoutParams(spacingWidth, ViewGroup.LayoutParams.MATCH_PARENT)

        // The order of adding sets the row order: previous, spacer, next, then payment, which
        // stays hidden until the review step.
        findViewById<LinearLayout>(R.id.cartButtonsContainer).addView(prevButton)
        findViewById<LinearLayout>(R.id.cartButtonsContainer).addView(sep)
        findViewById<LinearLayout>(R.id.cartButtonsContainer).addView(nextButton)
        findViewById<LinearLayout>(R.id.cartButtonsContainer).addView(paymentButton)
        paymentButton.visibility = View.GONE

        // Step 0 shows only the next button.
        changeButtons(false, true)

        nextButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (findViewById<StepperIndicator>(R.id.cartStepper).currentStep == 1) {
                    // Leaving the delivery step needs frag2's form check to pass; otherwise
                    // neither the stepper nor the page moves.
                    if (!frag2.checkForm()) return
                }


                // Stepper and pager are moved by one together, so their positions stay equal.
                findViewById<StepperIndicator>(R.id.cartStepper).currentStep = findViewById<StepperIndicator>(R.id.cartStepper).currentStep + 1
                findViewById<ViewPagerNoSwipe>(R.id.cartViewPager).currentItem = findViewById<ViewPagerNoSwipe>(R.id.cartViewPager).currentItem + 1

                if (findViewById<StepperIndicator>(R.id.cartStepper).currentStep == 2) {
                    // On reaching review, the amounts are worked out again with the state now set,
                    // then the review page fills its form, checks the coupon and writes its texts.
                    fillAmounts(summary)
                    frag3.fillForm()
                    frag3.checkCoupon()
                    frag3.fillTexts()
                }

                // Button layout per step: step 0 shows next only, step 1 shows previous and next,
                // and step 2 shows previous and payment.
                if (findViewById<StepperIndicator>(R.id.cartStepper).currentStep == 0) {
                    changeButtons(false, true)
                } else if (findViewById<StepperIndicator>(R.id.cartStepper).currentStep == 1) {
                    changeButtons(true, true)
                } else if (findViewById<StepperIndicator>(R.id.cartStepper).currentStep == 2) {
                    changeButtons(true, false)
                }
            }
        })

        prevButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Mirrors the next button but without any form check, and the review page is not
                // refilled when going back.
                findViewById<StepperIndicator>(R.id.cartStepper).currentStep = findViewById<StepperIndicator>(R.id.cartStepper).currentStep - 1
                findViewById<ViewPagerNoSwipe>(R.id.cartViewPager).currentItem = findViewById<ViewPagerNoSwipe>(R.id.cartViewPager).currentItem - 1


                if (findViewById<StepperIndicator>(R.id.cartStepper).currentStep == 0) {
                    changeButtons(false, true)
                } else if (findViewById<StepperIndicator>(R.id.cartStepper).currentStep == 1) {
                    changeButtons(true, true)
                } else if (findViewById<StepperIndicator>(R.id.cartStepper).currentStep == 2) {
                    changeButtons(true, false)
                }
            }
        })


        paymentButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The button animates while the token and the submit request are in flight;
                // success or error ends the animation.
                AnimatedButton().startAnim(paymentButton, false)

                // The submit is sent only after a token arrives; the token and cookie go in the
                // XSRF and cookie headers of the request.
                ServerToken(this@Cart, 2)
                        .setOnTokenReceivedListener(object : Interfaces.Token {
                            override fun tokenReceived(token: String, cookie: String) {
                                AndroidNetworking.post(Network().mainUrl + "mobile/post/submit/cart")
                                        .addBodyParameter("users_id", General().getUserId(baseContext))
                                        .addBodyParameter("session_id", General().getSessionId(baseContext))
                                        .addBodyParameter("full_name", nameFamily)
                                        .addBodyParameter("state", state)
                                        .addBodyParameter("city", city)
                                        .addBodyParameter("address", address)
                                        .addBodyParameter("postal_code", postalCode)
                                        .addBodyParameter("telephone", telephone)
                                        .addBodyParameter("telephone_code", telephoneCode)
                                        .addBodyParameter("mobile", mobile)
                                        .addBodyParameter("new_address", newAddress.toString())
                                        .addHeaders("X-XSRF-TOKEN", token)
                                        .addHeaders("cookie", cookie)
                                        .setPriority(Priority.HIGH)
                                        .build()
                                        .getAsJSONObject(object : JSONObjectRequestListener {
                                            override fun onResponse(response: JSONObject?) {
                                                var result = response!!.getBoolean("status") as Boolean

                                                // On success the order page for the returned id
                                                // opens through an external view intent; this screen
                                                // stays open until onResume sees the paid flag.
                                                if (result == true) {
                                                    AnimatedButton().endSuccessAnim(paymentButton, false)

                                                    var id = response!!.getString("id") as String
                                                    val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(Network().mainUrl + "mobile/order/" + id))
                                                    this@Cart.startActivity(intent)
                                                } else {
                                                    AnimatedButton().endErrorAnim(paymentButton, false)
                                                }
                                            }

                                            override fun onError(anError: ANError?) {
                                                // A connection error both goes to the shared error
                                                // handler and shows an error toast, then ends the
                                                // button animation as failed.
                                                General().handleConnectionErrors(this@Cart, anError, 2)
                                                General().makeToast(baseContext, "خطایی رخ داد!", Enums.ToastType.ERROR, true)
                                                AnimatedButton().endErrorAnim(paymentButton, false)
                                            }
                                        })
                            }
                        })
            }
        })
    }

    private fun saveDetails(view: View, submit: Boolean) {
        val currentStep = findViewById<StepperIndicator>(R.id.cartStepper).currentStep
        if (submit && currentStep == 3) {
            val form1Valid = (adapter.getItem(3) as SponsorCardTab4).checkForm1()
            if (!form1Valid) {
                return
            } else {
                val consentCheckBox = (adapter.getItem(3) as SponsorCardTab4).consentView.findViewById<CustomCheckBox>(R.id.checkboxItemCheckBox)
                if (!consentCheckBox.isChecked) {
                    General().makeToast(baseContext, "آیا موارد فوق را می پذیرید؟", Enums.ToastType.WARNING)
                    return
                }
            }
        } else if (currentStep == 3) {
            val form2Valid = (adapter.getItem(3) as SponsorCardTab4).checkForm2()
            if (!form2Valid) {
                return
            }
        }


        AnimatedButton().startAnim(view)

        ServerTokenTime(this, 1)
                .setOnTokenTimeReceivedListener(object : Interfaces.TokenTime {
                    override fun tokenTimeReceived(token: String, cookie: String, username: String, key: String, key2: String) {
                        val params = JSONObject()
                        params.put("username", username)
                        params.put("key", key)
                        params.put("action", if (submit) "pay" else "save")

                        AndroidNetworking.post(Network().mainUrl + "mobile/post/submit/card")
                                .addJSONObjectBody(params)
                                .setPriority(Priority.HIGH)
                                .addHeaders("X-XSRF-TOKEN", token)
                                .addHeaders("cookie", cookie)
                                .build()
                                .getAsJSONObject(object : JSONObjectRequestListener {
                                    override fun onResponse(response: JSONObject?) {
                                        if (response!!.getBoolean("result")) {
                                            AnimatedButton().endSuccessAnim(view)
                                        } else {
                                            AnimatedButton().endErrorAnim(view)
                                            General().makeToast(baseContext, response!!.getString("message"), Enums.ToastType.ERROR)
                                        }
                                    }

                                    override fun onError(anError: ANError?) {
                                        General().handleConnectionErrors(this@Cart, anError, 2)
                                        General().makeToast(baseContext, "خطایی رخ داد!", Enums.ToastType.ERROR, true)

                                        AnimatedButton().endErrorAnim(view)
                                    }
                                })
                    }
                })


    }

    /**
     * Three layouts: previous alone with payment (review step), next alone (first step), or
     * anything else, which shows previous and next side by side. The case where both flags are
     * false also falls to the last branch.
     */
    private fun changeButtons(showPrev: Boolean, showNext: Boolean) {
        if (showPrev && !showNext) {
            prevButton.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            nextButton.visibility = View.GONE
            prevButton.visibility = View.VISIBLE
            paymentButton.visibility = View.VISIBLE

            // Zero widths with weight 1 share the row equally among the visible previous and
            // payment buttons and the spacer.
            nextButton.layoutParams.width = 0
            prevButton.layoutParams.width = 0
            paymentButton.layoutParams.width = 0
            (nextButton.layoutParams as LinearLayout.LayoutParams).weight = 1F
            (prevButton.layoutParams as LinearLayout.LayoutParams).weight = 1F
            (paymentButton.layoutParams as LinearLayout.LayoutParams).weight = 1F
        } else if (!showPrev && showNext) {
            nextButton.visibility = View.VISIBLE
            prevButton.visibility = View.GONE
            paymentButton.visibility = View.GONE

            // Next alone fills the row and the spacer is hidden so nothing pushes it aside.
            nextButton.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            sep.visibility = View.GONE
        } else {
            nextButton.visibility = View.VISIBLE
            prevButton.visibility = View.VISIBLE
            paymentButton.visibility = View.GONE

            // Previous and next split the row equally, with the spacer shown between them.
            nextButton.layoutParams.width = 0
            prevButton.layoutParams.width = 0
            (nextButton.layoutParams as LinearLayout.LayoutParams).weight = 1F
            (prevButton.layoutParams as LinearLayout.LayoutParams).weight = 1F
            sep.visibility = View.VISIBLE
        }
    }

    /**
     * Hides both the empty view and the content while the loading view shows.
     */
    fun showLoading() {
        findViewById<LinearLayout>(R.id.cartEmpty).visibility = View.GONE
        findViewById<LinearLayout>(R.id.cartContent).visibility = View.GONE
        findViewById<View>(R.id.cartLoading).visibility = View.VISIBLE
    }

    fun hideLoading() {
        // An empty cart shows the empty view instead of the content; either way the loading view
        // is hidden.
        if (cartItems.size == 0) {
            findViewById<LinearLayout>(R.id.cartEmpty).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.cartContent).visibility = View.VISIBLE
        }

        findViewById<View>(R.id.cartLoading).visibility = View.GONE
    }

    inner class ViewPagerAdapter : FragmentPagerAdapter(supportFragmentManager) {
        /**
         * Each call makes a new page and stores it in the matching field, so the fields point at
         * the last pages the pager asked for. Position 2 and anything above it gives the review
         * page.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> {
                    frag1 = Cart1()
                    frag1
                }
                1 -> {
                    frag2 = Cart2()
                    frag2
                }
                else -> {
                    frag3 = Cart3()
                    frag3
                }
            }
        }

        override fun getCount(): Int {
            return 3
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context with ViewPump so views inflated here go through its interceptors,
        // which the font setup in onCreate relies on.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onResume() {
        super.onResume()

        // The shared paid flag is cleared together with the cart total before the screen closes,
        // so it acts only once.
        if (Calvinor.cartPaid) {
            Calvinor.cartPaid = false
            Calvinor.cartTotal = 0;
            this@Cart.finish()
        }
    }
}
