/*
 * Shows BlogCategory items as colored cards in a RecyclerView and passes the tapped category to an
 * OnItemClickListener. Each bind tints the card from the category's color string and sets its
 * name. The holder then attaches a new click listener for the current item.
 */
package ir.calvinor.apl.Adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import ir.calvinor.apl.Models.BlogCategory
import ir.calvinor.apl.R

import java.util.ArrayList

class BlogCatAdapter(private val context:Context, val items:ArrayList<BlogCategory>, private val clickListener:OnItemClickListener) : RecyclerView.Adapter<BlogCatAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.blog_cat_item,parent,false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item=items[position]
        // Color.parseColor accepts strings such as #RRGGBB or #AARRGGBB and throws
        // IllegalArgumentException for an unknown color, so a malformed color value makes the bind
        // fail.
        holder.container.setCardBackgroundColor(Color.parseColor(item.color))
        holder.name.text=item.name
        holder.bind(item,clickListener)
    }

    override fun getItemCount(): Int {
        return items.size
    }
    inner class ViewHolder(view:View): RecyclerView.ViewHolder(view){
        val container:CardView=view.findViewById(R.id.blogCatItemContainer)
        val name:TextView=view.findViewById(R.id.blogCatItemName)

        fun bind(blogCategory: BlogCategory,listener: OnItemClickListener) {
            // Replaced on each bind, so a recycled card reports the category it now shows rather
            // than an earlier one.
            itemView.setOnClickListener {
                listener.onItemClick(blogCategory)
            }
        }
    }
    interface OnItemClickListener{
        fun onItemClick(item: BlogCategory)
    }
}
