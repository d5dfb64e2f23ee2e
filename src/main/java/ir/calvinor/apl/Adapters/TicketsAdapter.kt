/*
 * Binds ticket items into expandable RecyclerView cards and asks for more pages as an outer
 * NestedScrollView is scrolled. The adapter watches that scroll view. When the user scrolls down
 * to its bottom, it sets a loading flag and calls the registered load-more listener. The caller
 * must call setLoaded after appending items, or no further request fires, and setLoadCompleted to
 * stop requests for good. Tapping a bound card animates its details section open or shut, and the
 * card's details button passes the ticket to the OnDetailsButtonListener given at construction.
 */
package ir.calvinor.apl.Adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import com.github.florent37.viewanimator.ViewAnimator

import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Interfaces
import ir.calvinor.apl.Models.Tickets
import ir.calvinor.apl.R

/**
 * The incoming itemWidth is converted with General().getSdp in init before use. items is the list
 * that is displayed, and removeAll clears it.
 */
class TicketsAdapter(private val activity: Activity, scrollView: NestedScrollView, val items: ArrayList<Tickets>, itemWidth: Int, private val clickListener: OnDetailsButtonListener) : RecyclerView.Adapter<TicketsAdapter.ViewHolder>()
{
    /**
     * Blocks repeat load-more calls while one page is pending; only setLoaded clears it.
     */
    private var loading: Boolean = false
    /**
     * Once true, scrolling never asks for more pages; nothing in this class sets it back to false.
     */
    private var loadCompleted: Boolean = false
    private lateinit var onLoadMoreListener: Interfaces.OnLoadMoreListener
    private val itemWidth: Int
    private val imageRoundPX: Int

    init
    {
        // Request more items once the scroll view reaches its bottom while scrolling down
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { view, scrollX, scrollY, oldScrollX, oldScrollY ->
            if (view.getChildAt(view.childCount - 1) != null)
            {
                // The last child's height minus the viewport height is the largest scroll offset.
                // For example, with content of 2000 and a viewport of 800, this fires when scrollY
                // reaches 1200 while moving down. Requiring scrollY > 0 keeps content shorter than
                // the viewport from firing at the top.
                if (scrollY >= view.getChildAt(view.childCount - 1).measuredHeight - view.measuredHeight &&
                        scrollY > oldScrollY && scrollY > 0 && !loading && !loadCompleted)
                {
                    // The flag is set before the listener check, so without a listener it stays
                    // true until setLoaded is called.
                    loading = true

                    // Calling onLoadMore on the lateinit field before setOnLoadMoreListener would
                    // throw, hence the check.
                    if (::onLoadMoreListener.isInitialized)
                    {
                        onLoadMoreListener.onLoadMore()
                    }
                }
            }
        })

