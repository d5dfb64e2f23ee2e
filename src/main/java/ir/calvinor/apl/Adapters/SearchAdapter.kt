/*
 * Shows search results as clickable search_item cards and loads each image through Glide with full
 * disk caching. It asks for further pages as an enclosing NestedScrollView nears its bottom. The
 * loading and loadCompleted flags gate those requests. The scroll listener sets loading, and the
 * caller clears it with setLoaded after appending items. The caller sets loadCompleted when
 * results run out, and removeAll resets both flags for a new query. Taps go to the
 * OnItemClickListener with the bound result.
 */
package ir.calvinor.apl.Adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Interfaces
import ir.calvinor.apl.Models.SearchResults
import ir.calvinor.apl.R

import java.util.ArrayList

class SearchAdapter(
    private val activity: Activity,
    scrollView: NestedScrollView,
    val items: ArrayList<SearchResults>,
    itemWidth: Int,
    private val clickListener: OnItemClickListener
) : RecyclerView.Adapter<SearchAdapter.ViewHolder>() {

    /**
     * Optional. Page requests are not forwarded until it is set.
     */
    private lateinit var onLoadMoreListener: Interfaces.OnLoadMoreListener
    private var loading = false
    private var loadCompleted = false

    /**
     * itemWidth is in sdp units; 0 or less keeps the row layout's own width.
     */
    private val itemWidth = General().getSdp(activity, itemWidth)

    /**
     * Receives the SearchResults item bound to the tapped row.
     */
    interface OnItemClickListener {
        fun onItemClick(item: SearchResults)
    }

    init {
        // Asks for the next page when the scroll view reaches the bottom of its last child while
        // scrolling down, once at a time until setLoaded, and never after setLoadCompleted.
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, _, scrollY, _, oldScrollY ->
            if (v.getChildAt(v.childCount - 1) != null) {
                // Example: a last child 3000 px tall in a 1000 px scroll view asks for a page once
                // a downward scroll reaches scrollY 2000.
                if (scrollY >= v.getChildAt(v.childCount - 1).measuredHeight - v.measuredHeight && scrollY > oldScrollY && scrollY > 0 && !loading && !loadCompleted) {
                    loading = true
                    if (::onLoadMoreListener.isInitialized)
                        onLoadMoreListener.onLoadMore()
                }
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.search_item, parent, false)
        // layoutParams exists here because inflate was given the parent, so assigning its width is
        // enough.
        if (itemWidth > 0)
            view.layoutParams.width = itemWidth
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // Glide replaces any earlier request on the same recycled ImageView, so a fast scroll does
        // not leave an old image in place.
        Glide.with(activity)
            .load(item.image)
            .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.placeholder))
            .into(holder.image)
        holder.title.text = item.title
        holder.category.text = item.category
        // The click listener is set again on every bind, so a recycled row reports its current
        // item.
        holder.itemView.setOnClickListener { clickListener.onItemClick(item) }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Empties the list for a new search, which pages again from its start.
     */
    fun removeAll() {
        items.clear()
        loading = false
        loadCompleted = false
        // A full refresh is needed because every position has gone.
        notifyDataSetChanged()
    }

    /**
     * Call after each page is added, so the next bottom scroll can ask again.
     */
    fun setLoaded() {
        loading = false
    }

    fun setLoadCompleted() {
        loadCompleted = true
    }

    fun setOnLoadMoreListener(onLoadMoreListener: Interfaces.OnLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    /**
     * Title line height is fixed once, when the holder is created.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.searchItemImage)
        val title: TextView = view.findViewById(R.id.searchItemTitle)
        val category: TextView = view.findViewById(R.id.searchItemCategory)
        init {
            General().setLineHeight(activity, title, 20)
        }
    }
}
