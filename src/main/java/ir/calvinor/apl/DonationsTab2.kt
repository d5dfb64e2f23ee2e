/*
 * Shows the host Donations activity's deposit list in a one-column grid and, while the
 * server-reported total exceeds the loaded items, fetches further pages as the list scrolls. The
 * item list, the total and the page counter all live on the host activity, so this fragment only
 * reads and updates them. Each page load first obtains token, cookie and credentials from
 * ServerTokenTime, then posts them with the page number. The counter is raised before the request
 * and lowered again if it fails.
 */
package ir.calvinor.apl

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import ir.calvinor.apl.Adapters.DepositsAdapter
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network
import ir.calvinor.apl.Models.Deposits
import ir.calvinor.apl.Utils.GridSpacingItemDecoration
import org.json.JSONArray
import org.json.JSONObject

class DonationsTab2 : Fragment() {
    /**
     * Assigned in onCreateView; the network callbacks read it later to find the progress bar and
     * scroll view.
     */
    internal lateinit var view: View
    lateinit var baseActivity: Donations
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        view = inflater.inflate(R.layout.donations_tab1, container, false)
        // The cast throws if the host is not a Donations activity, and the !! throws if the
        // fragment is detached.
        baseActivity = this.activity!! as Donations
        initDonations()
        return view
    }

    private fun initDonations() {
        if (isOk()) {
            val donationsList: RecyclerView = view.findViewById(R.id.donationsList);
            donationsList.addItemDecoration(GridSpacingItemDecoration(1, General().getSdp(activity!!, 3), false));
            donationsList.layoutManager = GridLayoutManager(activity!!, 1);
            donationsList.setItemViewCacheSize(12);
            // With nested scrolling off, the ordersContent NestedScrollView handles scrolling; the
            // adapter receives it, and the post-load scroll targets it.
            donationsList.isNestedScrollingEnabled = false

            // The click listener is empty, so tapping an item does nothing.
            val adapter = DepositsAdapter(activity!!, view.findViewById(R.id.ordersContent), baseActivity.depositItems, 0, object : DepositsAdapter.OnItemClickListener {
                override fun onItemClick(item: Deposits) {
                }
            })

            val totalDeposits = baseActivity.totalDeposits
            // Load-more is wired only when more items exist: with a total of 30 and 10 loaded it
            // is attached; with 10 of 10 it never is.
            if (totalDeposits > baseActivity.depositItems.size) {
                adapter.setOnLoadMoreListener(object : Interfaces.OnLoadMoreListener {
                    override fun onLoadMore() {
                        // The counter is raised before the request so the post sends the next
                        // page, for example 1 becomes 2.
                        baseActivity.depositsCurrentPage += 1
                        val loadMorePB: View = view.findViewById(R.id.loadMorePB)
                        loadMorePB.visibility = View.VISIBLE
                        // The deposits request runs only inside this callback, once token, cookie,
                        // username and keys are available.
                        ServerTokenTime(activity!!).setOnTokenTimeReceivedListener(object : Interfaces.TokenTime {
                            override fun tokenTimeReceived(token: String, cookie: String, username: String, key: String, key2: String) {
                                AndroidNetworking.post(Network().mainUrl + "mobile/post/user/deposits")
                                        .addBodyParameter("username", username)
                                        .addBodyParameter("key", key)
                                        .addBodyParameter("currentPage", baseActivity.depositsCurrentPage.toString())
                                        .setPriority(Priority.HIGH)
                                        .addHeaders("X-XSRF-TOKEN", token)
                                        .addHeaders("cookie", cookie)
                                        .build()
                                        .getAsJSONObject(object : JSONObjectRequestListener {
                                            override fun onResponse(response: JSONObject?) {
                                                // The reply can arrive after the fragment is gone,
                                                // so nothing is touched unless it is still added.
                                                if (isOk()) {
                                                    val loadMorePB: View = view.findViewById(R.id.loadMorePB)
                                                    loadMorePB.visibility = View.GONE
                                                    val deposits: JSONArray = response!!.getJSONArray("deposits")
                                                    // On an empty page the adapter is marked complete;
                                                    // setLoaded below still runs.
                                                    if (deposits.length() == 0) {
                                                        adapter.setLoadCompleted()
                                                    }
                                                    // When the array is empty the range 0..-1 is empty
                                                    // and the loop is skipped.
                                                    for (i in 0..(deposits.length() - 1)) {
                                                        baseActivity.loadDepositsItems(deposits, i)
                                                        // Each loadDepositsItems call is treated as adding
                                                        // one item at the end, so the last index is reported
                                                        // as inserted.
                                                        adapter.notifyItemInserted(baseActivity.depositItems.size - 1)
                                                    }
                                                    adapter.setLoaded()
                                                    // After 100 ms the scroll view moves down by 75 sdp
                                                    // to bring the newly added rows into view.
                                                    Handler().postDelayed({
                                                        view.findViewById<NestedScrollView>(R.id.ordersContent).smoothScrollBy(0, General().getSdp(activity!!, 75))
                                                    }, 100)
                                                }
                                            }

                                            override fun onError(anError: ANError?) {
                                                if (!isOk()) return
                                                // Rolling back means the next load-more asks for the
                                                // same page again, for example 2 goes back to 1 and
                                                // then up to 2 on retry.
                                                baseActivity.depositsCurrentPage -= 1
                                                view.findViewById<View>(R.id.loadMorePB).visibility = View.GONE
                                                // Clearing the loading state lets the adapter
                                                // trigger load-more again after a failure.
                                                adapter.setLoaded()
                                                General().handleConnectionErrors(activity!!, anError)
                                            }
                                        })
                            }
                        })
                    }
                })
            }

            donationsList.adapter = adapter
        }
    }

    /**
     * Both checks must pass before any callback touches the view or activity.
     */
    fun isOk(): Boolean {
        return isAdded && this.activity != null
    }
}
