/*
 * Feeds a RecyclerView of Project cards and tells Glide's ListPreloader what to load ahead.
 * onCreateViewHolder inflates a card and, when a positive width was given, forces the card to that
 * width. Each ViewHolder builds its own donate button once and adds it to the card's container.
 * onBindViewHolder then fills that holder from items[position] and re-wires both click handlers,
 * because holders are recycled. The three preload methods answer per position from the same items
 * list, so the list must match what the adapter has shown.
 */
package ir.calvinor.apl.Adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.bumptech.glide.Glide
import com.bumptech.glide.ListPreloader
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Models.Project
import ir.calvinor.apl.R

import java.util.Collections

class ActiveProjectsAdapter(
    private val activity: Activity,
    val items: ArrayList<Project>,
    itemWidth: Int,
    private val clickListener: OnItemClickListener
) : RecyclerView.Adapter<ActiveProjectsAdapter.ViewHolder>(),
    ListPreloader.PreloadSizeProvider<Project>, ListPreloader.PreloadModelProvider<Project> {
    /**
     * The width passed in goes through General().getSdp once here. A result of 0 or less leaves
     * the layout's own width in place, see onCreateViewHolder.
     */
    private val itemWidth = General().getSdp(activity, itemWidth)
    private val imageRoundPX = General().getSdp(activity, 2)
    /**
     * Returned for every item by getPreloadSize, so all preloads share one size.
     */
    private var actualDimensions: IntArray? = null

    /**
     * Holds one card's views. It is inner so it can reach activity when it builds its button.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view){
        var buttonContainer: FrameLayout = view.findViewById(R.id.buttonContainer)
        val title: TextView = view.findViewById(R.id.title)
        val image: ImageView = view.findViewById(R.id.image)
        val progressBar: RoundCornerProgressBar = view.findViewById(R.id.progressBar)
        val progressPrice: TextView = view.findViewById(R.id.progressPrice)
        val goalPrice: TextView = view.findViewById(R.id.goalPrice)
        /**
         * Built once per holder, not per bind. onBindViewHolder only changes its text, background
         * and listener.
         */
        var button: View = General().addButton(activity, "حمایت می کنم", Enums.ButtonSize.MEDIUM, Enums.ButtonColor.GREEN, true, General.viewMargins(0, 0, 10, 0), R.drawable.ic_donate)
        init {
            // The card holds the button only after this runs, so button lookups in
            // onBindViewHolder depend on it.
            buttonContainer.addView(button)
        }
        /**
         * Binding sets a new listener each time, so a recycled card reports the item it now shows.
         */
        fun bindItemClick(item: Project, listener: OnItemClickListener){
            itemView.setOnClickListener { listener.onItemClick(item) }
        }
        fun bindButtonClick(item: Project, listener: OnItemClickListener){
            button.setOnClickListener { listener.onDonateButtonClick(item) }
        }
    }

    /**
     * Implemented by the host. Card taps and donate taps arrive as separate callbacks with the
     * bound Project.
     */
    interface OnItemClickListener {
        fun onItemClick(item: Project)
        fun onDonateButtonClick(item: Project)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
        = ViewHolder(LayoutInflater.from(activity).inflate(R.layout.project_item, parent, false).apply {
            if(itemWidth > 0){
                layoutParams.width =  itemWidth
            }
        })

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val project = items[position]
        // Glide replaces any pending load on a recycled ImageView, so a late image from an earlier
        // project is not shown.
        Glide.with(activity)
            .load(project.image)
            .apply(RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.placeholder)
            )
            .into(holder.image)

        // A finalized project gets new button text and background, and its donate click is
        // cleared. Other projects get the donate text, background and listener back, as a recycled
        // holder may have shown a finalized project.
        when {
            project.finalized -> {
                // findViewById on button searches only the button's own views, so these ids are
                // the button's parts, not the card's outer buttonContainer.
                holder.button.findViewById<TextView>(R.id.buttonText).text = "موفقیت آمیز بود!"
                holder.button.findViewById<FrameLayout>(R.id.buttonContainer).setBackgroundColor(activity.resources.getColor(R.color.button5))
                holder.button.setOnClickListener(null)
            }
            else -> {
                holder.button.findViewById<TextView>(R.id.buttonText).text = "حمایت می کنم"
                holder.button.findViewById<FrameLayout>(R.id.buttonContainer).setBackgroundColor(activity.resources.getColor(R.color.button1))
                holder.bindButtonClick(project, clickListener)
            }
        }
        holder.bindItemClick(project, clickListener)
        holder.title.text = project.title
        holder.goalPrice.text = project.goal
        holder.progressPrice.text = project.donates
        // percentage must be non-null, or !! throws during binding. The value is cut to an integer
        // and then divided by 100, so a percentage of 75 gives 0.75.
        holder.progressBar.progress = project.percentage!!.toInt().toFloat() / 100
    }

    override fun getItemCount() = items.size

    override fun getPreloadSize(item: Project, adapterPosition: Int, perItemPosition: Int): IntArray? {
        return actualDimensions
    }

    /**
     * Preloads one project per adapter position. With no items it returns an empty list instead of
     * indexing into the list.
     */
    override fun getPreloadItems(position: Int): MutableList<Project> {
        return if (items.isEmpty()) {
            Collections.emptyList()
        } else Collections.singletonList(items[position])

    }

    /**
     * Loads the same URL as onBindViewHolder but without its RequestOptions.
     */
    override fun getPreloadRequestBuilder(item: Project): RequestBuilder<*> {
        return Glide.with(activity).load(item.image)
    }
}
