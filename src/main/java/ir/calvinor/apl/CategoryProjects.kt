/*
 * Shows a two-column grid of one category's active projects, loaded from the server and extended
 * page by page as the user scrolls. onCreate reads the category id and title from the launching
 * intent and sets up the toolbar. It starts loadProject only when the connection check passes.
 * loadProject fetches the first page, fills projectItems through loadItems, then calls
 * initProjects. initProjects builds the grid and adapter and, when the server's total exceeds what
 * arrived, attaches a load-more listener that appends later pages to the same list, sharing
 * currentPage and totalProjects across callbacks.
 */
package ir.calvinor.apl

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import ir.calvinor.apl.Adapters.FinalizedProjectsAdapter
import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Models.Project
import ir.calvinor.apl.Utils.GridSpacingItemDecoration

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CategoryProjects : AppCompatActivity() {
    /**
     * Created in onCreate only after the connection check passes. The same list object is handed
     * to the adapter, and later pages are appended to it.
     */
    internal lateinit var projectItems: ArrayList<Project>
    /**
     * Page number for load-more requests. It is incremented before each request and decremented on
     * failure, so a failed page is requested again with the same number: the first scroll asks for
     * page 1.
     */
    var currentPage = 0
    /**
     * Taken from activeProjectsTotal in the first response only, and compared once with the list
     * size to decide whether paging is enabled.
     */
    var totalProjects = 0
    var categoryId = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        General().initCalligraphy()
        General().forceRTL(window)
        setContentView(R.layout.category_projects)
        // A missing extra gives 0, which still goes into the request URL.
        categoryId = intent.getIntExtra("id", 0)
        if (Preferences().isReportsEnabled(this)) {
            Answers.getInstance().logContentView(ContentViewEvent().putContentName("Category Projects").putContentId(categoryId.toString()))
        }
        General().setupToolbar(this, findViewById(R.id.categoryProjectsToolbar))
        setSupportActionBar(findViewById(R.id.categoryProjectsToolbar))
        findViewById<Toolbar>(R.id.categoryProjectsToolbar).setNavigationOnClickListener { finish() }
        supportActionBar!!.setTitle(intent.getStringExtra("title"))
        // On failure this returns before projectItems is assigned, so nothing is fetched or shown.
        if (!General().handleConnectionErrors(this)) return
        projectItems = ArrayList()
        loadProject()
    }

    fun loadProject() {
        // The first page URL has no page segment; later pages append "/" plus currentPage.
        AndroidNetworking.get(Network().mainUrl + "mobile/get/projects/" + categoryId.toString()).setPriority(Priority.HIGH).build().getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject?) {
                hideLoading()
                val activeProjects = response!!.getJSONArray("activeProjects")
                totalProjects = response.getInt("activeProjectsTotal")
                for (i in 0 until activeProjects.length()) {
                    loadItems(activeProjects, i)
                }
                // initProjects runs once, after the first page, so totalProjects is already set
                // when it decides on paging.
                initProjects()
            }

            override fun onError(anError: ANError?) {
                General().handleConnectionErrors(this@CategoryProjects, anError)
            }
        })
    }

    fun initProjects() {
        val glide = Glide.with(this)
        // The spacing decoration uses 2 columns to match the span count of the GridLayoutManager
        // below.
        findViewById<RecyclerView>(R.id.categoryProjects).addItemDecoration(GridSpacingItemDecoration(2, General().getSdp(baseContext, 3), false))
        findViewById<RecyclerView>(R.id.categoryProjects).layoutManager = GridLayoutManager(baseContext, 2)
        findViewById<RecyclerView>(R.id.categoryProjects).setItemViewCacheSize(12)
        // Scrolling is left to the categoryProjectsContent NestedScrollView, which the load-more
        // handler also scrolls.
        findViewById<RecyclerView>(R.id.categoryProjects).isNestedScrollingEnabled = false
        val adapter = FinalizedProjectsAdapter(this, findViewById(R.id.categoryProjectsContent), projectItems, 0, object : FinalizedProjectsAdapter.OnItemClickListener {
            override fun onDonateButtonClick(item: Project) {
                val donation = Intent(baseContext, Donation::class.java)
                donation.putExtra("projectId", item.id)
                donation.putExtra("projectTitle", item.title)
                startActivity(donation)
            }

            override fun onItemClick(item: Project) {
                val projectView = Intent(baseContext, ProjectView::class.java)
                projectView.putExtra("projectId", item.id!!)
                startActivity(projectView)
            }
        })
        // The adapter serves as both model and size provider, and Glide preloads images 4 items
        // ahead of the scroll position.
        val sizeProvider = RecyclerViewPreloader(glide, adapter, adapter, 4)
        findViewById<RecyclerView>(R.id.categoryProjects).addOnScrollListener(sizeProvider)
        // With a total of 30 and 10 items in the first page, the listener is attached; with a
        // total of 8 and 8 items, no further page is ever requested.
        if (totalProjects > projectItems.size) {
            adapter.onLoadMoreListener = object : Interfaces.OnLoadMoreListener {
                override fun onLoadMore() {
                    currentPage++
                    findViewById<View>(R.id.loadMorePB).visibility = View.VISIBLE
                    AndroidNetworking.get(Network().mainUrl + "mobile/get/projects/" + categoryId.toString() + "/" + currentPage.toString()).setPriority(Priority.HIGH).build().getAsJSONObject(object : JSONObjectRequestListener {
                        override fun onResponse(response: JSONObject?) {
                            findViewById<View>(R.id.loadMorePB).visibility = View.GONE
                            val activeProjects = response!!.getJSONArray("activeProjects")
                            // An empty page marks loading as completed; the loop below then adds
                            // nothing, but setLoaded still runs.
                            if (activeProjects.length() == 0) {
                                adapter.setLoadCompleted()
                            }
                            for (i in 0 until activeProjects.length()) {
                                loadItems(activeProjects, i)
                                // Each item is announced at its own index right after it is
                                // appended, since size - 1 is the newest position.
                                adapter.notifyItemInserted(projectItems.size - 1)
                            }
                            adapter.setLoaded()
                            // After 200 ms, nudges the outer scroll view down by 75 sdp so the
                            // newly added rows come into view.
                            Handler().postDelayed({
                                findViewById<NestedScrollView>(R.id.categoryProjectsContent).smoothScrollBy(0, General().getSdp(baseContext, 75))
                            }, 200)
                        }

                        override fun onError(anError: ANError?) {
                            // Rolls back the page counter, hides the progress bar and calls
                            // setLoaded just as the success path does.
                            currentPage--
                            findViewById<View>(R.id.loadMorePB).visibility = View.GONE
                            adapter.setLoaded()
                            General().handleConnectionErrors(this@CategoryProjects, anError)
                        }
                    })
                }
            }
        }
        findViewById<RecyclerView>(R.id.categoryProjects).adapter = adapter
    }

    /**
     * Reads nine fields from the object at index and appends one Project in array order; a missing
     * key or a wrong type throws JSONException. goal, donates and the other amounts are kept as
     * strings.
     */
    @Throws(JSONException::class)
    fun loadItems(item: JSONArray, index: Int) {
        val items = item.getJSONObject(index)
        val id = items.getInt("id")
        val title = items.getString("title")
        val image = items.getString("image")
        val goal = items.getString("goal")
        val donates = items.getString("donates")
        val totalDonations = items.getString("totalDonations")
        val percentage = items.getString("percentage")
        val remain = items.getString("remain")
        val finalized = items.getBoolean("finalized")
        val project = Project(id, title, image, goal, donates, totalDonations, percentage, remain, finalized)
        projectItems.add(project)
    }

    fun showLoading() {
        findViewById<View>(R.id.loadingView).visibility = View.VISIBLE
        findViewById<NestedScrollView>(R.id.categoryProjectsContent).visibility = View.GONE
    }

    /**
     * Swaps the loading view for the content; called when the first response arrives.
     */
    fun hideLoading() {
        findViewById<View>(R.id.loadingView).visibility = View.GONE
        findViewById<NestedScrollView>(R.id.categoryProjectsContent).visibility = View.VISIBLE
    }

    /**
     * For request code 2, the error animation on Calvinor.lastButtonActive ends whatever the
     * result. For code 1, RESULT_OK restarts the activity and any other result finishes it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1 -> General().restartActivity(this)
                2 -> AnimatedButton().endErrorAnim(Calvinor.lastButtonActive)
            }
        } else {
            when (requestCode) {
                2 -> AnimatedButton().endErrorAnim(Calvinor.lastButtonActive)
                1 -> finish()
            }
        }
    }

    /**
     * Wraps the base context with ViewPumpContextWrapper so layout inflation in this activity goes
     * through ViewPump.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }
}
