/*
 * Runs a paged search of blog, project and event content and lists the results in a RecyclerView.
 * A search starts when the keyboard action fires on the search field, or at once when the activity
 * is opened with a "searchTerm" extra. search() fetches page 0 and fills resultsItems through
 * loadItems(). initResults() builds the adapter over that same list, and when the server reports
 * more items than are loaded it fetches later pages on scroll. The activity's fields carry the
 * term, page, total and an in-flight guard across these callbacks.
 */
package ir.calvinor.apl

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.SearchEvent
import com.github.library.EasyItemDecoration
import ir.calvinor.apl.Adapters.SearchAdapter
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network
import ir.calvinor.apl.Helpers.Preferences
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import kotlinx.android.synthetic.main.search_results.*
import org.json.JSONArray
import org.json.JSONObject

class SearchResults : AppCompatActivity() {
    lateinit var view: View
    lateinit var searchTerm: String
    lateinit var adapter: SearchAdapter
    /**
     * Holds all loaded results; loadItems() appends to this list and the adapter is built over it,
     * so both code paths see the same items.
     */
    lateinit var resultsItems: ArrayList<ir.calvinor.apl.Models.SearchResults>
    /**
     * Zero-based page index sent as the last URL segment; a new search resets it to 0 and each
     * load-more adds 1.
     */
    var currentPage: Int = 0
    /**
     * The "resultsTotal" value from the latest response, which counts every page rather than only
     * the one returned; comparing it with resultsItems.size decides whether load-more is wired.
     */
    var totalItems = 0
    /**
     * Sent as one path segment, so the server receives all three types in a single request.
     */
    val searchTypes = "PROJECTS,BLOG,EVENT"
    /**
     * Guard against resubmitting while a search is in flight: it is set to 1 on submit and
     * returned to 0 only in search()'s response or error callback.
     */
    var searchEnters = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        General().initCalligraphy()
        General().forceRTL(this.window)
        setContentView(R.layout.search_results)

        // This event is logged without a query, once per screen open, before any term is known.
        if (Preferences().isReportsEnabled(this)) {
            Answers.getInstance().logSearch(SearchEvent())
        }

        // Setup toolbar
        General().setupToolbar(this, searchResultsToolbar, "#666666")

        // Setup buttons actions
        setSupportActionBar(searchResultsToolbar)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        searchResultsToolbar.setNavigationOnClickListener {
            this.finish()
        }

        // Setup recycler view
        setupRecyclerView()

        // Request input focus
        searchResultsText.requestFocus()

        // Init results list
        resultsItems = ArrayList()

        // Detect search text input enter and search
        searchResultsText.setOnEditorActionListener { _, _, _ ->
            searchTerm = searchResultsText.text.toString()

            // An empty field still returns true, so the action is consumed but no request is made.
            if (searchTerm.isEmpty()) {
                return@setOnEditorActionListener true
            }

            // A second Enter while a request is pending is swallowed here until the guard is
            // reset.
            if (searchEnters > 0) {
                return@setOnEditorActionListener true
            }

            searchEnters++

            searchResultsList.itemAnimator = null

            // Close keyboard
            General().hideKeyboard(this)

            // Set loading state
            showLoading()

            // Reset pages
            currentPage = 0

            // Reset results list
            if (::adapter.isInitialized) {
                // The adapter is reused by a search that fits one page, so its items are cleared
                // rather than the adapter being rebuilt.
                adapter.removeAll()
            }

            // Search
            search()

            // Returning true marks the editor action as handled.
            true
        }

