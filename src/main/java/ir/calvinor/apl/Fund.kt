/*
 * Shows the user's savings fund entries in a paged list fetched from the server, with the
 * remaining credit in the toolbar subtitle. onCreate configures the screen, checks connectivity,
 * prepares the empty list and RecyclerView, then requests the first page through loadFunds. The
 * first response fills fundItems and calls loadList, which builds the adapter over that same list.
 * If more entries exist than were loaded, loadList adds a load-more listener that fetches numbered
 * pages and appends them. fundItems, fundCurrentPage and adapter are shared by these callbacks.
 */
package ir.calvinor.apl

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import com.github.library.EasyItemDecoration

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import ir.calvinor.apl.Adapters.FundAdapter
import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Models.Funds

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Fund : AppCompatActivity() {
    /**
     * Page index for load-more requests: the first request carries no page segment, so the first
     * load-more asks for page 1, and a failed request rolls it back.
     */
    var fundCurrentPage: Int = 0
    lateinit var adapter: FundAdapter
    /**
     * The same instance is handed to FundAdapter, so items appended here appear once the adapter
     * is notified.
     */
    internal lateinit var fundItems: ArrayList<Funds>
    lateinit var credit: String
    /**
     * Taken from "fundsTotal"; loadList compares it with fundItems.size to decide whether paging
     * is needed.
     */
    var totalFunds: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        General().initCalligraphy()
        General().forceRTL(window)
        setContentView(R.layout.fund)

        if (Preferences().isReportsEnabled(this)) {
            Answers.getInstance().logContentView(ContentViewEvent()
                    .putContentName("Fund"))
        }

        General().setupToolbar(this, findViewById(R.id.fundToolbar))
        findViewById<Toolbar>(R.id.fundToolbar).setNavigationOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.fundToolbarTitle).text = "صندوق ذخیره"
        // Placeholder until the first response replaces the subtitle with the credit string.
        findViewById<TextView>(R.id.fundToolbarSubtitle).text = "اعتبار باقیمانده : -"

        // When the check fails, the method returns before the list is set up or any request is
        // sent, and fundItems stays uninitialized.
        if (!General().handleConnectionErrors(this)) return

        // Must be created before loadFunds, whose response appends to it.
        fundItems = ArrayList()
        setupList()
        loadFunds()
    }

    private fun loadFunds() {
        AndroidNetworking.get("${Network().mainUrl}mobile/get/funds")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        hideLoading()
                        // Assumes a non-null response holding "funds", "fundsTotal" and "credit";
                        // a missing key makes these getters throw JSONException.
                        val funds = response!!.getJSONArray("funds")
                        totalFunds = response.getInt("fundsTotal")
                        credit = response.getString("credit")
                        findViewById<TextView>(R.id.fundToolbarSubtitle).text = credit
                        for (i in 0 until funds.length()) {
                            fundItems.add(loadFundItems(funds, i))
                            // On this first response the adapter normally does not exist yet,
                            // because loadList runs after the loop; the check avoids touching an
                            // uninitialized lateinit.
                            if (::adapter.isInitialized) {
                                adapter.notifyItemChanged(fundItems.size - 1)
                            }
                        }
                        // The branch depends on the server's total, not on how many items came
                        // back; a total of 0 shows the empty-state view instead of the list.
                        if (response.getInt("fundsTotal") > 0) {
                            loadList()
                            General().showWithFade(findViewById<NestedScrollView>(R.id.fundContent))
                        } else {
                            findViewById<TextView>(R.id.noItems).visibility = View.VISIBLE
                        }
                    }

                    override fun onError(anError: ANError?) {
                        General().handleConnectionErrors(this@Fund, anError)
                    }
                })
    }

    private fun setupList() {
        val itemDecoration = EasyItemDecoration.Builder()
                .setDrawDivider_2(false)
                .setDividerWidth(5f)
                .setDrawStartDivider_2(false)
                .setDrawEndDivider_2(false)
                .build()
        findViewById<RecyclerView>(R.id.fundList).addItemDecoration(itemDecoration)
        findViewById<RecyclerView>(R.id.fundList).layoutManager = LinearLayoutManager(baseContext)
        findViewById<RecyclerView>(R.id.fundList).setItemViewCacheSize(12)
        findViewById<RecyclerView>(R.id.fundList).isNestedScrollingEnabled = false
    }

    fun loadList() {
        // The click callback opens ProjectView with the item's project_id under the "projectId"
        // extra.
        adapter = FundAdapter(this, findViewById(R.id.fundContent), fundItems, 0, object : FundAdapter.OnDetailsButtonListener {
            override fun onButtonClick(item: Funds) {
                val intent = Intent(this@Fund, ProjectView::class.java)
                intent.putExtra("projectId",item.project_id)
                startActivity(intent)
            }
        })
        // For example, with a total of 25 and 10 items in the first page, 25 > 10 attaches the
        // listener; if the first page held every item, no paging is set up.
        if (totalFunds > fundItems.size) {
            adapter.setOnLoadMoreListener(object : Interfaces.OnLoadMoreListener {
                override fun onLoadMore() {
                    // Incremented before the request, so the URL already carries the next page
                    // number.
                    fundCurrentPage++
                    findViewById<View>(R.id.loadMorePB).visibility = View.VISIBLE
                    AndroidNetworking.get("${Network().mainUrl}mobile/get/funds/${fundCurrentPage.toString()}")
                            .setPriority(Priority.HIGH)
                            .build()
                            .getAsJSONObject(object : JSONObjectRequestListener {
                                override fun onResponse(response: JSONObject?) {
                                    findViewById<View>(R.id.loadMorePB).visibility = View.GONE
                                    val funds = response!!.getJSONArray("funds")
                                    // An empty page marks loading as completed; setLoaded below
                                    // still runs either way.
                                    if (funds.length() == 0) adapter.setLoadCompleted()
                                    for (i in 0 until funds.length()) {
                                        fundItems.add(loadFundItems(funds, i))
                                        // Each item is reported at its new last position, one
                                        // insertion at a time.
                                        adapter.notifyItemInserted(fundItems.size - 1)
                                    }
                                    adapter.setLoaded()
                                    // After 200 ms, smoothly scrolls the content down by the
                                    // scaled size that getSdp returns for 75.
                                    Handler().postDelayed({
                                        findViewById<NestedScrollView>(R.id.fundContent).
                                                smoothScrollBy(0, General().getSdp(baseContext, 75))
                                    }, 200)
                                }

                                override fun onError(anError: ANError?) {
                                    // Reverting the page means the next load-more requests the
                                    // same page again.
                                    fundCurrentPage--
                                    findViewById<View>(R.id.loadMorePB).visibility = View.GONE
                                    adapter.setLoaded()
                                    General().handleConnectionErrors(this@Fund, anError)
                                }
                            })
                }
            })
        }
        findViewById<RecyclerView>(R.id.fundList).adapter = adapter
    }

    /**
     * Builds one Funds from the object at index; a missing key or a value of the wrong type throws
     * JSONException to the caller.
     */
    @Throws(JSONException::class)
    fun loadFundItems(item: JSONArray, index: Int): Funds {
        val funds = item.getJSONObject(index)
        val project_id = funds.getInt("project_id")
        val title = funds.getString("title")
        val price = funds.getString("price")
        val status = funds.getInt("status")
        val statusString = funds.getString("statusString")
        val dateString = funds.getString("dateString")
        val date = funds.getString("date")
        return Funds(project_id, title, price, status, statusString, dateString, date)
    }

    /**
     * Acts only on RESULT_OK: request code 1 restarts this activity, and 2 ends the error
     * animation on Calvinor.lastButtonActive; other codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1 -> General().restartActivity(this)
                2 -> AnimatedButton().endErrorAnim(Calvinor.lastButtonActive)
            }
        }
    }

    /**
     * Hides the content as well; hideLoading does not show it again, since showWithFade reveals
     * the content after a successful load.
     */
    fun showLoading() {
        findViewById<View>(R.id.loadingView).visibility = View.VISIBLE
        findViewById<NestedScrollView>(R.id.fundContent).visibility = View.GONE
    }

    fun hideLoading() {
        findViewById<View>(R.id.loadingView).visibility = View.GONE
    }

    /**
     * Wraps the base context with ViewPump so layout inflation in this activity goes through it.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }
}
