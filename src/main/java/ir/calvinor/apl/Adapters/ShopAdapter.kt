/*
 * Shows a list of Product entries as cards in a RecyclerView, loads each image with Glide and
 * passes taps to the given click listener. Paging is driven by the enclosing NestedScrollView, not
 * the RecyclerView: the init block watches scrolling and calls the load-more listener when the
 * bottom is reached. The caller must call setLoaded after appending a page so that later pages can
 * be requested, or setLoadCompleted to stop requests. The adapter also serves as Glide's preload
 * model and size provider, offering one item per position.
 */
package ir.calvinor.apl.Adapters

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.ListPreloader
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Interfaces
import ir.calvinor.apl.Models.Product
import ir.calvinor.apl.R

import java.util.ArrayList
import java.util.Collections

class ShopAdapter(
    private val activity: Activity,
    scrollView: NestedScrollView,
    private val items: ArrayList<Product>,
    itemWidth: Int,
    private val clickListener: OnItemClickListener
) : RecyclerView.Adapter<ShopAdapter.ViewHolder>(), ListPreloader.PreloadSizeProvider<Product>,
    ListPreloader.PreloadModelProvider<Product> {
    /**
     * Pixel width from converting the constructor's value with getSdp in init; when it is 0 or
     * less, rows keep the width from the inflated layout.
     */
    private val itemWidth: Int
    private val imageRoundPX: Int
    /**
     * True from a load-more call until setLoaded, so scrolling while a page is being fetched does
     * not request it again.
     */
    private var loading: Boolean = false
    /**
     * Nothing in this class resets it, so once set, no further load-more calls are made.
     */
    private var loadCompleted: Boolean = false
    private var onLoadMoreListener: Interfaces.OnLoadMoreListener? = null
    private var actualDimensions: IntArray? = null

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.name)
        val image: ImageView = view.findViewById(R.id.image)
        val price: TextView = view.findViewById(R.id.price)
        init {
            // Elevation of 4 sdp, converted to pixels for the current screen.
            ViewCompat.setElevation(image, (General().getSdp(view.context, 4)).toFloat())
        }
        fun bind(item: Product, listener: OnItemClickListener) {
            // The listener is set again on every bind because holders are recycled, so the
            // captured item always matches the row being shown.
            itemView.setOnClickListener { listener.onItemClick(item) }
        }
    }

    fun getItems(): ArrayList<Product> {
        return this.items
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.shop_item, parent, false)
        if (this.itemWidth > 0) view.layoutParams.width = this.itemWidth
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = this.items[position]
        // Binding the request to the activity ties it to that activity's lifecycle, and the
        // placeholder stays visible until the image arrives.
        Glide.with(activity).load(item.image)
            .apply(
                RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.placeholder)
            )
            .into(holder.image)
        holder.name?.let { it.text = item.name }
        holder.price?.let { it.text = General().populateAmount(item.new_price) }
        holder.bind(item, clickListener)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Call this after appending a fetched page, or the scroll listener stays blocked.
     */
    fun setLoaded() {
        loading = false
    }

    fun setLoadCompleted() {
        loadCompleted = true
    }

    interface OnItemClickListener {
        fun onItemClick(item: Product)
    }

    fun setOnLoadMoreListener(onLoadMoreListener: Interfaces.OnLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    override fun getPreloadSize(
        item: Product,
        adapterPosition: Int,
        perItemPosition: Int
    ): IntArray? {
        return actualDimensions
    }

    override fun getPreloadItems(position: Int): MutableList<Product> {
        // An empty list lets the preloader skip a position when there are no items; otherwise one
        // product is returned per position.
        return if (items.isEmpty()) Collections.emptyList()
        else Collections.singletonList(items[position])
    }

    override fun getPreloadRequestBuilder(item: Product): RequestBuilder<Drawable>? {
        return Glide.with(activity).load(item.image)
    }

    init {
        this.itemWidth = General().getSdp(activity, itemWidth)
        this.imageRoundPX = General().getSdp(activity, 2)
        // Ask for the next page once the user scrolls down to the bottom of the content
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, _, scrollY, _, oldScrollY ->
            v.getChildAt(v.childCount - 1)?.let {
                if (!loading && !loadCompleted) {
                    // The bottom is reached when scrollY equals the last child's height minus the
                    // scroll view's height. For example, with content 3000 and view 1000, it fires
                    // from scrollY 2000, but only on downward scrolls away from the top.
                    if (scrollY >= it.measuredHeight - v.measuredHeight && scrollY > oldScrollY && scrollY > 0) {
                        // The flag is set before the callback, so scroll events during the fetch
                        // cannot trigger a second call.
                        loading = true
                        onLoadMoreListener?.onLoadMore()
                    }
                }
            }
        })
    }
}
