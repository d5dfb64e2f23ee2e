/*
 * Shows a list of Funds as expandable cards and asks for more data when an outer NestedScrollView
 * reaches its bottom. The constructor attaches the scroll listener. When it fires, the adapter
 * sets loading and calls the OnLoadMoreListener. The caller must then append items and call
 * setLoaded before another request can start, or call setLoadCompleted to stop requests for good.
 * Tapping a card animates its details section open or shut. The details button hands the bound
 * item to OnDetailsButtonListener.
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
import ir.calvinor.apl.Models.Funds
import ir.calvinor.apl.R

class FundAdapter(private val activity: Activity, scrollView: NestedScrollView, val items: ArrayList<Funds>, itemWidth: Int, private val clickListener: OnDetailsButtonListener) : RecyclerView.Adapter<FundAdapter.ViewHolder>() {
    /**
     * The constructor width is passed through General().getSdp. onCreateViewHolder applies the
     * result only when it is positive; otherwise the layout's own width is kept.
     */
    private val itemWidth: Int = General().getSdp(activity, itemWidth)
    private val imageRoundPX: Int = General().getSdp(activity, 2)

    /**
     * Blocks repeated onLoadMore calls while one request is pending; only setLoaded clears it.
     */
    private var loading: Boolean = false
    /**
     * Once true, no more load requests fire; nothing here resets it, including removeAll.
     */
    private var loadCompleted: Boolean = false
    private lateinit var onLoadMoreListener: Interfaces.OnLoadMoreListener

    init {
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, _, scrollY, _, oldScrollY ->
            if (v.getChildAt(v.childCount - 1) != null) {
                // This is the bottom test: content height 2000 and viewport 800 trigger at scrollY
                // >= 1200, and only while scrolling down.
                if (scrollY >= v.getChildAt(v.childCount - 1)!!.measuredHeight - v.measuredHeight && scrollY > oldScrollY) {
                    if (scrollY > 0 && !loading && !loadCompleted) {
                        loading = true

                        // loading is set even when no listener is registered, so setLoaded is
                        // still needed before another trigger can happen.
                        if (this::onLoadMoreListener.isInitialized) {
                            onLoadMoreListener.onLoadMore()
                        }
                    }
                }
            }
        })
    }

    fun removeAll() {
        // Removal is announced before clearing because the count must still be items.size when the
        // range is reported.
        notifyItemRangeRemoved(0, items.size)
        items.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.fund_item, parent, false)

        if (itemWidth > 0)
            view.layoutParams.width = itemWidth

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        holder.itemView.setOnClickListener(View.OnClickListener {
            // Measuring with UNSPECIFIED gives the natural height of the details section, which
            // both animation branches use as their size.
            holder.fundItemDetailsContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

            if (holder.fundItemDetailsContainer.visibility == View.GONE) {
                // The height is set to zero before the section becomes visible so it does not
                // flash at full size, then it grows from 0 to the measured height.
                holder.fundItemDetailsContainer.layoutParams.height = 0
                holder.fundItemDetailsContainer.visibility = View.VISIBLE
                val currentHeight = holder.fundItemDetailsContainer.measuredHeight
                ViewAnimator
                        .animate(holder.fundItemDetailsContainer)
                        .height(0F, currentHeight.toFloat())
                        .duration(200)
                        .start().onStop(object : AnimationListener.Stop {
                            override fun onStop() {
                                // WRAP_CONTENT is restored after expanding so the section can
                                // still resize when its content changes.
                                holder.fundItemDetailsContainer.layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
                            }
                        })
            } else {
                holder.fundItemDetailsContainer.layoutParams.height = 0
                val currentHeight = holder.fundItemDetailsContainer.measuredHeight
                ViewAnimator
                        .animate(holder.fundItemDetailsContainer)
                        .height(currentHeight.toFloat(), 0F)
                        .duration(200)
                        .start().onStop(object : AnimationListener.Stop {
                            override fun onStop() {
                                holder.fundItemDetailsContainer.layoutParams.height = 0
                                // GONE is set after the collapse so the next tap takes the expand
                                // branch again.
                                holder.fundItemDetailsContainer.visibility = View.GONE
                            }
                        })
            }
        })

        holder.fundItemDetailsButton.setOnClickListener(View.OnClickListener{
            holder.bindDetailsButtonClick(item, clickListener)
        })

        holder.fundItemTitle.text = item.price
        holder.fundItemStatus.text = item.title

        val date = item.dateString
        // The date string is split into its digits and its non-digits, so "25 days" shows "25" in
        // one view and "days" in the other.
        holder.fundItemDateNum.text = date.replace("\\D+".toRegex(), "").trim()
        holder.fundItemDateText.text = date.replace("\\d+".toRegex(), "").trim()

        // All three bars get the same color whatever the item holds.
        holder.fundItemStatusBar.setBackgroundColor(activity.resources.getColor(R.color.success))
        holder.fundItemStatusBar2.setBackgroundColor(activity.resources.getColor(R.color.success))
        holder.fundItemStatusBar3.setBackgroundColor(activity.resources.getColor(R.color.success))

        holder.fundItemDate.text = item.date
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun setLoaded() {
        loading = false
    }

    fun setLoadCompleted() {
        loadCompleted = true
    }

    fun setOnLoadMoreListener(onLoadMoreListener: Interfaces.OnLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    interface OnDetailsButtonListener {

        fun onButtonClick(item: Funds)

    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val fundItemTitle: TextView = view.findViewById(R.id.fundItemTitle)
        val fundItemStatus: TextView = view.findViewById(R.id.fundItemStatus)
        val fundItemStatusBar: View = view.findViewById(R.id.fundItemStatusBar)
        val fundItemStatusBar2: View = view.findViewById(R.id.fundItemStatusBar2)
        val fundItemStatusBar3: View = view.findViewById(R.id.fundItemStatusBar3)

        val fundItemDateContainer: View = view.findViewById(R.id.fundItemDateContainer)
        val fundItemDateNum: TextView = view.findViewById(R.id.fundItemDateNum)
        val fundItemDateText: TextView = view.findViewById(R.id.fundItemDateText)

        val fundItemDetailsContainer: LinearLayout = view.findViewById(R.id.fundItemDetailsContainer)
        val fundItemDate: TextView = view.findViewById(R.id.fundItemDate)
        val fundItemDetailsButtonContainer: FrameLayout = view.findViewById(R.id.fundItemDetailsButtonContainer)
        /**
         * Each holder builds its own button with a fixed label, and init puts it into the
         * container, so every recycled view keeps a single button.
         */
        val fundItemDetailsButton: View = General().addButton(activity, "مشاهده پروژه", Enums.ButtonSize.MEDIUM, Enums.ButtonColor.BLUE, true)


        init {
            fundItemDetailsButtonContainer.addView(fundItemDetailsButton)
        }

        /**
         * Forwards the bound item unchanged to the listener given to the adapter.
         */
        fun bindDetailsButtonClick(item: Funds, listener: OnDetailsButtonListener) {
            listener.onButtonClick(item)
        }
    }
}
