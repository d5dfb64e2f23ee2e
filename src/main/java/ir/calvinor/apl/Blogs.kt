/*
 * Shows a scrolling list of blog posts with a horizontal strip of categories above it. When the
 * view is created, the fragment takes the posts, post total and categories from the Startup
 * activity and wires up both lists. Reaching the end of the post list fetches the next page by
 * adding blogCurrentPage to baseUrl, and the new posts are appended to blogItems. Tapping a
 * category resets the page to 0, points baseUrl at that category, replaces blogItems and rebuilds
 * the adapter. Because baseUrl and blogCurrentPage are shared, later pages keep following the
 * chosen category.
 */
package ir.calvinor.apl

import android.content.Intent
import android.graphics.Color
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
import com.fondesa.recyclerviewdivider.RecyclerViewDivider
import com.github.library.EasyItemDecoration

import ir.calvinor.apl.Adapters.BlogAdapter
import ir.calvinor.apl.Adapters.BlogCatAdapter
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network
import ir.calvinor.apl.Models.Blog
import ir.calvinor.apl.Models.BlogCategory

import org.json.JSONObject

class Blogs : Fragment()
{
    internal lateinit var view: View
    internal lateinit var blogItems: ArrayList<Blog>
    internal lateinit var blogCats: ArrayList<BlogCategory>
    /**
     * Zero-based page index that is appended to the request URL. It is raised before each
     * load-more request and lowered again if that request fails.
     */
    var blogCurrentPage = 0
    /**
     * Post count reported by the server. The load-more listener is attached only while this
     * exceeds blogItems.size.
     */
    var blogTotal = 0
    /**
     * Path prefix that sits between mainUrl and the page number. loadData switches it between the
     * all-posts path and a per-category path.
     */
    var baseUrl = "mobile/get/blog/"

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // The lateinit view must be assigned first, because every helper below finds its widgets
        // through it.
        view = inflater.inflate(R.layout.blog, container, false)
        // When the fragment is not attached, the lists stay uninitialized and only the bare layout
        // is returned.
        if (isOk())
        {
            // The cast throws ClassCastException if the fragment is hosted by any activity other
            // than Startup.
            blogItems = (activity as Startup).blogItems
            blogTotal = (activity as Startup).blogTotal
            blogCats = (activity as Startup).blogCats
            initCat()
            // setupBlog must run before initBlog, so the layout manager and decoration are in
            // place before the adapter is set.
            setupBlog()
            initBlog()
        }
        return view
    }

    private fun initCat()
    {
        // A transparent divider four sdp wide only adds spacing between category items, and
        // hideLastDivider leaves no gap after the last one.
        RecyclerViewDivider.with(activity!!).size(General().getSdp(activity!!, 4)).color(Color.TRANSPARENT).hideLastDivider().build().addTo(view.findViewById<RecyclerView>(R.id.blogCats))
        view.findViewById<RecyclerView>(R.id.blogCats).isNestedScrollingEnabled = false
        view.findViewById<RecyclerView>(R.id.blogCats).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        view.findViewById<RecyclerView>(R.id.blogCats).adapter = BlogCatAdapter(requireContext(), blogCats, object : BlogCatAdapter.OnItemClickListener
        {
            // Hides the empty message and the old list and shows the spinner until loadData's
            // reply arrives. Resetting the page to 0 makes the first page of the new category the
            // one requested.
            override fun onItemClick(category: BlogCategory)
            {
                view.findViewById<TextView>(R.id.noItems).visibility = View.GONE
                view.findViewById<RecyclerView>(R.id.blog).visibility = View.GONE
                view.findViewById<View>(R.id.blogLoading).visibility = View.VISIBLE
                blogCurrentPage = 0
                loadData(category.id)
            }
        })
    }

    private fun setupBlog()
    {
        if (!isOk()) return
        val layoutManager = LinearLayoutManager(activity)
        val itemDecoration = EasyItemDecoration.Builder().setDrawDivider_2(false).setDividerWidth(5.0F).setDrawStartDivider_2(false).setDrawEndDivider_2(false).build()
        view.findViewById<RecyclerView>(R.id.blog).addItemDecoration(itemDecoration)
        view.findViewById<RecyclerView>(R.id.blog).isNestedScrollingEnabled = false
        view.findViewById<RecyclerView>(R.id.blog).layoutManager = layoutManager
    }

    private fun initBlog()
    {
        // The adapter is given the NestedScrollView that holds the list, along with the shared
        // blogItems list it displays.
        val adapter = BlogAdapter(requireContext(), view.findViewById<NestedScrollView>(R.id.blogContainer), blogItems, object : BlogAdapter.OnItemClickListener
        {
            override fun onItemClick(blog: Blog)
            {
                val intent = Intent(activity, BlogView::class.java)
                intent.putExtra("id", blog.id)
                intent.putExtra("title", blog.title)
                startActivity(intent)
            }
        })
        // For example, with blogTotal 25 and 10 items loaded, paging is enabled. With 10 of 10
        // loaded, no listener is set and the list never asks for more.
        if (blogTotal > blogItems.size)
        {
            adapter.setOnLoadMoreListener(object : Interfaces.OnLoadMoreListener
            {
                override fun onLoadMore()
                {
                    // The page is raised before the URL is built. Going from 0 to 1 requests
                    // mainUrl + "mobile/get/blog/1", or the category path if one was chosen.
                    blogCurrentPage++
                    view.findViewById<View>(R.id.loadMorePB).visibility = View.VISIBLE
                    AndroidNetworking.get(Network().mainUrl + baseUrl + blogCurrentPage.toString()).setPriority(Priority.HIGH).build().getAsJSONObject(object : JSONObjectRequestListener
                    {
                        override fun onResponse(response: JSONObject?)
                        {
                            view.findViewById<View>(R.id.loadMorePB).visibility = View.GONE
                            val array = response!!.getJSONArray("blog")
                            // An empty page tells the adapter that loading is complete, and the
                            // loop below then adds nothing.
                            if (array.length() == 0) adapter.setLoadCompleted()
                            for (i in 0 until array.length())
                            {
                                val item = array.getJSONObject(i)
                                val id: Int = item.getInt("id")
                                val title: String = item.getString("title")
                                val image: String = item.getString("image")
                                val summary: String = item.getString("summary")
                                val author: String = item.getString("author")
                                val comments: String = item.getString("comments")
                                val date: String = item.getString("date")
                                blogItems.add(Blog(id, title, image, summary, author, comments, date))
                                // Each post is announced at its own index, the last position after
                                // the add, so existing rows are not rebound.
                                adapter.notifyItemInserted(blogItems.size - 1)
                            }
                            // setLoaded runs after a page arrives and also in onError, so each
                            // load-more attempt ends with this call.
                            adapter.setLoaded()
                            // Scroll a little so the newly loaded posts come into view
                            Handler().postDelayed(object : Runnable
                            {
                                override fun run()
                                {
                                    if (!isOk()) return
                                    // After a 100 ms delay the container scrolls down by 75 sdp.
                                    // The isOk check skips this if the fragment was detached in
                                    // the meantime.
                                    view.findViewById<NestedScrollView>(R.id.blogContainer).smoothScrollBy(0, General().getSdp(activity!!, 75))
                                }
                            }, 100)
                        }

                        override fun onError(anError: ANError?)
                        {
                            // The failed page is asked for again on the next scroll to the end.
                            view.findViewById<View>(R.id.loadMorePB).visibility = View.GONE
                            // The counter is lowered so it matches the last page that actually
                            // arrived.
                            blogCurrentPage--
                            adapter.setLoaded()
                            // Errors are reported only while an activity is still available to
                            // show them.
                            if (isOk()) General().handleConnectionErrors(activity!!, anError)
                        }
                    })
                }
            })
        }
        view.findViewById<RecyclerView>(R.id.blog).adapter = adapter
    }

    private fun loadData(categoryId: Int)
    {
        // Category id 0 lists posts of all categories
        baseUrl = if (categoryId == 0)
        {
            "mobile/get/blog/"
        } else
        {
            "mobile/get/blog/cat/$categoryId/"
        }
        // blogCurrentPage is 0 here when this is called from the category click, so the first page
        // of the category is fetched.
        AndroidNetworking.get(Network().mainUrl + baseUrl + blogCurrentPage.toString()).setPriority(Priority.HIGH).build().getAsJSONObject(object : JSONObjectRequestListener
        {
            override fun onResponse(response: JSONObject?)
            {
                // A reply that comes after the screen is gone is dropped.
                if (!isOk()) return
                view.findViewById<View>(R.id.loadMorePB).visibility = View.GONE
                view.findViewById<View>(R.id.blogLoading).visibility = View.GONE
                view.findViewById<RecyclerView>(R.id.blog).visibility = View.VISIBLE
                // The shared list is cleared first, so the new category's posts replace the old
                // ones instead of being added to them.
                blogItems.clear()
                val array = response!!.getJSONArray("blog")
                // The new total decides, in initBlog, whether the rebuilt adapter gets a load-more
                // listener.
                blogTotal = response.getInt("postsTotal")
                for (i in 0 until array.length())
                {
                    val item = array.getJSONObject(i)
                    val id: Int = item.getInt("id")
                    val title: String = item.getString("title")
                    val image: String = item.getString("image")
                    val summary: String = item.getString("summary")
                    val author: String = item.getString("author")
                    val comments: String = item.getString("comments")
                    val date: String = item.getString("date")
                    blogItems.add(Blog(id, title, image, summary, author, comments, date))
                }
                if (blogItems.size == 0) view.findViewById<TextView>(R.id.noItems).visibility = View.VISIBLE
                // A fresh adapter is built rather than notifying the old one, which re-runs the
                // paging check against the new blogTotal.
                initBlog()
            }

            override fun onError(anError: ANError?)
            {
                // On failure the views are left as the click handler set them, and the error is
                // passed to handleConnectionErrors only when attached.
                if (isOk()) General().handleConnectionErrors(activity!!, anError)
            }
        })
    }

    /**
     * True only while the fragment is added and has an activity. The callbacks use it to avoid
     * touching a detached fragment.
     */
    fun isOk(): Boolean
    {
        return isAdded && activity != null
    }
}
