/*
 * Shows donation records in a RecyclerView: each row has a title, a price, a date split into
 * number and text, a colored status and a details panel that expands when tapped. The adapter also
 * drives paging. A scroll listener on the enclosing NestedScrollView calls the load-more listener,
 * and the `loading` and `loadCompleted` flags limit how often it is called. The caller registers
 * the listener with setOnLoadMoreListener, appends to `items` and notifies the adapter. It then
 * calls setLoaded to allow the next request, or setLoadCompleted to stop requests for good.
 */
package ir.calvinor.apl.Adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Interfaces
import ir.calvinor.apl.R

import java.util.ArrayList

import com.github.florent37.viewanimator.ViewAnimator

class DonationsAdapter(
        private val activity: Activity,
        scrollView: NestedScrollView,
        val items: ArrayList<ir.calvinor.apl.Models.Donations>,
        itemWidth: Int,
        private val clickListener: OnItemClickListener
) : RecyclerView.Adapter<DonationsAdapter.ViewHolder>() {

    /**
     * Lateinit, so the scroll listener checks isInitialized before calling it. If the bottom is
     * reached before registration, `loading` still becomes true and nothing more is requested
     * until setLoaded is called.
     */
    private lateinit var onLoadMoreListener: Interfaces.OnLoadMoreListener

    /**
     * Becomes true when a page request fires and is cleared only by setLoaded, so repeated scroll
     * events at the bottom produce a single request.
     */
    private var loading = false
    /**
     * Nothing in this class resets it, so once setLoadCompleted runs the load-more listener is
     * never called again.
     */
    private var loadCompleted = false

    /**
     * Row width in pixels, produced in init by General().getSdp from the constructor's itemWidth.
     */
    private val itemWidth: Int
    private val imageRoundPX: Int

    interface OnItemClickListener {
        fun onItemClick(item: ir.calvinor.apl.Models.Donations)
    }

    init {
        // Request the next page once the scroll view reaches its bottom while scrolling down
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { view, _, scrollY, _, oldScrollY ->
            if (view.getChildAt(view.childCount - 1) != null) {
                // The bottom is reached when scrollY covers the last child's height minus the
                // viewport's height. For example, with a 2000 px child and an 800 px viewport,
                // that is scrollY >= 1200. scrollY > oldScrollY limits this to downward scrolling,
                // and scrollY > 0 excludes the resting top position.
                if (scrollY >= view.getChildAt(view.childCount - 1).measuredHeight - view.measuredHeight && scrollY > oldScrollY && scrollY > 0 && !loading && !loadCompleted) {
                    loading = true
                    if (::onLoadMoreListener.isInitialized)
                        onLoadMoreListener.onLoadMore()
                }
            }
        })

        this.itemWidth = General().getSdp(activity, itemWidth)
        this.imageRoundPX = General().getSdp(activity, 2)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(activity).inflate(R.layout.donations_item1, parent, false)
        // A non-positive itemWidth keeps the width defined by the inflated layout.
        if (itemWidth > 0)
            v.layoutParams.width = itemWidth
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Holders are recycled, so the click listener is set again on every bind and captures the
        // current holder.
        val item = items[position]
        // Tapping an item expands or collapses its details with a height animation
        holder.itemView.setOnClickListener {
            // Measuring with UNSPECIFIED specs gives the details panel's natural height, which is
            // the end value when expanding and the start value when collapsing.
            holder.donationsDetailsContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            if (holder.donationsDetailsContainer.visibility == View.GONE) {
                // Height is zeroed before the panel becomes visible so it does not appear at full
                // size before the animation starts.
                holder.donationsDetailsContainer.layoutParams.height = 0
                holder.donationsDetailsContainer.visibility = View.VISIBLE
                ViewAnimator
                        .animate(holder.donationsDetailsContainer)
                        .height(0F, holder.donationsDetailsContainer.measuredHeight.toFloat())
                        .duration(200)
                        .start().onStop {
                            // After the 200 ms animation, WRAP_CONTENT lets the panel follow later
                            // changes in its content.
                            holder.donationsDetailsContainer.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        }
            } else {
                holder.donationsDetailsContainer.layoutParams.height = 0
                ViewAnimator
                        .animate(holder.donationsDetailsContainer)
                        .height(holder.donationsDetailsContainer.measuredHeight.toFloat(), 0F)
                        .duration(200)
                        .start().onStop {
                            holder.donationsDetailsContainer.layoutParams.height = 0
                            // GONE makes the next tap take the expand branch.
                            holder.donationsDetailsContainer.visibility = View.GONE
                        }
            }
        }

        holder.donationsTitle.text = item.title
        holder.donationsPrice.text = item.price

        val dateStr = item.dateString

        // Split the date into its numeric part and its textual part
        holder.donationsDateNum.text = dateStr.replace(Regex("\\D+"), "").trim()
        holder.donationsDateText.text = dateStr.replace(Regex("\\d+"), "").trim()

        holder.donationsStatus.text = item.statusString
        // Codes 0, 1 and 2 map to danger, success and info. Any other value changes no colors, so
        // the views keep whatever they showed before.
        when (item.status) {
            0 -> {
                holder.donationsStatusBar.setBackgroundColor(activity.resources.getColor(R.color.danger))
                holder.donationsStatusBar2.setBackgroundColor(activity.resources.getColor(R.color.danger))
                holder.donationsStatusBar3.setBackgroundColor(activity.resources.getColor(R.color.danger))
                holder.donationsStatus.setBackgroundResource(R.drawable.donations_status_danger)
            }
            1 -> {
                holder.donationsStatusBar.setBackgroundColor(activity.resources.getColor(R.color.success))
                holder.donationsStatusBar2.setBackgroundColor(activity.resources.getColor(R.color.success))
                holder.donationsStatusBar3.setBackgroundColor(activity.resources.getColor(R.color.success))
                holder.donationsStatus.setBackgroundResource(R.drawable.donations_status_success)
            }
            2 -> {
                holder.donationsStatusBar.setBackgroundColor(activity.resources.getColor(R.color.info))
                holder.donationsStatusBar2.setBackgroundColor(activity.resources.getColor(R.color.info))
                holder.donationsStatusBar3.setBackgroundColor(activity.resources.getColor(R.color.info))
                holder.donationsStatus.setBackgroundResource(R.drawable.donations_status_info)
            }
        }

        holder.donationsTransactionId.text = item.transactionId
        holder.donationsDate.text = item.date
    }

    override fun getItemCount(): Int {
        // Reads the list directly, so appended items appear only after the caller notifies the
        // adapter.
        return items.size
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val donationsTitle: TextView = view.findViewById(R.id.donationsTitle)
        val donationsPrice: TextView = view.findViewById(R.id.donationsPrice)
        val donationsStatusBar: View = view.findViewById(R.id.donationsStatusBar)
        val donationsStatusBar2: View = view.findViewById(R.id.donationsStatusBar2)
        val donationsStatusBar3: View = view.findViewById(R.id.donationsStatusBar3)
        val donationsDateContainer: View = view.findViewById(R.id.donationsDateContainer)
        val donationsDateNum: TextView = view.findViewById(R.id.donationsDateNum)
        val donationsDateText: TextView = view.findViewById(R.id.donationsDateText)
        val donationsDetailsContainer: LinearLayout = view.findViewById(R.id.donationsDetailsContainer)
        val donationsTransactionId: TextView = view.findViewById(R.id.donationsTransactionId)
        val donationsStatus: TextView = view.findViewById(R.id.donationsStatus)
        val donationsDate: TextView = view.findViewById(R.id.donationsDate)

        fun bindItemClick(item: ir.calvinor.apl.Models.Donations, listener: OnItemClickListener) {
            itemView.setOnClickListener { listener.onItemClick(item) }
        }
    }

    /**
     * Clears `loading` so the next bottom-of-scroll event may request another page.
     */
    fun setLoaded() {
        loading = false
    }

    fun setLoadCompleted() {
        loadCompleted = true
    }

    /**
     * Replaces any earlier listener.
     */
    fun setOnLoadMoreListener(onLoadMoreListener: Interfaces.OnLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener
    }
}
