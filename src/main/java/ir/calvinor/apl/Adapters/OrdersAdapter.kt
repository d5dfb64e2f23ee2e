/*
 * Shows a list of orders in a RecyclerView and asks for more pages when the surrounding
 * NestedScrollView is scrolled down to its bottom. The init block hooks the scroll listener: it
 * sets loading to true and calls onLoadMoreListener, and it stays silent until the caller calls
 * setLoaded, or for good after setLoadCompleted. Each bound row fills its texts from an Orders
 * item and colours three status bars by status code. Tapping a row animates its details section
 * open or shut. The details button passes the item to the OnDetailsButtonListener given in the
 * constructor.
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

import com.github.florent37.viewanimator.AnimationListener
import com.github.florent37.viewanimator.ViewAnimator

import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Interfaces
import ir.calvinor.apl.Models.Orders
import ir.calvinor.apl.R

import java.util.ArrayList

class OrdersAdapter(private val activity: Activity, scrollView: NestedScrollView, private val items: ArrayList<Orders>,
                    itemWidth: Int,
                    private val clickListener: OnDetailsButtonListener) : RecyclerView.Adapter<OrdersAdapter.ViewHolder>() {
    /**
     * Holds the width converted by getSdp; onCreateViewHolder applies it only when it is positive
     * and otherwise keeps the width from the layout.
     */
    private val itemWidth: Int
    private val imageRoundPX: Int
    /**
     * Set to true when a page is requested and cleared only by setLoaded, so further scrolls at
     * the bottom request nothing until then.
     */
    private var loading: Boolean = false
    /**
     * Once set by setLoadCompleted it is never reset, so no later scroll requests a page.
     */
    private var loadCompleted: Boolean = false
    private lateinit var onLoadMoreListener: Interfaces.OnLoadMoreListener

    init {
        this.itemWidth = General().getSdp(activity, itemWidth)
        imageRoundPX = General().getSdp(activity, 2)
        // Request the next page once the scroll view reaches the bottom while scrolling down
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, _, scrollY, _, oldScrollY ->
            val view = v.getChildAt(v.childCount - 1)
            if (view != null) {
                // The largest scroll offset, found as the content child's height minus the
                // viewport's height; for content 2000 px tall in an 800 px viewport it is 1200, so
                // scrollY 1200 counts as the bottom.
                val diff = view.measuredHeight - v.measuredHeight
                // Fires only on a downward move that reaches the bottom; the scrollY > 0 check
                // stops a request at the top when the content is no taller than the viewport and
                // diff is zero or negative.
                if (scrollY >= diff && scrollY > oldScrollY && scrollY > 0) {
                    if (!loading && !loadCompleted) {
                        loading = true
                        // isInitialized avoids touching the lateinit listener before
                        // setOnLoadMoreListener has run.
                        if (this::onLoadMoreListener.isInitialized)
                            onLoadMoreListener.onLoadMore()
                    }
                }
            }
        })
    }

    /**
     * Looks up every row view once, and each holder builds its own details button and puts it into
     * the button container.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ordersTitle: TextView = view.findViewById(R.id.ordersTitle)
        val ordersPrice: TextView = view.findViewById(R.id.ordersPrice)
        val ordersStatusBar: View = view.findViewById(R.id.ordersStatusBar)
        val ordersStatusBar2: View = view.findViewById(R.id.ordersStatusBar2)
        val ordersStatusBar3: View = view.findViewById(R.id.ordersStatusBar3)
        val ordersDateContainer: View = view.findViewById(R.id.ordersDateContainer)
        val ordersDateNum: TextView = view.findViewById(R.id.ordersDateNum)
        val ordersDateText: TextView = view.findViewById(R.id.ordersDateText)
        val ordersDetailsContainer: LinearLayout = view.findViewById(R.id.ordersDetailsContainer)
        val ordersTransactionId: TextView = view.findViewById(R.id.ordersTransactionId)
        val ordersStatus: TextView = view.findViewById(R.id.ordersStatus)
        val ordersDate: TextView = view.findViewById(R.id.ordersDate)
        val ordersDetailsButtonContainer: FrameLayout = view.findViewById(R.id.ordersDetailsButtonContainer)
        val ordersDetailsButton: View = General().addButton(activity, "مشاهده جزئیات", Enums.ButtonSize.MEDIUM, Enums.ButtonColor.BLUE, true)

        init {
            ordersDetailsButtonContainer.addView(ordersDetailsButton)
        }

        fun bindDetailsButtonClick(item: Orders, listener: OnDetailsButtonListener) {
            listener.onButtonClick(item)
        }
    }

    interface OnDetailsButtonListener {
        fun onButtonClick(item: Orders)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflating against the parent without attaching gives the view the parent's layout
        // params, which the width change below writes into.
        val view = LayoutInflater.from(activity).inflate(R.layout.orders_item, parent, false)
        if (itemWidth > 0) {
            view.layoutParams.width = itemWidth
        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        // Tapping the item expands or collapses the details section with a height animation
        holder.itemView.setOnClickListener {
            // Measuring with UNSPECIFIED in both directions gives the natural full height of the
            // details section, whatever its current height or visibility.
            holder.ordersDetailsContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            if (holder.ordersDetailsContainer.visibility == View.GONE) {
                // Setting the height to zero before showing the section stops it appearing at full
                // height for a frame before the animation runs.
                holder.ordersDetailsContainer.layoutParams.height = 0
                holder.ordersDetailsContainer.visibility = View.VISIBLE
                val targetHeight = holder.ordersDetailsContainer.measuredHeight

                ViewAnimator
                        .animate(holder.ordersDetailsContainer)
                        .height(0f, targetHeight.toFloat())
                        .duration(200)
                        .start()
                        .onStop(object : AnimationListener.Stop {
                            override fun onStop() {
                                // Going back to WRAP_CONTENT after expanding lets the section
                                // resize if its content changes later.
                                holder.ordersDetailsContainer.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                            }
                        })
            } else {
                holder.ordersDetailsContainer.layoutParams.height = 0
                // measuredHeight still holds the value from the measure call above, because
                // changing layout params does not measure again, so the collapse starts from the
                // full height.
                val targetHeight = holder.ordersDetailsContainer.measuredHeight
                ViewAnimator
                        .animate(holder.ordersDetailsContainer)
                        .height(targetHeight.toFloat(), 0f)
                        .duration(200)
                        .start()
                        .onStop(object : AnimationListener.Stop {
                            override fun onStop() {
                                holder.ordersDetailsContainer.layoutParams.height = 0
                                // GONE marks the section as collapsed, so the next tap takes the
                                // expand branch.
                                holder.ordersDetailsContainer.visibility = View.GONE
                            }
                        })
            }
        }

        // Set again on every bind, so a reused holder reports the item now at this position and
        // not an earlier one.
        holder.ordersDetailsButton.setOnClickListener {
            holder.bindDetailsButtonClick(item, clickListener)
        }

        holder.ordersTitle.text = item.orderId.toString()
        holder.ordersPrice.text = item.price

        val dateString = item.dateString
        // Keeps only the digits and drops the other characters; the next line keeps only the rest,
        // so "5 days" becomes "5" and "days".
        holder.ordersDateNum.text = dateString.replace("\\D+".toRegex(), "").trim()
        holder.ordersDateText.text = dateString.replace("\\d+".toRegex(), "").trim()

        holder.ordersStatus.text = item.statusString
        // Maps status codes 0 to 5 onto four colours; any other value matches no branch and
        // changes neither the bar colours nor the status background.
        when (item.status) {
            0, 1 -> {
                holder.ordersStatusBar.setBackgroundColor(activity.resources.getColor(R.color.success))
                holder.ordersStatusBar2.setBackgroundColor(activity.resources.getColor(R.color.success))
                holder.ordersStatusBar3.setBackgroundColor(activity.resources.getColor(R.color.success))
                holder.ordersStatus.setBackgroundResource(R.drawable.donations_status_success)
            }
            2 -> {
                holder.ordersStatusBar.setBackgroundColor(activity.resources.getColor(R.color.warning))
                holder.ordersStatusBar2.setBackgroundColor(activity.resources.getColor(R.color.warning))
                holder.ordersStatusBar3.setBackgroundColor(activity.resources.getColor(R.color.warning))
                holder.ordersStatus.setBackgroundResource(R.drawable.donations_status_warning)
            }
            3 -> {
                holder.ordersStatusBar.setBackgroundColor(activity.resources.getColor(R.color.info))
                holder.ordersStatusBar2.setBackgroundColor(activity.resources.getColor(R.color.info))
                holder.ordersStatusBar3.setBackgroundColor(activity.resources.getColor(R.color.info))
                holder.ordersStatus.setBackgroundResource(R.drawable.donations_status_info)
            }
            4, 5 -> {
                holder.ordersStatusBar.setBackgroundColor(activity.resources.getColor(R.color.danger))
                holder.ordersStatusBar2.setBackgroundColor(activity.resources.getColor(R.color.danger))
                holder.ordersStatusBar3.setBackgroundColor(activity.resources.getColor(R.color.danger))
                holder.ordersStatus.setBackgroundResource(R.drawable.donations_status_danger)
            }
        }

        holder.ordersTransactionId.text = item.transactionId
        holder.ordersDate.text = item.date
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Returns the list the adapter reads from, so the caller changes its contents through this
     * same list.
     */
    fun getItems():ArrayList<Orders>{
        return items
    }

    /**
     * The page loader calls this once a page is handled, so the next scroll to the bottom can
     * request another page.
     */
    fun setLoaded() {
        loading = false
    }

    /**
     * Call this when no pages remain, which stops all further load requests.
     */
    fun setLoadCompleted() {
        loadCompleted = true
    }

    fun setOnLoadMoreListener(onLoadMoreListener: Interfaces.OnLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener
    }
}
