/*
 * Activity hosting a two-tab payment pager: an online tab built from the launching intent's
 * "obligation" and "amount" extras, and an offline tab. onCreate applies font and RTL setup, logs
 * a content view only when reports are enabled, and wires the toolbar. It then sets the title by
 * whether an account exists and calls init to attach the adapter and tabs. Results from launched
 * activities either restart this screen or end a button's error animation.
 */
package ir.calvinor.apl

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Preferences

import kotlinx.android.synthetic.main.aid.*

@Suppress("DEPRECATION")
class Aid : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    General().initCalligraphy()
    General().forceRTL(window)
    setContentView(R.layout.aid)
    if (Preferences().isReportsEnabled(this))
      Answers.getInstance().logContentView(ContentViewEvent().putContentName("Aid"))
    General().setupToolbar(this, aidToolbar)
    setSupportActionBar(aidToolbar)
    aidToolbar.setNavigationOnClickListener { finish() }
    // The title depends on whether General().getAccount returns an account for this context.
    if (General().getAccount(this) != null)
      supportActionBar!!.title = "پرداخت ماهیانه"
    else supportActionBar!!.title = "پرداخت"
    init()
  }

  fun init() {
    aidViewPager.adapter = ViewPagerAdapter()
    aidViewPager.currentItem = 0
    // setupWithViewPager reads tab labels from getPageTitle, so the adapter has to be set before
    // this call.
    aidTabLayout.setupWithViewPager(aidViewPager)
    aidViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
      override fun onPageScrollStateChanged(state: Int) {}
      override fun onPageSelected(position: Int) {
        aidViewPager.currentItem = position
        // The tab font is reapplied on every page selection.
        General().changeTabsFont(aidTabLayout)
      }
    })
  }

  inner class ViewPagerAdapter : FragmentPagerAdapter(supportFragmentManager) {

    private val tabTitles = arrayOf("آنلاین", "سایر")

    override fun getItem(position: Int): Fragment =
      if (position == 0) {
        val aidOnlineFragment = AidOnline()
        aidOnlineFragment.initObligation = intent.getBooleanExtra("obligation", false)
        aidOnlineFragment.initAmount = intent.getIntExtra("amount", 0)
        aidOnlineFragment
      } else AidOffline()

    override fun getCount(): Int = 2

    /**
     * Positions outside 0..1, the range given by getCount, would throw on the array lookup.
     */
    override fun getPageTitle(position: Int): CharSequence? = tabTitles[position]
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.aid_menu, menu)
    menu.findItem(R.id.action_guide).icon = General().resToDrawable(baseContext, R.drawable.ic_info, Color.parseColor("#ffffff"), 0, 4)
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      R.id.action_guide -> {
        General().messageDialog(this, Preferences().getPrefs(baseContext).messages.aid)
      }
    }
    return super.onOptionsItemSelected(item)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Non-OK results are ignored. Request code 1 restarts this activity, and 2 ends the error
    // animation on the button stored in Calvinor.lastButtonActive.
    if (resultCode == Activity.RESULT_OK) {
      when (requestCode) {
        1 -> {
          General().restartActivity(this)
        }
        2 -> {
          AnimatedButton().endErrorAnim(Calvinor.lastButtonActive)
        }
      }
    }
  }

  override fun attachBaseContext(newBase: Context) {
    // ViewPump wraps the base context so view inflation passes through it.
    super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
  }

}
