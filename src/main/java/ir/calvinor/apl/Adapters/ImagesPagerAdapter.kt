/*
 * Pages through a list of image sources, one ImageView per page, loading each with Glide and
 * showing a placeholder until it arrives. The inflated ImageView is both the page view and the key
 * object returned to the pager, so adding, matching and removing pages all work on that same view.
 */
package ir.calvinor.apl.Adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import ir.calvinor.apl.R

class ImagesPagerAdapter(val activity: Activity, var images: ArrayList<String>) : PagerAdapter() {

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Identity comparison works because instantiateItem returns the view itself as the key.
        return view === obj
    }

    override fun getCount(): Int {
        return images.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val inflater = LayoutInflater.from(activity)
        val image = inflater.inflate(R.layout.project_view_images, null) as ImageView


        Glide.with(activity)
                .load(images[position])
                .apply(RequestOptions().placeholder(R.drawable.placeholder))
                .into(image)

        // Index 0 puts the new page first among the container's children; the pager places pages
        // itself, so child order does not decide what is shown.
        container.addView(image, 0)
        return image
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
