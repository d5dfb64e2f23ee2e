/*
 * Shows the cart list held by the host Cart activity and turns quantity edits and deletions into
 * POST requests to the server. onCreateView inflates the layout, stores the host activity and
 * calls loadList, which sets up the RecyclerView and binds a CartAdapter to
 * baseActivity.cartItems. Each reply is passed to the host, which reloads its items and amounts,
 * and then the list is redrawn. A failed request hides the loading indicator and shows an error
 * toast. The host must be a Cart activity, since the cast in onCreateView throws otherwise.
 */
package ir.calvinor.apl

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.github.library.EasyItemDecoration

import ir.calvinor.apl.Adapters.CartAdapter
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network

import org.json.JSONObject

class Cart1 : Fragment() {

    /**
     * Created in loadList, so it stays uninitialised if loadList returns early because the
     * fragment is detached.
     */
    lateinit var adapter: CartAdapter
    /**
     * Set in onCreateView before loadList runs, and used by every callback to show or hide loading
     * and to pass reply data to the host.
     */
    lateinit var baseActivity: Cart
    /**
     * The request callbacks look up the RecyclerView through this view after the reply arrives.
     */
    internal lateinit var view: View


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        view = inflater.inflate(R.layout.cart_1, container, false)
        // The cast throws ClassCastException if any activity other than Cart hosts this fragment.
        baseActivity = activity!! as Cart

        loadList()
        return view
    }

    private fun loadList() {
        if (!isOk()) {
            return
        }

        // Divider drawing is off, including before the first row and after the last, and the
        // divider width is set to 5.
        val config = EasyItemDecoration.Builder()
            .setDrawDivider(false)
            .setDividerWidth(5f)
            .setDrawStartDivider(false)
            .setDrawEndDivider(false)
            .build()
        view.findViewById<RecyclerView>(R.id.cart1RecyclerView)
            .addItemDecoration(config)
        view.findViewById<RecyclerView>(R.id.cart1RecyclerView).layoutManager =
            LinearLayoutManager(activity!!, RecyclerView.VERTICAL, false)
        // Keeps up to 12 off-screen rows cached so scrolling back does not rebind them.
        view.findViewById<RecyclerView>(R.id.cart1RecyclerView).setItemViewCacheSize(12)
        // Nested scrolling is off, so the list does not take part in nested scrolling with its
        // parent.
        view.findViewById<RecyclerView>(R.id.cart1RecyclerView).isNestedScrollingEnabled = false
        adapter = CartAdapter(activity!!, baseActivity.cartItems,
            object : CartAdapter.OnItemClickListener {
                // Tapping a row does nothing.
                override fun onItemClick(item: ir.calvinor.apl.Models.Cart) {

                }

                // Sends user id, session id, product id, colour and the quantity string exactly as
                // the adapter passes it. Item is force-unwrapped, so a null item throws before the
                // request starts.
                override fun onQuantityChanged(item: ir.calvinor.apl.Models.Cart?, value: String) {
                    baseActivity.showLoading()
                    AndroidNetworking.post(Network().mainUrl + "mobile/post/cart/change")
                        .addBodyParameter("users_id", General().getUserId(activity!!))
                        .addBodyParameter("session_id", General().getSessionId(activity!!))
                        .addBodyParameter("product_id", item!!.id.toString())
                        .addBodyParameter("color", item.color)
                        .addBodyParameter("quantity", value)
                        .setPriority(Priority.HIGH)
                        .build()
                        .getAsJSONObject(object : JSONObjectRequestListener {
                            override fun onResponse(response: JSONObject?) {
                                // The reply must contain an items array, an integer total and a
                                // summary object, and org.json throws JSONException if any of them
                                // is missing.
                                val items = response!!.getJSONArray("items")

                                val total: Int = response.getInt("total")
                                val amounts = response.getJSONObject("summary")
                                // Stores the new total in Calvinor.cartTotal.
                                Calvinor.cartTotal = total
                                // Marks the cart as changed on the host after each successful
                                // edit.
                                baseActivity.cartItemChanged = true
                                baseActivity.loadItems(items)
                                baseActivity.fillAmounts(amounts)
                                // Redraws every row because the host may have replaced any number
                                // of items.
                                view.findViewById<RecyclerView>(R.id.cart1RecyclerView).adapter!!.notifyDataSetChanged()
                                baseActivity.hideLoading()
                            }

                            override fun onError(anError: ANError?) {
                                // Returns before any UI work if the fragment was detached while
                                // the request ran, since activity!! would throw.
                                if (!isOk()) return
                                baseActivity.hideLoading()
                                General().handleConnectionErrors(activity!!, anError, 2)
                                General().makeToast(
                                    activity!!,
                                    "خطایی رخ داد!",
                                    Enums.ToastType.ERROR,
                                    true
                                )
                            }
                        })
                }

                // Works like the quantity change but posts to the delete endpoint without a
                // quantity, and its reply is handled the same way.
                override fun onDeleteButtonClick(item: ir.calvinor.apl.Models.Cart) {
                    baseActivity.showLoading()
                    AndroidNetworking.post(Network().mainUrl + "mobile/post/cart/delete")
                        .addBodyParameter("users_id", General().getUserId(activity!!))
                        .addBodyParameter("session_id", General().getSessionId(activity!!))
                        .addBodyParameter("product_id", item.id.toString())
                        .addBodyParameter("color", item.color)
                        .setPriority(Priority.HIGH)
                        .build()
                        .getAsJSONObject(object : JSONObjectRequestListener {
                            override fun onResponse(response: JSONObject?) {
                                val items = response!!.getJSONArray("items")

                                val total: Int = response.getInt("total")
                                val amounts = response.getJSONObject("summary")
                                Calvinor.cartTotal = total
                                baseActivity.cartItemChanged = true
                                baseActivity.loadItems(items)
                                baseActivity.fillAmounts(amounts)
                                view.findViewById<RecyclerView>(R.id.cart1RecyclerView).adapter!!.notifyDataSetChanged()
                                baseActivity.hideLoading()
                            }

                            override fun onError(anError: ANError?) {
                                if (!isOk()) return
                                baseActivity.hideLoading()
                                General().handleConnectionErrors(activity!!, anError, 2)
                                General().makeToast(
                                    activity!!,
                                    "خطایی رخ داد!",
                                    Enums.ToastType.ERROR,
                                    true
                                )
                            }
                        })
                }

            })
        view.findViewById<RecyclerView>(R.id.cart1RecyclerView).adapter = adapter
    }

    // True while the fragment is attached to an activity
    fun isOk(): Boolean {
        return isAdded && activity != null
    }
}
