/*
 * Supplies one inflated page per Update to a ViewPager, showing its image through Glide, its
 * description and its date. Each page view is also the key object that instantiateItem returns.
 * That is why isViewFromObject compares by identity and destroyItem removes the same view.
 */
package ir.calvinor.apl.Adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Models.Update
import ir.calvinor.apl.R

class ProjectUpdatePagerAdapter(val activity: Activity, var updates: ArrayList<Update>) : PagerAdapter() {

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    override fun getCount(): Int {
        return updates.size
    }

    /**
     * Builds a fresh page on every call, and the pager decides which positions stay alive.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val update = updates[position]
        val page = LayoutInflater.from(activity).inflate(R.layout.project_update_item, container, false)

        val image = page.findViewById<ImageView>(R.id.projectUpdateItemImage)
        // An update without a picture shows its text alone.
        if (update.image.isNotEmpty()) {
            Glide.with(activity)
                    .load(update.image)
                    .apply(RequestOptions().placeholder(R.drawable.placeholder))
                    .into(image)
        } else {
            // Pages are never reused, so the image view needs no reset to VISIBLE on the other
            // branch.
            image.visibility = View.GONE
        }
        val description = page.findViewById<TextView>(R.id.projectUpdateItemDescription)
        description.text = update.description
        General().setLineHeight(activity, description, 17)
        page.findViewById<TextView>(R.id.projectUpdateItemDate).text = update.date

        // The adapter must add the page to the container itself before returning it.
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
