/*
 * Shows a list of Blog items in a RecyclerView nested inside a NestedScrollView and asks for more
 * items when the scroll view reaches its bottom. The scroll listener set up in init raises a
 * loading flag and calls the load-more listener. The caller then appends to items and calls
 * setLoaded to allow the next request, or setLoadCompleted to stop requests for good. Each bound
 * row loads its image with Glide, fills its texts and reports taps through OnItemClickListener.
 */
package ir.calvinor.apl.Adapters

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Interfaces
import ir.calvinor.apl.Models.Blog
import ir.calvinor.apl.R

import java.util.ArrayList

class BlogAdapter(private val context:Context,scrollView: NestedScrollView,val items: ArrayList<Blog>,
                  private val clickListener: OnItemClickListener): RecyclerView.Adapter<BlogAdapter.ViewHolder>() {
    /**
     * Once true, bottom-of-scroll events no longer request more items, and nothing in this class
     * sets it back to false.
     */
    private var loadCompleted=false
    /**
     * Raised when a load-more request is sent and cleared only by setLoaded, so a new request is
     * sent only after setLoaded has been called.
     */
    private var loading=false
    /**
     * Shared by all rows, so it holds the width computed by whichever row laid out most recently.
     */
    var authorWidth:Int=0
    private lateinit var   onLoadMoreListener: Interfaces.OnLoadMoreListener
    init {
        scrollView.setOnScrollChangeListener(object :NestedScrollView.OnScrollChangeListener{
            override fun onScrollChange(v: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                if (v?.getChildAt(v.childCount - 1) != null) {
                    // The bottom counts as reached when scrollY is at least the last child's
                    // height minus the scroll view's height. For example, a 3000 px child in a
                    // 1000 px view triggers at scrollY 2000 or more, and only while scrolling down
                    // with scrollY above zero.
                    if (scrollY >= v.getChildAt(v.childCount - 1)
                            .measuredHeight - v.measuredHeight && scrollY > oldScrollY && scrollY>0) {
                        if(!loading && !loadCompleted) {
                            // The flag is raised before the listener check, so it stays true until
                            // setLoaded whether or not a listener exists.
                            loading=true
                            if (::onLoadMoreListener.isInitialized) {
                                onLoadMoreListener.onLoadMore()
                            }
                        }
                    }
                }
            }
        })
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.blog_item,parent,false))
    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item=items[position]
        // Glide caches on disk with the ALL strategy and shows the placeholder drawable until the
        // image arrives.
        Glide.with(context).load(item.image).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.placeholder)).into(holder.image)
        if (holder.title != null) {
            holder.title.text = item.title
        }
        holder.summary.text=item.summary
        holder.comments.text=item.comments
        holder.date.text=item.date
        // The container's width is known only after layout, so the author text is set in a global
        // layout listener that removes itself on its first call.
        holder.authorContainer.viewTreeObserver.apply {
            if (this.isAlive) {
                addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        holder.authorContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        // The usable width is the container width minus the value General().getSdp
                        // returns for 21.
                        authorWidth=holder.authorContainer.width - General().getSdp(context,21)
                        // Author text wider than that width, as measured with the TextView's
                        // paint, is cut at the end with an ellipsis.
                        holder.author.text=TextUtils.ellipsize(item.author,holder.author.paint,authorWidth.toFloat(),TextUtils.TruncateAt.END)
                    }
                })
            }
        }
        holder.bind(item,clickListener)
    }

    /**
     * Call this after new items are added so that the next scroll to the bottom can request
     * another page.
     */
    fun setLoaded() {
        loading=false
    }

    fun setLoadCompleted() {
        loadCompleted=true
    }

    override fun getItemCount(): Int {
        return items.size
    }
    inner class ViewHolder(view:View): RecyclerView.ViewHolder(view) {
        val title: TextView=view.findViewById(R.id.blogItemTitle)
        val image:ImageView=view.findViewById(R.id.blogItemImage)
        val summary:TextView=view.findViewById(R.id.blogItemSummary)
        val authorContainer:LinearLayout=view.findViewById(R.id.blogItemAuthorContainer)
        val author:TextView=view.findViewById(R.id.blogItemAuthor)
        val comments:TextView=view.findViewById(R.id.blogItemComments)
        val date:TextView=view.findViewById(R.id.blogItemDate)
        /**
         * These line heights are set once, when the holder is created, and not on every bind.
         */
        init {
            General().setLineHeight(context,title,20)
            General().setLineHeight(context,summary,17)
        }

        fun bind(blog:Blog,listener: OnItemClickListener){
            // The click listener is replaced on every bind, so a recycled row reports the Blog it
            // now shows.
            itemView.setOnClickListener {
                listener.onItemClick(blog)
            }
        }
    }
    interface OnItemClickListener{
        fun onItemClick(item:Blog)
    }
    fun setOnLoadMoreListener(onLoadMoreListener: Interfaces.OnLoadMoreListener) {
        this@BlogAdapter.onLoadMoreListener=onLoadMoreListener
    }
}
