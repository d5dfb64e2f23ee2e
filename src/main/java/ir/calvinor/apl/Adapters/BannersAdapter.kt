/*
 * Shows banner images in a ViewPager, one ImageView page per Banner, and sends taps to the screen
 * the banner points at. instantiateItem builds the page, loads the image with Glide and adds the
 * page to the container. It returns the page view itself as the page key, which is why
 * isViewFromObject compares by identity and destroyItem casts the key back to a View. The click
 * handler switches on banner.model, and a value it does not list does nothing.
 */
package ir.calvinor.apl.Adapters

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.bottomnavigation.BottomNavigationView

import ir.calvinor.apl.BlogView
import ir.calvinor.apl.EventView
import ir.calvinor.apl.Models.Banner
import ir.calvinor.apl.ProductView
import ir.calvinor.apl.ProjectView
import ir.calvinor.apl.R
import ir.calvinor.apl.Startup

class BannersAdapter(val activity: Activity, var banners: ArrayList<Banner>) : PagerAdapter() {
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Works because instantiateItem returns the view itself as the page key.
        return view === `object`
    }
    /**
     * Reads the banners list on each call, so the page count follows the current list.
     */
    override fun getCount(): Int {
        return banners.size
    }
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val banner = banners[position]
        // Inflated with no parent because the page is attached by hand just below.
        val view = LayoutInflater.from(activity).inflate(R.layout.startup_image, null) as ImageView
        Glide.with(activity).load(banner.image).apply(RequestOptions().placeholder(R.drawable.banner_placeholder)).into(view)
        container.addView(view, 0)
        view.setOnClickListener {
            // Each detail screen takes the id under its own extra key: eventId, projectId,
            // productId or id.
            when(banner.model){
                "EVENT" -> {
                    val intent = Intent(activity, EventView::class.java)
                    intent.putExtra("eventId", banner.model_id)
                    activity.startActivity(intent)
                }
                "PROJECT" -> {
                    val intent = Intent(activity, ProjectView::class.java)
                    intent.putExtra("projectId", banner.model_id)
                    activity.startActivity(intent)
                }
                "PROJECT_UPDATE" -> {
                    val intent = Intent(activity, ProjectView::class.java)
                    intent.putExtra("projectId", banner.model_id)
                    // Same screen as "PROJECT", opened on the project's reports.
                    intent.putExtra("projectUpdate", true)
                    activity.startActivity(intent)
                }
                "PRODUCT" -> {
                    val intent = Intent(activity, ProductView::class.java)
                    intent.putExtra("productId", banner.model_id)
                    // Product and blog screens also get the banner title as an extra.
                    intent.putExtra("title", banner.title)
                    activity.startActivity(intent)
                }
                "SHOP" -> {
                    // Needs the adapter to be hosted in Startup, or the cast throws. Setting
                    // selectedItemId switches to the shop tab instead of opening a new screen.
                    val view = (activity as Startup).findViewById<BottomNavigationView>(R.id.bottomNavigationView)
                    view.selectedItemId = R.id.navShop
                }
                "BLOG" -> {
                    val intent = Intent(activity, BlogView::class.java)
                    intent.putExtra("id", banner.model_id)
                    intent.putExtra("title", banner.title)
                    activity.startActivity(intent)
                }
            }
        }
        return view
    }
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Removes the same view that instantiateItem added and returned.
        container.removeView(`object` as View)
    }
}
