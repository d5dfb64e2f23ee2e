/*
 * Shows products in a two-column grid, starting from the list and total held by the Startup
 * activity and fetching further pages from the server as the user nears the end. onCreateView
 * inflates the layout and, only while the fragment is attached, takes that list and total before
 * initProducts sets up the grid, adapter, image preloading and paging. Each fetched page is parsed
 * by loadItems, which appends to productItems, the list handed to the adapter. productCurrentPage
 * counts pages requested and is stepped back when a request fails.
 */
package ir.calvinor.apl

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader
import ir.calvinor.apl.Adapters.ShopAdapter
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network
import ir.calvinor.apl.Models.Product
import ir.calvinor.apl.Utils.GridSpacingItemDecoration
import kotlinx.android.synthetic.main.store.view.*
import org.json.JSONArray
import org.json.JSONObject

class Store: Fragment() {


    /**
     * Grown by loadItems; the adapter's insert notifications use its size as the index.
     */
    internal lateinit var productItems: ArrayList<Product>
    /**
     * Number of the last page requested; it starts at 0, so the first load-more asks for page 1.
     */
    var productCurrentPage: Int = 0
    /**
     * Paging is switched on only while this exceeds the number of items already held.
     */
    var productTotal: Int = 0
    internal lateinit var view: View


    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState) }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        view = inflater.inflate(R.layout.store, container, false)

        // activity!! below throws if the fragment is detached, so setup is skipped then.
        if (isOk()) {

            productItems = (activity!! as Startup).productItems
            productTotal = (activity!! as Startup).productsTotal

            initProducts()
        }

        return view
    }

    // Region Init

    private fun initProducts() {

        // Loading faster

        val glide = Glide.with(this)

        // Init

        view.products.addItemDecoration(GridSpacingItemDecoration(2,
                General().getSdp(activity!!, 3), false))

        view.products.layoutManager = GridLayoutManager(activity!!, 2)
        view.products.setItemViewCacheSize(12)

        // Scrolling is left to storeContainer, which the delayed smoothScrollBy later moves.
        view.products.isNestedScrollingEnabled = false

        // Clicking an item opens ProductView with the item's id and name as extras.
        val productAdapter = ShopAdapter(activity!!, view.storeContainer, productItems, 0, object : ShopAdapter.OnItemClickListener {

            override fun onItemClick(item: Product) {
                val i = Intent(activity!!, ProductView::class.java)
                i.putExtra("productId", item.id)
                i.putExtra("productName", item.name)
                startActivity(i)
            }
        })

        // Preloads images for 4 items ahead of the scroll position; the adapter serves as both
        // preload model and size provider.
        val preloader = RecyclerViewPreloader(glide, productAdapter, productAdapter, 4)
        view.products.addOnScrollListener(preloader)

        // Handling Pagination

        if (productTotal > productItems.size) {

            productAdapter.setOnLoadMoreListener(object : Interfaces.OnLoadMoreListener {

                override fun onLoadMore() {

                    productCurrentPage++

                    view.loadMorePB.visibility = View.VISIBLE

                    // After two successful pages, the next call asks for ".../products/3".
                    AndroidNetworking.get(Network().mainUrl + "mobile/get/products/" + productCurrentPage.toString())
                            .setPriority(Priority.HIGH).build().getAsJSONObject(object : JSONObjectRequestListener {

                                override fun onResponse(response: JSONObject?) {

                                    view.loadMorePB.visibility = View.GONE

                                    // An empty array tells the adapter there is nothing more to
                                    // load.
                                    val products = response!!.getJSONArray("activeProjects")

                                    if (products.length() == 0) {
                                        productAdapter.setLoadCompleted()
                                    }

                                    // Each item is appended and then announced at the last index:
                                    // a list of 20 gets inserts at 20, 21 and so on.
                                    for (i in 0 until products.length()) {
                                        loadItems(products, i)
                                        productAdapter.notifyItemInserted(productItems.size - 1)
                                    }

                                    // Clears the loading state so the next scroll to the end can
                                    // trigger another page.
                                    productAdapter.setLoaded()

                                    // A little delay in making smooth scrolling

                                    Handler().postDelayed({

                                        // The post runs 100 ms later, by which time the fragment
                                        // may be gone.
                                        if (!isOk()) return@postDelayed
                                        view.storeContainer.smoothScrollBy(0, General().getSdp(activity!!, 75))

                                    }, 100)

                                }

                                override fun onError(anError: ANError?) {
                                    if (!isOk()) return
                                    // The spinner goes and the same page is asked for at the next
                                    // scroll to the end.
                                    view.loadMorePB.visibility = View.GONE
                                    productCurrentPage--
                                    productAdapter.setLoaded()
                                    General().handleConnectionErrors(activity!!, anError)
                                }

                            })
                }
            })
        }

        view.products.adapter = productAdapter

    }

    // Region Functions

    fun loadItems(item: JSONArray, index: Int) {

        // Getting JSON object and adding to related array

        val gItem = item.getJSONObject(index)

        // getInt and getString throw on a missing key, which stops the rest of the page.
        val id = gItem.getInt("id")
        val name = gItem.getString("name")
        val image = gItem.getString("image")
        val price = gItem.getInt("price")

        val itemToAdd = Product(id, name, image, price)

        productItems.add(itemToAdd)

    }

    // Region Helpers

    fun isOk (): Boolean { return isAdded && activity != null }
}
