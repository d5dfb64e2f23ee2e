/*
 * Shows the user's orders in a paged list. onCreate sets up the toolbar and, if the connection
 * check passes, creates orderItems and calls loadOrders. loadOrders gets a token, cookie, username
 * and key from ServerTokenTime and posts them to the orders endpoint. Each JSON order is turned
 * into a model by loadOrderItems and appended to the shared orderItems list, which the adapter
 * built in loadList reads. When the server reports more orders than are held, scrolling to the end
 * fetches the next page with the same request plus currentPage, and ordersCurrentPage is kept in
 * step with success or failure.
 */
package ir.calvinor.apl

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import ir.calvinor.apl.Adapters.OrdersAdapter
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Utils.GridSpacingItemDecoration

import java.io.Serializable
import java.util.ArrayList

import kotlinx.android.synthetic.main.orders.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Orders : AppCompatActivity() {
    /**
     * Page number of the last page asked for. 0 is the first page, which is fetched without a
     * currentPage parameter, and each load-more raises it by one before its request.
     */
    var ordersCurrentPage: Int = 0

    /**
     * Every parsed order, in arrival order. loadOrderItems appends to it and the adapter is given
     * this same list, so orders added later show once the adapter is notified.
     */
    internal lateinit var orderItems: ArrayList<ir.calvinor.apl.Models.Orders>
    /**
     * Total order count from ordersTotal in the first response. loadList compares it to
     * orderItems.size to decide whether paging is needed.
     */
    var totalOrders: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        General().initCalligraphy()
        General().forceRTL(window)
        setContentView(R.layout.orders)

        if (Preferences().isReportsEnabled(this))
            Answers.getInstance().logContentView(ContentViewEvent().putContentName("Orders"))

        General().setupToolbar(this, ordersToolbar)
        setSupportActionBar(ordersToolbar)
        ordersToolbar.setNavigationOnClickListener { finish() }
        supportActionBar!!.title = "سفارش ها"


        // On a failed connection check the activity stops here, with orderItems left uninitialised
        // and no request sent.
        if (!General().handleConnectionErrors(this))
            return

        // Must exist before loadOrders, whose response handler appends to it.
        orderItems = ArrayList()

        loadOrders()
    }

    private fun loadOrders() {
        // The request is built only inside the callback, once ServerTokenTime has delivered the
        // XSRF token, cookie and credentials; key2 is not sent.
        ServerTokenTime(this).setOnTokenTimeReceivedListener(object : Interfaces.TokenTime {
            override fun tokenTimeReceived(token: String, cookie: String, username: String, key: String, key2: String) {
                AndroidNetworking.post(Network().mainUrl + "mobile/post/user/orders")
                        .addBodyParameter("username", username)
                        .addBodyParameter("key", key)
                        .setPriority(Priority.HIGH)
                        .addHeaders("X-XSRF-TOKEN", token)
                        .addHeaders("cookie", cookie)
                        .build()
                        .getAsJSONObject(object : JSONObjectRequestListener {
                            override fun onResponse(response: JSONObject?) {

                                hideLoading()
                                val orderItemsJsonArray = response!!.getJSONArray("orders")
                                // totalOrders is set before loadList runs, since loadList reads it
                                // to decide on paging.
                                totalOrders = response.getInt("ordersTotal")

                                for (i in 0 until orderItemsJsonArray.length())
                                    loadOrderItems(orderItemsJsonArray, i)

                                // Example: ordersTotal 25 with 10 orders in this page shows the
                                // list and enables load-more. ordersTotal 0 shows the noItems view
                                // instead, and the list is never set up.
                                if (response.getInt("ordersTotal") > 0) {
                                    loadList()
                                    General().showWithFade(ordersContent)
                                } else {
                                    noItems.visibility = View.VISIBLE
                                }


                            }

                            override fun onError(anError: ANError?) {
                                // Failures of the first request go with their error to the shared
                                // handler; no list is built.
                                General().handleConnectionErrors(this@Orders, anError)
                            }
                        })
            }
        })
    }


    /**
     * Configures ordersList as a one-column grid with spacing and attaches an OrdersAdapter over
     * orderItems. It is called once, after the first page is parsed.
     */
    fun loadList() {

        ordersList.addItemDecoration(GridSpacingItemDecoration(1, General().getSdp(baseContext, 3), false))
        ordersList.layoutManager = GridLayoutManager(baseContext, 1)
        ordersList.setItemViewCacheSize(12)
        // Nested scrolling is off, and the adapter is handed ordersContent, the container that
        // later gets smoothScrollBy.
        ordersList.isNestedScrollingEnabled = false

        val adapter = OrdersAdapter(this, ordersContent, orderItems, 0, object : OrdersAdapter.OnDetailsButtonListener {
            override fun onButtonClick(item: ir.calvinor.apl.Models.Orders) {

                // Opens OrderView with the tapped order's product list and delivery details as
                // Serializable extras under "products" and "delivery".
                val intent = Intent(this@Orders, OrderView::class.java)
                intent.putExtra("products", item.products as Serializable)
                intent.putExtra("delivery", item.delivery as Serializable)
                startActivity(intent)
            }
        })
        // Fetch the next page of orders when the list reaches its end
        if (totalOrders > orderItems.size)
            // Example: totalOrders 25 with 10 held orders attaches the listener, while totalOrders
            // 8 with 8 held leaves the list without paging.
            adapter.setOnLoadMoreListener(object : Interfaces.OnLoadMoreListener {
                override fun onLoadMore() {
                    // Raised before the request so the body carries the next page, for example 1
                    // after the first page.
                    ordersCurrentPage++
                    loadMorePB.visibility = View.VISIBLE

                    ServerTokenTime(this@Orders).setOnTokenTimeReceivedListener(object : Interfaces.TokenTime {
                        override fun tokenTimeReceived(token: String, cookie: String, username: String, key: String, key2: String) {
                            AndroidNetworking.post(Network().mainUrl + "mobile/post/user/orders")
                                    .addBodyParameter("username", username)
                                    .addBodyParameter("key", key)
                                    .addBodyParameter("currentPage", ordersCurrentPage.toString())
                                    .setPriority(Priority.HIGH)
                                    .addHeaders("X-XSRF-TOKEN", token)
                                    .addHeaders("cookie", cookie)
                                    .build()
                                    .getAsJSONObject(object : JSONObjectRequestListener {
                                        override fun onResponse(response: JSONObject?) {

                                            loadMorePB.visibility = View.GONE
                                            val orderItemsJsonArray = response!!.getJSONArray("orders")

                                            // An empty page tells the adapter that no more pages
                                            // exist.
                                            if (orderItemsJsonArray.length() == 0) {
                                                adapter.setLoadCompleted()
                                            }

                                            for (i in 0 until orderItemsJsonArray.length()) {
                                                loadOrderItems(orderItemsJsonArray, i)
                                                // Each order is notified at the index it was just
                                                // appended to, so the new rows appear without a full
                                                // list refresh.
                                                adapter.notifyItemInserted(orderItems.size - 1)
                                            }

                                            // Clears the adapter's loading state so the next
                                            // scroll to the end can trigger another page.
                                            adapter.setLoaded()

                                            // After 200 ms the container scrolls down by 75 sdp to
                                            // bring the newly added rows into view.
                                            Handler().postDelayed({ ordersContent.smoothScrollBy(0, General().getSdp(baseContext, 75)) }, 200)

                                        }

                                        override fun onError(anError: ANError?) {
                                            // The spinner goes and the same page is asked for at the next scroll to the end.
                                            loadMorePB.visibility = View.GONE
                                            ordersCurrentPage--
                                            adapter.setLoaded()
                                            General().handleConnectionErrors(this@Orders, anError)
                                        }
                                    })
                        }
                    })


                }
            })

        ordersList.adapter = adapter
    }

    /**
     * Parses the order at index into an Orders model, with its items.products array and
     * items.delivery object, and appends it to orderItems. Any missing key or wrong type throws
     * JSONException out of the response handler.
     */
    @Throws(JSONException::class)
    fun loadOrderItems(item: JSONArray, index: Int) {

        val obj = item.getJSONObject(index)
        val orderId = obj.getLong("orderId")
        val transactionId = obj.getString("transactionId")
        val price = obj.getString("price")
        val status = obj.getInt("status")
        val statusString = obj.getString("statusString")
        val dateString = obj.getString("dateString")
        val date = obj.getString("date")

        val itemsObject = obj.getJSONObject("items")

        val products = ArrayList<ir.calvinor.apl.Models.Orders.Products>()
        val productsArray = itemsObject.getJSONArray("products")
        for (i in 0 until productsArray.length()) {
            val prod = itemsObject.getJSONArray("products")[i] as JSONObject
            val name = prod.getString("name")
            // Product price is read as an int, while the order's own price is kept as a string.
            val productPrice = prod.getInt("price")
            val quantity = prod.getInt("quantity")
            val color = prod.getString("color")
            products.add(ir.calvinor.apl.Models.Orders.Products(name, productPrice, quantity, color))
        }
        val deliveryObject = itemsObject.getJSONObject("delivery")
        val full_name = deliveryObject.getString("full_name")
        val state = deliveryObject.getString("state")
        val city = deliveryObject.getString("city")
        val address = deliveryObject.getString("address")
        val postal_code = deliveryObject.getString("postal_code")
        val telephone_code = deliveryObject.getString("telephone_code")
        val telephone = deliveryObject.getString("telephone")
        val mobile = deliveryObject.getString("mobile")

        val delivery = ir.calvinor.apl.Models.Orders.Delivery(full_name, state, city, address, postal_code, telephone_code, telephone, mobile)
        val orderItem = ir.calvinor.apl.Models.Orders(orderId, transactionId, price, status, statusString, dateString, date, products, delivery)
        orderItems.add(orderItem)
    }


    fun showLoading() {
        loadingView.visibility = View.VISIBLE
    }

    fun hideLoading() {
        loadingView.visibility = View.GONE
    }

    /**
     * Wraps the base context with ViewPump so view inflation in this activity goes through its
     * interceptors.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }
}