        this.itemWidth = General().getSdp(activity, itemWidth)
        this.imageRoundPX = General().getSdp(activity, 2)
    }

    fun removeAll()
    {
        // The range count is read before clearing, so it matches the rows that are being removed.
        this.notifyItemRangeRemoved(0, this.items.size)
        this.items.clear()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
    {
        val ticketsItemTitle: TextView = view.findViewById(R.id.ticketsItemTitle)
        val ticketsItemStatus: TextView = view.findViewById(R.id.ticketsItemStatus)
        val ticketsItemStatus2: TextView = view.findViewById(R.id.ticketsItemStatus2)
        val ticketsItemStatusBar: View = view.findViewById(R.id.ticketsItemStatusBar)
        val ticketsItemStatusBar2: View = view.findViewById(R.id.ticketsItemStatusBar2)
        val ticketsItemStatusBar3: View = view.findViewById(R.id.ticketsItemStatusBar3)
        val ticketsItemDateContainer: View = view.findViewById(R.id.ticketsItemDateContainer)
        val ticketsItemDateNum: TextView = view.findViewById(R.id.ticketsItemDateNum)
        val ticketsItemDateText: TextView = view.findViewById(R.id.ticketsItemDateText)
        val ticketsItemDetailsContainer: LinearLayout = view.findViewById(R.id.ticketsItemDetailsContainer)
        val ticketsItemId: TextView = view.findViewById(R.id.ticketsItemId)
        val ticketsItemDate: TextView = view.findViewById(R.id.ticketsItemDate)
        val ticketsItemDetailsButtonContainer: FrameLayout = view.findViewById(R.id.ticketsItemDetailsButtonContainer)
        /**
         * The button is built in code and added to its container once per holder. Recycled holders
         * keep it, and onBindViewHolder replaces its click listener.
         */
        val ticketsItemDetailsButton = General().addButton(activity, "مشاهده پیام ها", Enums.ButtonSize.MEDIUM, Enums.ButtonColor.BLUE, true); init {
            this.ticketsItemDetailsButtonContainer.addView(this.ticketsItemDetailsButton)
        }

        fun bindDetailsButtonClick(item: Tickets, listener: OnDetailsButtonListener)
        {
            listener.onButtonClick(item)
        }
    }

    interface OnDetailsButtonListener
    {
        fun onButtonClick(item: Tickets)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
    {
        val view = LayoutInflater.from(activity).inflate(R.layout.tickets_item, parent, false)

        // Only a positive converted width overrides the width from the layout file.
        if (itemWidth > 0)
        {
            view.layoutParams.width = itemWidth
        }

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int)
    {
        val item = items[position]

        // Re-registered on each bind so the toggle acts on this holder's current views.
        holder.itemView.setOnClickListener {
            // Measuring with UNSPECIFIED gives the container's natural content height whatever its
            // current layout height is, and that height is used as the animation end point.
            holder.ticketsItemDetailsContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

            if (holder.ticketsItemDetailsContainer.visibility == View.GONE)
            {
                // Starting at zero height before making it visible keeps the section from showing
                // at full size for a frame.
                holder.ticketsItemDetailsContainer.layoutParams.height = 0
                holder.ticketsItemDetailsContainer.visibility = View.VISIBLE

                val animationHeight = holder.ticketsItemDetailsContainer.measuredHeight

                ViewAnimator
                    .animate(holder.ticketsItemDetailsContainer)
                    .height(0.toFloat(), animationHeight.toFloat())
                    .duration(200)
                    .start()
                    ?.onStop {
                        // Restoring WRAP_CONTENT after the animation lets the section resize if
                        // its content changes.
                        holder.ticketsItemDetailsContainer.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    }
            }
            else
            {

                // The layout height is zeroed here, but the animation starts from the measured
                // natural height, so the shrink still begins at full size.
                holder.ticketsItemDetailsContainer.layoutParams.height = 0

                val animationHeight = holder.ticketsItemDetailsContainer.measuredHeight

                ViewAnimator
                    .animate(holder.ticketsItemDetailsContainer)
                    .height(animationHeight.toFloat(), 0.toFloat())
                    .duration(200)
                    .start()
                    ?.onStop {
                        holder.ticketsItemDetailsContainer.layoutParams.height = 0
                        // Hiding it only when the animation stops lets the next tap take the
                        // expand branch.
                        holder.ticketsItemDetailsContainer.visibility = View.GONE
                    }
            }
        }

        holder.ticketsItemDetailsButton.setOnClickListener {
            holder.bindDetailsButtonClick(item, clickListener)
        }

        holder.ticketsItemTitle.text = item.subject
        holder.ticketsItemStatus.text = item.statusString
        holder.ticketsItemStatus2.text = item.statusString

        // Stripping non-digits and then digits splits a string such as "12 days ago" into "12" and
        // "days ago".
        holder.ticketsItemDateNum.text = item.dateString.replace("\\D+".toRegex(), "").trim()
        holder.ticketsItemDateText.text = item.dateString.replace("\\d+".toRegex(), "").trim()

        // Values 0, 1 and 2 select the warning, success and danger styles. Any other value changes
        // no colors, so the views keep whatever they had before.
        when (item.status)
        {
            0 ->
            {
                holder.ticketsItemStatusBar.setBackgroundColor(activity.resources.getColor(R.color.warning))
                holder.ticketsItemStatusBar2.setBackgroundColor(activity.resources.getColor(R.color.warning))
                holder.ticketsItemStatusBar3.setBackgroundColor(activity.resources.getColor(R.color.warning))
                holder.ticketsItemStatus2.setBackgroundResource(R.drawable.donations_status_warning)
            }

            1 ->
            {
                holder.ticketsItemStatusBar.setBackgroundColor(activity.resources.getColor(R.color.success))
                holder.ticketsItemStatusBar2.setBackgroundColor(activity.resources.getColor(R.color.success))
                holder.ticketsItemStatusBar3.setBackgroundColor(activity.resources.getColor(R.color.success))
                holder.ticketsItemStatus2.setBackgroundResource(R.drawable.donations_status_success)
            }

            2 ->
            {
                holder.ticketsItemStatusBar.setBackgroundColor(activity.resources.getColor(R.color.danger))
                holder.ticketsItemStatusBar2.setBackgroundColor(activity.resources.getColor(R.color.danger))
                holder.ticketsItemStatusBar3.setBackgroundColor(activity.resources.getColor(R.color.danger))
                holder.ticketsItemStatus2.setBackgroundResource(R.drawable.donations_status_danger)
            }
        }

        holder.ticketsItemId.text = item.id.toString()
        holder.ticketsItemDate.text = item.date
    }

    override fun getItemCount(): Int
    {
        return items.size
    }

    /**
     * Call after new items are appended so the next scroll to the bottom can request another page.
     */
    fun setLoaded()
    {
        loading = false
    }

    /**
     * Call when no pages remain; further requests stop.
     */
    fun setLoadCompleted()
    {
        loadCompleted = true
    }

    /**
     * Without a listener, reaching the bottom only sets the loading flag.
     */
    fun setOnLoadMoreListener(onLoadMoreListener: Interfaces.OnLoadMoreListener)
    {
        this.onLoadMoreListener = onLoadMoreListener
    }
}
