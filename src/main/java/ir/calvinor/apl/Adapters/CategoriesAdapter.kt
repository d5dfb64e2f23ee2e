/*
 * Shows product categories as a clickable list. Each row shows the category's name, its project
 * count followed by a fixed text suffix, and an image. That image comes from a bundled resource
 * named by icon, or else is downloaded from the image URL. A row tap reports its Category to the
 * OnItemClickListener.
 */
package ir.calvinor.apl.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Models.Category
import ir.calvinor.apl.R

class CategoriesAdapter(
        private val context: Context,
        val items: ArrayList<Category>,
        private val clickListener: OnItemClickListener
) : RecyclerView.Adapter<CategoriesAdapter.ViewHolder>() {
    interface OnItemClickListener {
        fun onItemClick(item: Category)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val v = LayoutInflater
                .from(viewGroup.context)
                .inflate(R.layout.category_item, viewGroup, false)

        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val category = items[position]

        // A non-empty icon is looked up as a local resource through General().getRes. Otherwise
        // the image field is loaded with Glide.
        if (category.icon != "") {
            holder.image.setImageResource(General().getRes(context, category.icon))
        } else {
            // Glide is an image loading library
            Glide.with(context).load(category.image).into(holder.image)
        }
        holder.name.text = category.name
        // projects = 5 shows "5" followed by the fixed suffix text.
        holder.projects.text = category.projects.toString() + " پروژه  "
        // The click listener is set again on every bind so a recycled row reports its current
        // Category.
        holder.bind(category, clickListener)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.categoryName)
        val projects: TextView = v.findViewById(R.id.categoryProjectsCount)
        val image: ImageView = v.findViewById(R.id.categoryImage)

        fun bind(category: Category, listener: OnItemClickListener) {
            itemView.setOnClickListener {
                listener.onItemClick(category)
            }
        }
    }
}