        // A term typed in the home search box is searched at once
        if (intent.hasExtra("searchTerm")) {
            searchResultsText.setText(intent.getStringExtra("searchTerm"))
            // Fires the listener above, so a passed-in term goes through the same guard, reset and
            // request path as a typed one.
            searchResultsText.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }
    }

    private fun search() {
        // The URL is mainUrl, then "mobile/get/global_search/", the encoded term, the types and
        // the page; for the term "a b" on the first page the tail is
        // "global_search/a%20b/PROJECTS,BLOG,EVENT/0".
        AndroidNetworking.get(Network().mainUrl + "mobile/get/global_search/" + Uri.encode(searchTerm) + "/" + searchTypes + "/" + currentPage.toString()).setPriority(Priority.HIGH).build().getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject?) {
                if (Preferences().isReportsEnabled(this@SearchResults)) {
                    Answers.getInstance().logSearch(SearchEvent().putQuery(searchTerm))
                }

                // Reset on success so the next Enter can start a new search.
                searchEnters = 0

                hideLoading()

                val results = response!!.getJSONArray("results")
                // Reading a missing key from org.json throws JSONException, so both "results" and
                // "resultsTotal" must be present.
                totalItems = response.getInt("resultsTotal")

                // Only the total decides between the empty-state view and the list; the array's
                // length is not checked here.
                if (totalItems == 0) {
                    searchResultsNoResultContainer.visibility = View.VISIBLE
                    searchResultsList.visibility = View.GONE
                } else {
                    searchResultsNoResultContainer.visibility = View.GONE
                    searchResultsList.visibility = View.VISIBLE

                    val length = results.length()

                    for (i in 0 until length) {
                        // Load items to result items
                        loadItems(results, i)

                        if (::adapter.isInitialized) {
                            // On a reused adapter, each appended item triggers a change notice for
                            // the last index.
                            adapter.notifyItemChanged(resultsItems.size - 1)
                        }
                    }

                    // Initialize results
                    if (!::adapter.isInitialized || totalItems > resultsItems.size) {
                        // The adapter is built on the first non-empty response, and anew for a
                        // search with more items than its first page, which wires its load-more.
                        // Other searches reuse it.
                        initResults()
                    }
                }
            }

            override fun onError(anError: ANError?) {
                // A failed search reopens the Enter guard too, so it can be submitted again.
                searchEnters = 0
                hideLoading()
                General().handleConnectionErrors(this@SearchResults, anError)
            }
        })
    }

    private fun setupRecyclerView() {
        val itemDecoration = EasyItemDecoration
                .Builder()
                .setDrawDivider_2(false)
                .setDividerWidth(5f)
                .setDrawStartDivider_2(false)
                .setDrawEndDivider_2(false)
                .build()

        searchResultsList.addItemDecoration(itemDecoration)

        searchResultsList.layoutManager = LinearLayoutManager(baseContext)
        // Keeps up to 12 off-screen item views before they are recycled.
        searchResultsList.setItemViewCacheSize(12)
        searchResultsList.isNestedScrollingEnabled = false
    }

    fun initResults() {
        adapter = SearchAdapter(this, searchResultsContainer, resultsItems, 0, object : SearchAdapter.OnItemClickListener {
            override fun onItemClick(item: ir.calvinor.apl.Models.SearchResults) {
                // Clicks open the screen that matches the item's type string; any other value is
                // ignored.
                when (item.type) {
                    "BLOG" -> {
                        startActivity(Intent(baseContext, BlogView::class.java).apply {
                            putExtra("id", item.id)
                            putExtra("title", item.title)
                        })
                    }

                    "PROJECT" -> {
                        startActivity(Intent(baseContext, ProjectView::class.java).apply {
                            putExtra("projectId", item.id)
                        })
                    }

                    "EVENT" -> {
                        startActivity(Intent(baseContext, EventView::class.java).apply {
                            putExtra("eventId", item.id)
                            putExtra("eventTitle", item.title)
                        })
                    }
                }
            }
        })

        // With a total of 8 and 8 items loaded, no listener is set, so scrolling to the end
        // fetches nothing.
        if (totalItems > resultsItems.size) {
            // Load more items
            adapter.setOnLoadMoreListener(object : Interfaces.OnLoadMoreListener {
                override fun onLoadMore() {
                    // Animations come back for appended pages; the first page of each search is
                    // shown without them.
                    searchResultsList.itemAnimator = DefaultItemAnimator()

                    // Next page
                    currentPage += 1

                    // The page spinner is looked up by id on each call because it is part of the
                    // inflated list views.
                    findViewById<View>(R.id.loadMorePB).visibility = View.VISIBLE

                    AndroidNetworking.get(Network().mainUrl + "mobile/get/global_search/" + Uri.encode(searchTerm) + "/" + searchTypes + "/" + currentPage.toString()).setPriority(Priority.HIGH).build().getAsJSONObject(object : JSONObjectRequestListener {
                        override fun onResponse(response: JSONObject?) {
                            findViewById<View>(R.id.loadMorePB).visibility = View.GONE

                            val results = response!!.getJSONArray("results")
                            totalItems = response.getInt("resultsTotal")

                            // A zero total on a later page marks the adapter complete, so it stops
                            // asking for pages.
                            if (totalItems == 0) {
                                searchResultsNoResultContainer.visibility = View.VISIBLE
                                searchResultsList.visibility = View.GONE
                                adapter.setLoadCompleted()
                            } else {
                                searchResultsNoResultContainer.visibility = View.GONE
                                searchResultsList.visibility = View.VISIBLE
                            }

                            val length = results.length()

                            for (i in 0 until length) {
                                // Load items to result items
                                loadItems(results, i)

                                // Each parsed item is announced as inserted at the end of the
                                // list.
                                adapter.notifyItemInserted(resultsItems.size - 1)
                            }

                            // Clears the adapter's loading state so the next scroll to the end can
                            // request another page.
                            adapter.setLoaded()

                            // After 200 ms the list is scrolled down by 75 scaled units to reveal
                            // the new rows.
                            Handler().postDelayed({
                                searchResultsContainer.smoothScrollBy(0, General().getSdp(baseContext, 75))
                            }, 200)
                        }

                        override fun onError(anError: ANError?) {
                            // The failed page is asked for again on the next scroll to the end.
                            findViewById<View>(R.id.loadMorePB).visibility = View.GONE
                            // Undoes the increment made before the request, so the retry asks for
                            // the same page number.
                            currentPage -= 1
                            adapter.setLoaded()
                            General().handleConnectionErrors(this@SearchResults, anError)
                        }
                    })
                }
            })
        }

        // The adapter is attached only after the optional load-more listener is set on it.
        searchResultsList.adapter = adapter
    }

    /**
     * Parses one element of the response array into a result model and appends it to resultsItems;
     * a missing "id", "title", "category", "image" or "type" key throws JSONException.
     */
    fun loadItems(results: JSONArray, index: Int) {
        val result = results.getJSONObject(index)

        val item = ir.calvinor.apl.Models.SearchResults(
                result.getInt("id"),
                result.getString("title"),
                result.getString("category"),
                result.getString("image"),
                result.getString("type")
        )

        resultsItems.add(item)
    }

    /**
     * Shows the loading view and hides the results container while the first page is fetched.
     */
    fun showLoading() {
        searchResultsLoading.visibility = View.VISIBLE
        searchResultsContainer.visibility = View.GONE
    }

    fun hideLoading() {
        searchResultsLoading.visibility = View.GONE
        searchResultsContainer.visibility = View.VISIBLE
    }


    // Toolbar functions

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu
        menuInflater.inflate(R.menu.search_menu, menu)

        // The clear icon is tinted with the same gray as the toolbar set up in onCreate.
        menu.findItem(R.id.action_clear).icon = General().resToDrawable(baseContext, R.drawable.ic_close, Color.parseColor("#666666"), 24, 5)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_clear) {
            // Only the field is emptied; the listed results stay until the next search.
            searchResultsText.setText("")
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Wraps the base context with ViewPump so its inflation interceptors, such as the fonts set up
     * in onCreate, apply to this screen.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }
}
