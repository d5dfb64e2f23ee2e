/*
 * Shows a list of Donation rows in a RecyclerView and asks for more items when an enclosing
 * NestedScrollView is scrolled to its bottom. Scrolling sets a loading flag and calls the
 * load-more listener. The caller must call setLoaded after adding items so the next bottom scroll
 * can fire again, and setLoadCompleted to stop further requests. Fund rows get a ripple foreground
 * and pass the tapped Donation to the OnItemListener; other rows cannot be clicked.
 */
package ir.calvinor.apl.Adapters

import android.content.Context
import android.os.Build
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.makeramen.roundedimageview.RoundedImageView
import ir.calvinor.apl.Interfaces
import ir.calvinor.apl.Models.Donation
import ir.calvinor.apl.R

@Suppress("DEPRECATION")
class DonationAdapter(
    private val context: Context,
    scrollView: NestedScrollView,
    val items: ArrayList<Donation>,
    private val clickListener: DonationAdapter.OnItemListener
)
    : RecyclerView.Adapter<DonationAdapter.ViewHolder>()
{
    private var loadCompleted: Boolean = false
    private var loading: Boolean = false

    init
    {
        // Request the next page once the user scrolls down to the bottom of the content
        scrollView.setOnScrollChangeListener { v: NestedScrollView, _, scrollY, _, oldScrollY ->
            if (v.getChildAt(v.childCount - 1) != null)
            {
                // Fires only when scrolling down past the top and scrollY reaches the last child's
                // height minus the viewport height. For example, with 2000px of content in an
                // 800px viewport, it fires once scrollY is 1200 or more.
                if (scrollY >= (v.getChildAt(v.childCount - 1).measuredHeight - v.measuredHeight) && scrollY > oldScrollY && scrollY > 0)
                {
                    if (loading)
                        return@setOnScrollChangeListener

                    if (loadCompleted)
                        return@setOnScrollChangeListener

                    // Set before calling the listener so that further scroll events during a fetch
                    // do not request the same page again. It stays true until setLoaded is called.
                    loading = true
                    // The listener is lateinit, so this check avoids an exception when no listener
                    // has been registered yet.
                    if (::onLoadMoreListener.isInitialized)
                        onLoadMoreListener.onLoadMore()
                }
            }
        }
    }

    interface OnItemListener
    {
        fun onClick(item: Donation)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
    {
        val avatar: ImageView = view.findViewById<RoundedImageView>(R.id.donatorAvatar)
        val name: TextView = view.findViewById(R.id.donatorName)
        val price: TextView = view.findViewById(R.id.donatePrice)
        val date: TextView = view.findViewById(R.id.donateDate)
        val donationsCount: TextView = view.findViewById(R.id.donationsCount)

        fun bindItemClick(item: Donation, listener: DonationAdapter.OnItemListener)
        {
            listener.onClick(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
    {
        val rowView = LayoutInflater.from(parent.context).inflate(R.layout.donation_item, parent, false)
        return ViewHolder(rowView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int)
    {
        val item = items[position]

        // Both branches set clickable, focusable and foreground because a recycled holder keeps
        // the state of the row it last showed.
        if (item.is_fund)
        {
            val typedValue = TypedValue()
            context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)

            // View.foreground is only available from API 23, so older devices get no ripple but
            // the row is still clickable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                holder.itemView.foreground = ContextCompat.getDrawable(context, typedValue.resourceId)

            holder.itemView.isClickable = true
            holder.itemView.isFocusable = true

            holder.itemView.setOnClickListener { holder.bindItemClick(item, clickListener) }
        }
        else
        {
            holder.itemView.isClickable = false
            holder.itemView.isFocusable = false

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                holder.itemView.foreground = null
        }

        Glide.with(context).load(item.avatar).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).into(holder.avatar)
        holder.name.text = item.fullname
        holder.price.text = item.price
        holder.date.text = item.date
        // The text under the "donationsCount" key of item.details is parsed as HTML with CSS
        // colors honoured, so it can carry styled spans.
        holder.donationsCount.setText(HtmlCompat.fromHtml(item.details.getString("donationsCount"), HtmlCompat.FROM_HTML_OPTION_USE_CSS_COLORS),
            TextView.BufferType.SPANNABLE)
    }

    override fun getItemCount(): Int
    {
        return items.size
    }

    private lateinit var onLoadMoreListener: Interfaces.OnLoadMoreListener

    fun setLoaded()
    {
        loading = false
    }

    /**
     * One-way: nothing in the adapter resets this flag, so once it is set, scrolling never
     * requests another page.
     */
    fun setLoadCompleted()
    {
        loadCompleted = true
    }

    fun setOnLoadMoreListener(onLoadMoreListener: Interfaces.OnLoadMoreListener)
    {
        this.onLoadMoreListener = onLoadMoreListener
    }
}
