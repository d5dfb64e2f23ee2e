/*
 * Binds a list of Comment objects to comment_item rows and loads further pages as an enclosing
 * NestedScrollView nears its bottom. The scroll listener sets loading and calls the
 * OnLoadMoreListener. The caller then appends items, notifies the adapter and calls setLoaded, or
 * calls setLoadCompleted once no pages remain. items is the caller's own list and is read directly
 * by position, so any change to it must be followed by a notify call.
 */
package ir.calvinor.apl.Adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Interfaces
import ir.calvinor.apl.Models.Comment
import ir.calvinor.apl.R

import java.util.ArrayList

class CommentsAdapter(
    private val activity: Activity,
    scrollView: NestedScrollView,
    val items: ArrayList<Comment>
) : RecyclerView.Adapter<CommentsAdapter.ViewHolder>() {

    /**
     * Optional. The scroll listener checks isInitialized before calling it.
     */
    private lateinit var onLoadMoreListener: Interfaces.OnLoadMoreListener
    /**
     * True from a page request until setLoaded, which blocks repeat requests from further
     * scrolling.
     */
    private var loading = false
    /**
     * Nothing in this adapter resets it, so once set, paging stops for the adapter's lifetime.
     */
    private var loadCompleted = false

    init {
        // Asks for the next page when the scroll view reaches the bottom of its last child while
        // scrolling down, once at a time until setLoaded, and never after setLoadCompleted.
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, _, scrollY, _, oldScrollY ->
            if (v.getChildAt(v.childCount - 1) != null) {
                // Example: a last child 2000 px tall in an 800 px scroll view triggers once a
                // downward scroll reaches scrollY 1200.
                if (scrollY >= v.getChildAt(v.childCount - 1).measuredHeight - v.measuredHeight && scrollY > oldScrollY && scrollY > 0 && !loading && !loadCompleted) {
                    loading = true
                    if (::onLoadMoreListener.isInitialized)
                        onLoadMoreListener.onLoadMore()
                }
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflated with attachToRoot false, because the RecyclerView adds the row itself.
        return ViewHolder(LayoutInflater.from(activity).inflate(R.layout.comment_item, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        holder.comment.text = item.comment
        holder.date.text = item.date
        // The reply box shows only for a comment that has been answered.
        if (item.reply.isNotEmpty()) {
            holder.reply.text = item.reply
            holder.replyContainer.visibility = View.VISIBLE
        } else {
            // Set back to GONE explicitly because a recycled holder may still show the previous
            // item's reply.
            holder.replyContainer.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.commentItemName)
        val comment: TextView = view.findViewById(R.id.commentItemComment)
        val date: TextView = view.findViewById(R.id.commentItemDate)
        val replyContainer: View = view.findViewById(R.id.commentItemReplyContainer)
        val reply: TextView = view.findViewById(R.id.commentItemReply)
        /**
         * Line height is set once per holder rather than on every bind, since it does not depend
         * on the item.
         */
        init {
            General().setLineHeight(activity, comment, 17)
            General().setLineHeight(activity, reply, 17)
        }
    }

    /**
     * Call after each page is added, so the next bottom scroll can ask again.
     */
    fun setLoaded() {
        loading = false
    }

    /**
     * Call when the server reports no further pages. The loading flag is left as it is.
     */
    fun setLoadCompleted() {
        loadCompleted = true
    }

    fun setOnLoadMoreListener(onLoadMoreListener: Interfaces.OnLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener
    }
}
