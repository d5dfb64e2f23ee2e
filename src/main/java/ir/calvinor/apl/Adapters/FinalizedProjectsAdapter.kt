/*
 * Shows a list of projects in RecyclerView rows with an image, title and donation figures, and can
 * force every row to a fixed width. When a NestedScrollView is passed, scrolling to its bottom
 * calls onLoadMoreListener. The loading and loadCompleted flags gate this call, and the caller
 * resets them through setLoaded and setLoadCompleted. With a null scroll view, no load-more
 * requests happen. The class also implements Glide's ListPreloader size and model providers,
 * mapping each adapter position to one project whose image can be requested ahead of display.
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
import ir.calvinor.apl.Models.Project
import ir.calvinor.apl.R
import java.util.Collections

class FinalizedProjectsAdapter(
    private val activity: Activity,
    scrollView: NestedScrollView?,
    val items: ArrayList<Project>,
    itemWidth: Int,
    private val clickListener: OnItemClickListener
) :
    RecyclerView.Adapter<FinalizedProjectsAdapter.ViewHolder>(),
    ListPreloader.PreloadSizeProvider<Project>,
    ListPreloader.PreloadModelProvider<Project> {

    private val imageRoundPX = General().getSdp(activity, 2)
    /**
     * Converts the constructor's itemWidth from sdp units to pixels once. A result of zero or less
     * leaves the inflated layout's own width in place.
     */
    private val itemWidth = General().getSdp(activity, itemWidth)
    /**
     * Set when a load-more request fires and cleared only by setLoaded, so only one request runs
     * at a time. loadCompleted, once set, blocks all further requests.
     */
    private var loading: Boolean = false
    private var loadCompleted: Boolean = false
    lateinit var onLoadMoreListener: Interfaces.OnLoadMoreListener

    private var actualDimensions: IntArray? = null

    interface OnItemClickListener {
        fun onItemClick(item: Project)
        fun onDonateButtonClick(item: Project)
    }

    init {
        if (scrollView != null) {
            scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, _, scrollY, _, oldScrollY ->
                // Scrolled down to the bottom of the content
                if (v.getChildAt(v.childCount - 1) != null) {
                    // The bottom is reached when scrollY is at least the content height minus the
                    // viewport height. For example, 2400 - 800 means scrollY 1600 or more. The
                    // request fires only on a downward move past offset zero.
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

    }

    fun setLoaded() {
        loading = false
    }

    fun setLoadCompleted() {
        loadCompleted = true
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.finalized_item, parent, false)

        // Overrides the layout width in pixels before the holder is created, so every row shares
        // the same width.
        if (itemWidth > 0) {
            view.layoutParams.width = itemWidth
        }

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item: Project = items[position]

        Glide.with(activity)
            .load(item.image)
            .apply(
                RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.placeholder)
            )
            .into(holder.image)

        holder.title?.text = item.title
        holder.donators?.text = item.totalDonations
        // The donators view shows totalDonations and the progressPrice view shows donates.
        holder.progressPrice?.text = item.donates


        // Use Project Holder to Bind Listeners
        holder.bind(item, clickListener)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getPreloadSize(item: Project, adapterPosition: Int, perItemPosition: Int): IntArray? {
        // Glide's ListPreloader reads this array as the width and height at which to preload.
        return actualDimensions
    }

    override fun getPreloadItems(position: Int): List<Project> {
        // Each position yields exactly one project. An empty list returns no models instead of
        // indexing into it.
        return if (items.isEmpty())
            Collections.emptyList()
        else
            Collections.singletonList(items[position])
    }

    /**
     * A plain load of the project image, without the disk-cache and placeholder options used in
     * onBindViewHolder.
     */
    override fun getPreloadRequestBuilder(item: Project): RequestBuilder<Drawable>? {
        return Glide
            .with(activity)
            .load(item.image)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)
        val image: ImageView = view.findViewById(R.id.image)
        val progressPrice: TextView = view.findViewById(R.id.progressPrice)
        val donators: TextView = view.findViewById(R.id.donators)

        init {
            // Sets the image elevation once per holder: 4 sdp converted to pixels, as a float.
            ViewCompat.setElevation(image, General().getSdp(view.context, 4).toFloat())
        }

        /**
         * Runs on each bind so the click reports the project this recycled holder currently shows.
         */
        fun bind(item: Project, listener: OnItemClickListener) {
            itemView.setOnClickListener { listener.onItemClick(item) }
        }
    }
}
