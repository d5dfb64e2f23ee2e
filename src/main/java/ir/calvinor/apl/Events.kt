/*
 * Shows the events list through a one-page ViewPager whose only page is an EventsFragment, under
 * an RTL toolbar whose back arrow finishes the activity. An analytics content view is logged only
 * when reports are enabled in Preferences.
 */
package ir.calvinor.apl

import android.content.Context
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Preferences

import kotlinx.android.synthetic.main.events.*

class Events : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        General().initCalligraphy()
        General().forceRTL(window)
        setContentView(R.layout.events)

        if (Preferences().isReportsEnabled(this)) {
            Answers.getInstance().logContentView(ContentViewEvent()
                    .putContentName("Event")
            )
        }

        General().setupToolbar(this, eventsToolbar)
        setSupportActionBar(eventsToolbar)

        eventsToolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                finish()
            }
        })

        supportActionBar!!.title = "\u0633\u0641\u0631\u0647\u0627"

        eventsViewPager.adapter = ViewPagerAdapter()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    // getCount is fixed at 1, so only position 0 is ever requested. FragmentPagerAdapter keeps the
    // fragment it receives in the fragment manager and calls getItem again only when none exists
    // for that position.
    inner class ViewPagerAdapter : FragmentPagerAdapter(supportFragmentManager) {
        override fun getItem(position: Int): Fragment {
            return EventsFragment()
        }

        override fun getCount(): Int {
            return 1
        }
    }
}
