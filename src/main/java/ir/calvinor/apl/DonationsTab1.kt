/*
 * Shows the host activity's donation list and fetches further pages from the server as the user
 * reaches the end. onCreateView inflates the layout, caches the host and calls initDonations.
 * initDonations sets up the RecyclerView and an adapter over the host's shared donationItems list.
 * It adds paging only when the server total exceeds the items already held. Each page request
 * advances the host's page counter, then appends the results through the host. Server callbacks
 * check isOk first, because they can arrive after the fragment is detached.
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

import ir.calvinor.apl.Adapters.DonationsAdapter
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network
import ir.calvinor.apl.Utils.GridSpacingItemDecoration

import org.json.JSONObject

class DonationsTab1() : Fragment() {

    /**
     * Holds the shared state that paging reads and changes: donationItems, totalDonations and
     * donationsCurrentPage.
     */
    lateinit var baseActivity: Donations
    internal lateinit var view: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        view = inflater.inflate(R.layout.donations_tab1, container, false)
        // Throws if the fragment has no activity, or if the host is not a Donations activity.
        baseActivity = activity!! as Donations
        initDonations()
        return view
    }

    private fun initDonations()
    {
        if(isOk()) {
            view.findViewById<RecyclerView>(R.id.donationsList)
                .addItemDecoration(GridSpacingItemDecoration(1, General().getSdp(activity!!, 3), false))
            // A one-column grid, so items stack vertically with the 3 sdp spacing added above.
            view.findViewById<RecyclerView>(R.id.donationsList).layoutManager = GridLayoutManager(activity!!, 1)
            view.findViewById<RecyclerView>(R.id.donationsList).setItemViewCacheSize(12)
            // The outer NestedScrollView (ordersContent) does the scrolling, which is why the
            // later smoothScrollBy targets it rather than the list.
            view.findViewById<RecyclerView>(R.id.donationsList).isNestedScrollingEnabled = false

            // The adapter receives the host's own donationItems list, so items appended by
            // loadDonationItems appear once the adapter is notified. Item clicks do nothing.
            val adapter =
                DonationsAdapter(activity!!, view.findViewById(R.id.ordersContent), baseActivity.donationItems, 0, object : DonationsAdapter.OnItemClickListener{
                    override fun onItemClick(item: ir.calvinor.apl.Models.Donations) {
                    }
                })
            // For example, with a total of 30 and 10 items loaded, the load-more listener is
            // attached; with all 30 loaded, no paging is set up.
            if (baseActivity.totalDonations > baseActivity.donationItems.size) {
                adapter.setOnLoadMoreListener(object : Interfaces.OnLoadMoreListener {
                    override fun onLoadMore() {
                        // The page is advanced before the request so that the request carries the
                        // next page number. onError steps it back so the same page is requested
                        // again next time.
                        baseActivity.donationsCurrentPage++
                        view.findViewById<View>(R.id.loadMorePB).visibility = View.VISIBLE

                        ServerTokenTime(
                            activity!!
                        ).setOnTokenTimeReceivedListener(object : Interfaces.TokenTime {
                            override fun tokenTimeReceived(
                                token: String,
                                cookie: String,
                                username: String,
                                key: String,
                                key2: String
                            ) {
                                AndroidNetworking.post(Network().mainUrl + "mobile/post/user/donations")
                                    .addBodyParameter("username", username)
                                    .addBodyParameter("key", key)
                                    .addBodyParameter("currentPage", baseActivity.donationsCurrentPage.toString())
                                    .setPriority(Priority.HIGH)
                                    .addHeaders("X-XSRF-TOKEN", token)
                                    .addHeaders("cookie", cookie)
                                    .build()
                                    .getAsJSONObject(object : JSONObjectRequestListener {
                                        override fun onResponse(response: JSONObject?) {
                                            // Skips all UI work if the fragment was detached while
                                            // the request was in flight.
                                            if (!isOk())
                                                return
                                            view.findViewById<View>(R.id.loadMorePB).visibility = View.GONE
                                            val donations = response!!.getJSONArray("donations")
                                            // An empty page marks loading as complete, so no
                                            // further pages are requested. setLoaded below still
                                            // runs.
                                            if (donations.length() == 0)
                                                adapter.setLoadCompleted()
                                            for (i in 0 until donations.length()) {
                                                baseActivity.loadDonationItems(donations, i)
                                                // loadDonationItems appends to the end of the list,
                                                // so the new item's index is size - 1.
                                                adapter.notifyItemInserted(baseActivity.donationItems.size - 1)
                                            }
                                            adapter.setLoaded()
                                            // After 100 ms, scrolls the outer container down by 75
                                            // sdp so the newly added items come into view.
                                            Handler().postDelayed({
                                                view.findViewById<NestedScrollView>(R.id.ordersContent).smoothScrollBy(
                                                    0,
                                                    General().getSdp(activity!!, 75)
                                                )
                                            }, 100)
                                        }

                                        override fun onError(anError: ANError?) {
                                            if (!isOk())
                                                return
                                            baseActivity.donationsCurrentPage--
                                            view.findViewById<View>(R.id.loadMorePB).visibility = View.GONE
                                            // Resets the adapter's loading flag so that a later
                                            // scroll can retry.
                                            adapter.setLoaded()
                                            General().handleConnectionErrors(activity!!, anError)
                                        }
                                    })
                            }
                        })
                    }
                })
            }

            view.findViewById<RecyclerView>(R.id.donationsList).adapter = adapter
        }
    }

    /**
     * True only while the fragment is attached and still has an activity.
     */
    fun isOk(): Boolean {
        return isAdded && activity != null
    }

}
