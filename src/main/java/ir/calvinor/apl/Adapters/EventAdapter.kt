/*
 * Shows a list of events in RecyclerView rows: image, title, price, departure date and period,
 * plus a button that appears only for active events. The constructor attaches a listener to the
 * given NestedScrollView, and reaching the bottom calls onLoadMoreListener once. The caller must
 * then call setLoaded after adding items to allow the next request, or setLoadCompleted to stop
 * requests for good. Row taps and button taps go back to the caller through OnItemClickListener.
 */
package ir.calvinor.apl.Adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Interfaces
import ir.calvinor.apl.Models.Event
import ir.calvinor.apl.R

class EventAdapter(
    private val activity: Activity,
    scrollView: NestedScrollView,
    val items: ArrayList<Event>,
    private val clickListener: OnItemClickListener
) :
    RecyclerView.Adapter<EventAdapter.ViewHolder>() {

    /**
     * Set when a load-more request fires and cleared only by setLoaded, so repeated scroll events
     * at the bottom start at most one request at a time.
     */
    private var loading: Boolean = false
    /**
     * Once true it is never reset in this class, and no further load-more requests are made.
     */
    private var loadCompleted: Boolean = false
    /**
     * Assigned by the caller; the scroll handler checks isInitialized before calling it.
     */
    lateinit var onLoadMoreListener: Interfaces.OnLoadMoreListener

    interface OnItemClickListener {
        fun onItemClick(item: Event)
        fun onItemButtonClick(item: Event)
    }

    init {
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, _, scrollY, _, oldScrollY ->
            // Scrolled down to the bottom of the content
            if (v.getChildAt(v.childCount - 1) != null) {
                // The last child's measured height minus the scroll view's height is the largest
                // scroll offset. For example, a 3000px child in a 1000px view is at the bottom
                // from scrollY 2000. The other two checks require a downward move and a nonzero
                // offset.
                if (scrollY >= (v.getChildAt(v.childCount - 1).measuredHeight - v.measuredHeight)
                    && scrollY > oldScrollY
                    && scrollY > 0
                ) {

                    //code to fetch more data for endless scrolling

                    if (!loading && !loadCompleted) {
                        loading = true
                        if (this::onLoadMoreListener.isInitialized) {
                            onLoadMoreListener.onLoadMore()
                        }
                    }
                }
            }
        })

    }

    fun setLoaded() {
        loading = false
    }

    fun setLoadCompleted() {
        loadCompleted = true
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.event_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item: Event = items[position]

        Glide.with(activity)
            .load(item.image)
            .apply(
                RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.placeholder)
            )
            .into(holder.image)

        holder.title.text = item.title
        holder.price.text = item.price
        holder.departureDate.text = item.departureDate
        holder.period.text = item.period
        // Requires item.active to be non-null. Visibility is set in both branches because holders
        // are recycled and may still carry the previous row's state.
        if (item.active!!) {
            holder.eventItemButtonContainer.visibility = View.VISIBLE
        } else holder.eventItemButtonContainer.visibility = View.GONE


        // Use Event Holder to Bind Listeners
        holder.bind(item, clickListener)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.eventItemTitle)
        val image: ImageView = view.findViewById(R.id.eventItemImage)
        val departureDate: TextView = view.findViewById(R.id.eventItemDepartureDate)
        val period: TextView = view.findViewById(R.id.eventItemPeriod)
        val price: TextView = view.findViewById(R.id.eventItemPrice)
        val eventItemButtonContainer: View = view.findViewById<FrameLayout>(R.id.eventItemButtonContainer)
        /**
         * Each holder builds its button once and adds it to the container in init. Binding only
         * replaces its click listener, so recycled rows never gain extra buttons.
         */
        val button: View = General().addButton(
            activity, "ثبت نام", Enums.ButtonSize.MEDIUM, Enums.ButtonColor.BLUE, true, General.viewMargins(0, 0, 0, 0)
        )

        init {
            (eventItemButtonContainer as FrameLayout).addView(button)
            General().setLineHeight(activity, title, 20)
        }

        /**
         * Runs on every bind so the lambdas capture the item this recycled holder now shows.
         */
        fun bind(item: Event, listener: OnItemClickListener) {
            itemView.setOnClickListener { listener.onItemClick(item) }
            button.setOnClickListener { listener.onItemButtonClick(item) }
        }
    }
}
