package ir.calvinor.apl

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.duolingo.open.rtlviewpager.RtlViewPager
import com.github.library.EasyItemDecoration

import ir.calvinor.apl.Adapters.EventAdapter
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network
import ir.calvinor.apl.Models.Event

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class EventsFragment : Fragment() {
    internal lateinit var view: View
    internal lateinit var eventItems: ArrayList<Event>
    /**
     * Pages are zero-based, and the counter is shared by the first load and every load-more.
     */
    var eventCurrentPage: Int = 0
    var eventsTotal: Int = 0
    var baseUrl: String = "mobile/get/events/"
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.events_fragment, container, false)
        // Create list instance
        eventItems = ArrayList()
        // Prepare event list , initialize it add set adapter and ....
        if (isOk()) {
            // Set item decoration and layout manager and .....
            setupEvent()
            // now we have everything here we can load data
            loadData()
        }
        return view
    }

    // Initial recycler view and prepare it to load data
    private fun setupEvent() {
        //Here all events showed in a list

        //Item Decoration
        val itemDecoration = EasyItemDecoration.Builder()
            .setDrawDivider_2(false)
            .setDividerWidth(5f)
            .setDrawStartDivider_2(false)
            .setDrawEndDivider_2(false)
            .build()
        view.findViewById<RecyclerView>(R.id.eventsList).addItemDecoration(itemDecoration)

        // Here shows all events in a list
        view.findViewById<RecyclerView>(R.id.eventsList).isNestedScrollingEnabled = false
        view.findViewById<RecyclerView>(R.id.eventsList).layoutManager = LinearLayoutManager(activity!!)
    }


    // This function initial event
    private fun initEvent() {
        // Only an Events host has the loading view and view pager to toggle; other hosts skip this
        // step.
        if (activity!! is Events) {
            val eventsActivity = activity!! as Events
            eventsActivity.findViewById<View>(R.id.eventsLoading).visibility = View.GONE
            eventsActivity.findViewById<RtlViewPager>(R.id.eventsViewPager).visibility = View.VISIBLE
        }


        // This local name shadows the fragment's activity property with a non-null value.
        val activity: Activity = activity!!

        //Complete adapter for recycler
        val eventAdapter = EventAdapter(
            activity,
            view.findViewById(R.id.eventsContainer), eventItems,
            object : EventAdapter.OnItemClickListener {
                override fun onItemButtonClick(event: Event) {
                    val intent = Intent(this@EventsFragment.activity!!, EventView::class.java)
                    intent.putExtra("eventId", event.id)
                    intent.putExtra("eventTitle", event.title)
                    startActivity(intent)
                }

                // A row click and a button click open the same screen with the same extras.
                override fun onItemClick(event: Event) {
                    val intent = Intent(this@EventsFragment.activity!!, EventView::class.java)
                    intent.putExtra("eventId", event.id)
                    intent.putExtra("eventTitle", event.title)
                    startActivity(intent)
                }
            })

        // If more events remain on the server, load the next pages when needed
        if (eventsTotal > eventItems.size) {
            // Detect when need to load more event and call it
            eventAdapter.onLoadMoreListener = object : Interfaces.OnLoadMoreListener {
                override fun onLoadMore() {

                    // Move to the next page
                    eventCurrentPage++

                    // Show loading image
                    view.findViewById<View>(R.id.loadMorePB).visibility = View.VISIBLE

                    // The page number is advanced before the request, so the first load asks for
                    // page 0 and each load-more asks for 1, 2, and so on.
                    AndroidNetworking.get(Network().mainUrl + baseUrl + eventCurrentPage.toString())
                        .setPriority(Priority.HIGH)
                        .build()
                        .getAsJSONObject(object : JSONObjectRequestListener {
                            override fun onResponse(response: JSONObject?) {
                                if (!isOk()) return
                                // Hide loading
                                view.findViewById<View>(R.id.loadMorePB).visibility = View.GONE

                                // No more items: mark loading as completed
                                if (response!!.getJSONArray("event").length() == 0)
                                    eventAdapter.setLoadCompleted()
                                // Loop on items
                                val eventJsonArray = response.getJSONArray("event")
                                for (i in 0 until eventJsonArray.length()) {
                                    val responseArray = eventJsonArray.getJSONObject(i)

                                    // Now add item to adapter
                                    loadItems(responseArray)
                                    // Each parsed item is reported to the adapter as it is
                                    // appended.
                                    eventAdapter.notifyItemInserted(eventItems.size - 1)
                                }

                                // This runs after every page, including an empty one that has just
                                // been marked completed.
                                eventAdapter.setLoaded()

                                // After a 100 ms delay, the container scrolls down by getSdp(75)
                                // so the appended rows come into view.
                                Handler().postDelayed({
                                    view.findViewById<NestedScrollView>(R.id.eventsContainer).smoothScrollBy(
                                        0,
                                        General().getSdp(this@EventsFragment.activity!!, 75)
                                    )
                                }, 100)

                            }

                            // If the request fails, eventCurrentPage stays advanced and no items
                            // are added.
                            override fun onError(anError: ANError?) {
                                if (!isOk()) return
                                General().handleConnectionErrors(this@EventsFragment.activity!!, anError)
                            }
                        })
                }
            }
        }
        // Here create list of events
        view.findViewById<RecyclerView>(R.id.eventsList).adapter = eventAdapter
    }

    // This function will call from event function for loading data
    private fun loadData() {
        // Load data from web services
        AndroidNetworking.get(Network().mainUrl + baseUrl + eventCurrentPage.toString())
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                // The list is cleared first, so a repeated load replaces the items instead of
                // appending to them.
                override fun onResponse(response: JSONObject?) {
                    if (!isOk()) return
                    // Hide loading
                    view.findViewById<View>(R.id.loadMorePB).visibility = View.GONE

                    // First clear list
                    eventItems.clear()

                    // Declare some needed variable
                    val itemsJsonArray: JSONArray = response!!.getJSONArray("events")
                    // eventsTotal must be set before initEvent, which compares it with
                    // eventItems.size to decide whether paging is attached. For example, a total
                    // of 25 with 10 items on the first page attaches the load-more listener; a
                    // total of 10 does not.
                    eventsTotal = response.getInt("eventsTotal")

                    // Loop for load all items
                    for (i in 0 until itemsJsonArray.length())
                        loadItems(itemsJsonArray.getJSONObject(i))

                    // An empty result still goes on to initEvent, so the adapter is set and the
                    // loading view is hidden.
                    if (eventItems.size == 0)
                        view.findViewById<TextView>(R.id.noItems).visibility = View.VISIBLE

                    // Now initialize the list
                    initEvent()
                }

                override fun onError(anError: ANError?) {
                    if (!isOk()) return
                    General().handleConnectionErrors(activity!!, anError)
                }
            })
    }

    // Parse one event and add it to the list
    private fun loadItems(item: JSONObject) {
        // Declare
        val id: Int = item.getInt("id")
        // getString and getInt throw on a missing key, which stops the rest of the page; items
        // parsed before that stay in the list.
        val title: String = item.getString("title")
        val image: String = item.getString("image")
        val price: String = item.getString("price")
        val departureDate: String = item.getString("departure_date")
        val remain: String = item.getString("remain")
        val period: String = item.getString("period")
        val active: Boolean = item.getBoolean("active")

        // Add it to list
        eventItems.add(Event(
            id,
            title,
            image,
            price,
            departureDate,
            remain,
            period,
            active
        ))
    }

    // Checks that the fragment is attached to its activity
    fun isOk(): Boolean {
        // The callbacks use activity!!, so data is only loaded while this check holds.
        return isAdded && activity != null
    }
}
