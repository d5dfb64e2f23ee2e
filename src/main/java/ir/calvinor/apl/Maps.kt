/*
 * Opens a map screen that sets up fonts and right-to-left layout, inflates the maps layout, and
 * logs a "Map" content view only when reports are enabled in preferences. The toolbar's navigation
 * button finishes the activity, and the page is loaded into mapsView with JavaScript on.
 */
package ir.calvinor.apl

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Models.MapItem
import kotlinx.android.synthetic.main.maps.*
import org.osmdroid.views.overlay.Marker

class Maps: AppCompatActivity() {
    val mapsMarkers: ArrayList<MapItem> = arrayListOf()
    lateinit var prevMarker: Marker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        General().initCalligraphy()
        General().forceRTL(window)
        // Must run before any mapsToolbar or mapsView reference, since those synthetic views
        // resolve against the inflated layout.
        setContentView(R.layout.maps)

        //Log content view event
        if (Preferences().isReportsEnabled(this)) {
            Answers.getInstance().logContentView(ContentViewEvent().putContentName("Map"))
        }

        General().setupToolbar(this, mapsToolbar)
        setSupportActionBar(mapsToolbar)
        mapsToolbar.setNavigationOnClickListener {finish()}

        // Set before loadUrl so scripts can run on the first page load.
        mapsView.settings.javaScriptEnabled = true
        mapsView.loadUrl("http://www.maps-site.example")
    }

}
