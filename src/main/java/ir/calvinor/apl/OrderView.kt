/*
 * Shows an order's product list, taken from the intent extras "products" and "delivery", as a
 * one-column grid. onCreate prepares fonts, RTL and the toolbar, then reads both extras. Only
 * after that does it call loadList, which configures the RecyclerView and attaches an
 * OrderViewAdapter over products. Reports are logged as "Order View" only when enabled in
 * preferences.
 */
package ir.calvinor.apl

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import ir.calvinor.apl.Adapters.OrderViewAdapter
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Models.Orders
import ir.calvinor.apl.Utils.GridSpacingItemDecoration
import kotlinx.android.synthetic.main.order_view.*

class OrderView: AppCompatActivity() {
    // Set in onCreate from the intent, so reading it before that throws.
    lateinit var products: ArrayList<Orders.Products>
    lateinit var delivery: Orders.Delivery

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        General().initCalligraphy()
        General().forceRTL(window)
        setContentView(R.layout.order_view)

        //Log content view event
        if (Preferences().isReportsEnabled(this)) {
            Answers.getInstance().logContentView(ContentViewEvent().putContentName("Order View"))
        }

        General().setupToolbar(this, orderViewToolbar)
        setSupportActionBar(orderViewToolbar)
        orderViewToolbar.setNavigationOnClickListener {finish()}
        supportActionBar!!.title = "جزئیات سفارش"

        // The caller must supply both extras with these types, or the casts here throw.
        products = intent.getSerializableExtra("products") as ArrayList<Orders.Products>
        delivery = intent.getSerializableExtra("delivery") as Orders.Delivery

        // Runs after products is assigned, since the adapter is built from it.
        loadList()
    }

    private fun loadList() {
        // Adds item spacing for a single-column grid, sized by General().getSdp with 3.
        orderViewList.addItemDecoration(GridSpacingItemDecoration(1, General().getSdp(baseContext, 3), false))
        // The span count of 1 matches the decoration's column count.
        orderViewList.layoutManager = GridLayoutManager(baseContext, 1)
        // Keeps up to 12 off-screen item views ready for reuse instead of rebinding them.
        orderViewList.setItemViewCacheSize(12)
        // Nested scrolling is off, so the list does not take part in nested scrolling with its
        // parents.
        orderViewList.isNestedScrollingEnabled = false
        orderViewList.adapter = OrderViewAdapter(this, products)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }
}
