/*
 * Shows a list of Deposits as expandable cards in a RecyclerView, and asks for more data when an
 * enclosing NestedScrollView is scrolled to its bottom. The scroll listener set in init sets
 * loading and then calls the OnLoadMoreListener. The caller must call setLoaded once the new page
 * is handled before another request can fire, and setLoadCompleted stops all further requests.
 * Each bound row opens or closes its details container with a 200 ms height animation on tap, and
 * colors its status bars and badge from model.status.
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
import com.github.florent37.viewanimator.ViewAnimator
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Interfaces
import ir.calvinor.apl.Models.Deposits
import ir.calvinor.apl.R

class DepositsAdapter(
    private val activity: Activity,
    scrollView: NestedScrollView,
    val items: ArrayList<Deposits>,
    itemWidth: Int,
    private val clickListener: OnItemClickListener
) : RecyclerView.Adapter<DepositsAdapter.ViewHolder>() {

    /**
     * Width given in the caller's units and converted through General().getSdp; a result of zero
     * or less leaves the inflated layout's own width in onCreateViewHolder.
     */
    private val itemWidth = General().getSdp(activity, itemWidth)
    private val imageRoundPX = General().getSdp(activity, 2)
    private var onLoadMoreListener: Interfaces.OnLoadMoreListener? = null
    /**
     * True from the moment a page is requested until setLoaded is called, so repeated scroll
     * events during a fetch do not request again.
     */
    private var loading: Boolean = false
    /**
     * Once set, no later scroll requests a page; nothing in this class clears it.
     */
    private var loadCompleted: Boolean = false

    init {
        // Request the next page once the scroll view reaches its bottom while scrolling down
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, _, scrollY, _, oldScrollY ->
            if (v.getChildAt(v.childCount - 1) != null) {
                // Bottom test: with a 2000 px child in an 800 px viewport, this passes at scrollY
                // 1200 or more, and only while scrollY is growing.
                if (scrollY >= v.getChildAt(v.childCount - 1).measuredHeight - v.measuredHeight && scrollY > oldScrollY) {
                    // Content shorter than the viewport gives a negative threshold (500 - 800 =
                    // -300), so this check keeps a scroll offset of zero from triggering a load.
                    if (scrollY > 0) {
                        if (!loading && !loadCompleted) {
                            // Set before the callback, so it stays true even if no listener is
                            // registered yet.
                            loading = true
                            if (onLoadMoreListener != null) {
                                onLoadMoreListener!!.onLoadMore()
                            }
                        }
                    }
                }
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DepositsAdapter.ViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.donations_item1, parent, false)
        if (itemWidth > 0) {
            view.layoutParams.width = itemWidth
        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = items[position]
        // Set again on every bind; the lambda reads views through the holder, so a recycled holder
        // toggles its current row.
        holder.itemView.setOnClickListener {
            // UNSPECIFIED specs measure the container at its natural height, which both branches
            // use as the animation's full size.
            holder.donationsDetailsContainer.measure(
                View.MeasureSpec.makeMeasureSpec(
                    0,
                    View.MeasureSpec.UNSPECIFIED
                ), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            if (holder.donationsDetailsContainer.visibility == View.GONE) {
                // Height is zeroed before the view becomes visible so it does not show at full
                // size before the animation starts.
                holder.donationsDetailsContainer.layoutParams.height = 0
                holder.donationsDetailsContainer.visibility = View.VISIBLE
                val measuredHeight = holder.donationsDetailsContainer.measuredHeight
                ViewAnimator
                    .animate(holder.donationsDetailsContainer)
                    .height(0f, measuredHeight.toFloat())
                    .duration(200)
                    .start()
                    .onStop {
                        // Back to WRAP_CONTENT after expanding so the container resizes if its
                        // contents change later.
                        holder.donationsDetailsContainer.layoutParams.height =
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    }
            } else {
                holder.donationsDetailsContainer.layoutParams.height = 0
                // measuredHeight still holds the full height from the measure call above; changing
                // layoutParams does not alter it until the next layout pass.
                val measuredHeight = holder.donationsDetailsContainer.measuredHeight
                ViewAnimator
                    .animate(holder.donationsDetailsContainer)
                    .height(measuredHeight.toFloat(), 0f)
                    .duration(200)
                    .start()
                    .onStop {
                        holder.donationsDetailsContainer.layoutParams.height = 0
                        // Leaving it GONE makes the next tap take the expand branch.
                        holder.donationsDetailsContainer.visibility = View.GONE
                    }
            }
        }

        holder.donationsTitle?.text = model.transferType
        holder.donationsPrice?.text = model.price
        val dateString = model.dateString
        // Keeps only the digits, and the next field keeps only the non-digits: "3 days" becomes
        // "3" and "days". All non-digits are removed, so "12/05" becomes "1205".
        holder.donationsDateNum?.text =
            dateString.replace("\\D+".toRegex(), "").trim()
        holder.donationsDateText?.text =
            dateString.replace("\\d+".toRegex(), "").trim()
        holder.donationsStatus.text = model.statusString
        // A status other than 0, 1 or 2 sets no colors, so the row keeps whatever colors its
        // recycled views last had.
        when (model.status) {
            0 -> {
                holder.donationsStatusBar.setBackgroundColor(
                    activity.resources.getColor(
                        R.color.danger
                    )
                )
                holder.donationsStatusBar2.setBackgroundColor(
                    activity.resources.getColor(
                        R.color.danger
                    )
                )
                holder.donationsStatusBar3.setBackgroundColor(
                    activity.resources.getColor(
                        R.color.danger
                    )
                )
                holder.donationsStatus.setBackgroundResource(R.drawable.donations_status_danger)
            }
            1 -> {
                holder.donationsStatusBar.setBackgroundColor(
                    activity.resources.getColor(
                        R.color.success
                    )
                )
                holder.donationsStatusBar2.setBackgroundColor(
                    activity.resources.getColor(
                        R.color.success
                    )
                )
                holder.donationsStatusBar3.setBackgroundColor(
                    activity.resources.getColor(
                        R.color.success
                    )
                )
                holder.donationsStatus.setBackgroundResource(R.drawable.donations_status_success)
            }
            2 -> {
                holder.donationsStatusBar.setBackgroundColor(
                    activity.resources.getColor(
                        R.color.info
                    )
                )
                holder.donationsStatusBar2.setBackgroundColor(
                    activity.resources.getColor(
                        R.color.info
                    )
                )
                holder.donationsStatusBar3.setBackgroundColor(
                    activity.resources.getColor(
                        R.color.info
                    )
                )
                holder.donationsStatus.setBackgroundResource(R.drawable.donations_status_info)
            }
        }
        holder.donationsTransactionId.text = model.trackingCode
        holder.donationsDate.text = model.date

    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Looks up each child view once per inflated layout, so binding reuses the cached references.
     */
    inner class ViewHolder : RecyclerView.ViewHolder {
        val donationsTitle: TextView
        val donationsPrice: TextView
        val donationsStatusBar: View
        val donationsStatusBar2: View
        val donationsStatusBar3: View
        val donationsDateContainer: View
        val donationsDateNum: TextView
        val donationsDateText: TextView
        val donationsDetailsContainer: LinearLayout
        val donationsTransactionId: TextView
        val donationsStatus: TextView
        val donationsDate: TextView

        constructor(view: View) : super(view) {
            donationsTitle = view.findViewById(R.id.donationsTitle)
            donationsPrice = view.findViewById(R.id.donationsPrice)
            donationsStatusBar = view.findViewById(R.id.donationsStatusBar)
            donationsStatusBar2 = view.findViewById(R.id.donationsStatusBar2)
            donationsStatusBar3 = view.findViewById(R.id.donationsStatusBar3)
            donationsDateContainer = view.findViewById(R.id.donationsDateContainer)
            donationsDateNum = view.findViewById(R.id.donationsDateNum)
            donationsDateText = view.findViewById(R.id.donationsDateText)
            donationsDetailsContainer = view.findViewById(R.id.donationsDetailsContainer)
            donationsTransactionId = view.findViewById(R.id.donationsTransactionId)
            donationsStatus = view.findViewById(R.id.donationsStatus)
            donationsDate = view.findViewById(R.id.donationsDate)
        }

        fun bindItemClick(item: Deposits, listener: OnItemClickListener) {
            // Replaces any listener on itemView, including the expand toggle set in
            // onBindViewHolder, if called after binding.
            itemView.setOnClickListener { listener.onItemClick(item) }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(item: Deposits)
    }

    fun setLoaded() {
        // Call after the requested page has been handled; until then the scroll listener will not
        // ask again.
        loading = false
    }

    fun setLoadCompleted() {
        loadCompleted = true
    }

    fun setOnLoadMoreListener(onLoadMoreListener: Interfaces.OnLoadMoreListener) {
        // Invoked from the scroll listener in init; only one listener is kept, and a later call
        // replaces it.
        this.onLoadMoreListener = onLoadMoreListener
    }
}
