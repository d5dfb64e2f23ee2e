/*
 * Builds the startup screen's content: a self-advancing banner slider, two horizontal project
 * lists, one pay button per pending event, a share button, an optional events banner and a search
 * box. onCreateView inflates the layout, takes the banner, project and event lists from the
 * hosting Startup activity, and passes them to the init methods, which set up adapters and click
 * handlers that open other activities. The slider's page listener shares previousState and
 * userScrollChange with the fragment. A single Timer field runs a SliderTimer that moves the page
 * every six seconds, and startTimer and onDestroy cancel the old timer so at most one runs.
 */
package ir.calvinor.apl

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import com.makeramen.roundedimageview.RoundedImageView

import ir.calvinor.apl.Adapters.ActiveProjectsAdapter
import ir.calvinor.apl.Adapters.BannersAdapter
import ir.calvinor.apl.Adapters.FinalizedProjectsAdapter
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Models.Banner
import ir.calvinor.apl.Models.Project
import ir.calvinor.apl.Utils.GridSpacingItemDecoration

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.startup_content.view.*

class StartupContent : Fragment() {

    // Last scroll state the slider reported. It is compared with the next state to tell a finger
    // swipe from a timed page change.
    var previousState: Int = 0
    // True from a drag that turns into settling until the page goes idle again. A timed change
    // starts from idle, so it never sets this.
    var userScrollChange: Boolean = false
    // Assigned first thing in onCreateView. Every init method and the SliderTimer read it, so none
    // of them may run before that.
    internal lateinit var view: View

    // These three lists are read from the Startup activity in onCreateView. The cast there throws
    // if this fragment is hosted by any other activity.
    internal lateinit var bannerItems: ArrayList<Banner>
    internal lateinit var activeProjectItems: ArrayList<Project>
    internal lateinit var finalizedProjectItems: ArrayList<Project>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? { this.view = inflater.inflate(R.layout.startup_content, container, false)

        // When the fragment is not attached, the bare inflated layout is returned so the
        // activity!! and Startup casts below never run.
        if (!isOk())
            return view

        bannerItems = (activity as Startup).bannerItems
        activeProjectItems = (activity as Startup).activeProjectItems
        finalizedProjectItems = (activity as Startup).finalizedProjectItems


        initActiveProjects(activeProjectItems)
        initFinalizedProjects(finalizedProjectItems)
        initImages(bannerItems)

        // Adds one red pay button for each entry in eventsPay. The id and title are captured per
        // event, so each button opens EventPay for its own event.
        for(x in 0 until (activity as Startup).eventsPay.size){
            val eventPay = (activity as Startup).eventsPay[x]
            val payButton = General().addButton(activity!!, "پرداخت هزینه ${eventPay.title}", Enums.ButtonSize.LARGE, Enums.ButtonColor.RED, true, General.viewMargins(0, 0, 0, 10), 0, true)
            view.startupButtons.addView(payButton)

            payButton.setOnClickListener{
                Intent(activity as Context, EventPay::class.java).apply {
                    putExtra("eventId", eventPay.id)
                    putExtra("eventTitle", eventPay.title)

                    startActivity(this)
                }
            }
        }

        val shareButton = General().addButton(activity!!, "معرفی به دوستان", Enums.ButtonSize.LARGE, Enums.ButtonColor.PINK, true, General.viewMargins(0, 0, 0, 0))
        view.startupButtons.addView(shareButton)

        if(Calvinor.settings.shopBannerShow){
            val eventBanner = RoundedImageView(activity)
            eventBanner.setImageResource(R.drawable.event_banner)
            eventBanner.scaleType = ImageView.ScaleType.FIT_XY
            eventBanner.adjustViewBounds = true
            eventBanner.cornerRadius = 10f
            // The same params object is read back and changed just below, so setting topMargin
            // afterwards still takes effect on this view.
            eventBanner.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val params = eventBanner.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = General().getSdp(activity!!, 10)
            view.startupButtons.addView(eventBanner)

            eventBanner.setOnClickListener {
                Intent(activity as Context, Events::class.java).apply {
                    activity!!.startActivity(this)
                }
            }
        }

        shareButton.setOnClickListener {
            if (Preferences().isReportsEnabled(activity!!))
                Answers.getInstance().logContentView(ContentViewEvent().putContentName("App Share"))

            // The referral code is added as "/code" only when an account exists. For example, code
            // ABC turns "[code]" in the share text into "/ABC", and with no account the
            // placeholder is simply removed.
            val rc = if(General().getAccount(activity!!) != null) "/${General().getAccountData(activity!!).reagent_code}" else ""
            val text = Preferences().getPrefs(activity!!).messages.share_text.replace("[code]", rc)

            val sendIntent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "")
                putExtra(Intent.EXTRA_TEXT, text)
            }
            val shareIntent = Intent.createChooser(sendIntent, "معرفی سبزینه به دوستان از طریق")
            // The chooser is started with request code 50, so any result comes back to this
            // fragment rather than to the activity.
            startActivityForResult(shareIntent, 50)
        }

        view.startupTitleActive.findViewById<TextView>(R.id.sectionTitle).text = "پروژه های فعال"
        view.startupTitleReport.findViewById<TextView>(R.id.sectionTitle).text = "گزارش پروژه ها"
        view.startupSearchIcon.setImageBitmap(General().resToBitmap(requireContext(), R.drawable.ic_search, Color.parseColor("#CCCCCC"), 22, 0))

        // Runs on any editor action, not only the search key. It opens SearchResults with the
        // current text, which may be empty, and returns true to consume the event.
        view.startupSearch.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                val intent = Intent(requireContext(), SearchResults::class.java).apply {
                    putExtra("searchTerm", view.startupSearch.text.toString())
                }
                startActivity(intent)

                return true
            }
        })

        return view
    }

    private fun initImages(banners: ArrayList<Banner>){
        if(!isOk())
            return

        // Sets the pager's adapter before the listener and indicator, so the indicator is bound to
        // a pager that already has its pages.
        view.startupImages.adapter = BannersAdapter(activity!!, banners)

        view.startupImages.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Tracks manual swipes so the auto-slide timer restarts after the user changes the page
            override fun onPageScrollStateChanged(state: Int) {
                // A drag followed by settling means the user changed the page. Settling followed
                // by idle ends that change.
                if(previousState == ViewPager.SCROLL_STATE_DRAGGING && state == ViewPager.SCROLL_STATE_SETTLING){
                    userScrollChange = true
                }
                else if(previousState == ViewPager.SCROLL_STATE_SETTLING && state == ViewPager.SCROLL_STATE_IDLE){
                    userScrollChange = false
                }

                previousState = state
            }
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }
            // Restarting the timer after a manual swipe gives the new page a full six seconds
            // before the next automatic move.
            override fun onPageSelected(position: Int) {
                if(userScrollChange){
                    startTimer(banners)
                }
            }
        })

        view.startupIndicator.setViewPager(view.startupImages)

        // Only exactly one banner hides the indicator. With zero banners it stays visible, and in
        // both cases no timer is started.
        if (banners.size == 1)
            view.startupIndicator.visibility = View.GONE

        view.startupImages.currentItem = 0
        if(banners.size > 1){
            startTimer(banners)
        }
    }


    // lateinit, so isInitialized is checked before each cancel; it stays unset while there are
    // fewer than two banners and the user has not swiped.
    lateinit var timer : Timer
    private fun startTimer(banners: ArrayList<Banner>) {
        if (this@StartupContent::timer.isInitialized)
            timer.cancel()

        timer = Timer()
        // First tick after six seconds, then one every six seconds at a fixed rate, on the Timer's
        // own background thread.
        timer.scheduleAtFixedRate(SliderTimer(activity!!, view, banners), 6*1000, 6*1000)
    }

    // The slide timer stops with the screen, so it no longer posts page changes to a gone view.
    override fun onDestroy() {
        super.onDestroy()
        if (this::timer.isInitialized)
            timer.cancel()
    }

    // It captures the activity and the fragment's view rather than reading them from the fragment,
    // so each tick acts on the screen it was created for.
    class SliderTimer(val activity: Activity, val view: View, val items: ArrayList<Banner>) : TimerTask() {
        override fun run() {
            // The timer thread cannot touch views, so the page change is posted to the UI thread.
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    // Advances one page and wraps to the start. With 3 banners, page 2 is not
                    // below 2, so the pager goes back to page 0.
                    if (view.startupImages.currentItem < items.size - 1) {
                        view.startupImages.currentItem = view.startupImages.currentItem + 1
                    } else {
                        view.startupImages.currentItem = 0
                    }
                }
            })
        }
    }

    private fun initActiveProjects(projects: ArrayList<Project>){
        if(!isOk())
            return

        view.startupActiveProjects.addItemDecoration(GridSpacingItemDecoration(projects.size, General().getSdp(requireContext(), 3), false))
        view.startupActiveProjects.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        view.startupActiveProjects.setItemViewCacheSize(12)
        view.startupActiveProjects.setHasFixedSize(true)
        view.startupActiveProjects.isNestedScrollingEnabled = false

        // Opening a project uses item.id!!, so a project with a null id throws on click. The
        // donate path passes the id as it is.
        val adapter = ActiveProjectsAdapter(activity!!, projects, 160, object : ActiveProjectsAdapter.OnItemClickListener {
            override fun onItemClick(item: Project) {
                val intent = Intent(requireContext(), ProjectView::class.java).apply {
                    putExtra("projectId", item.id!!)
                }

                startActivity(intent)
            }

            override fun onDonateButtonClick(item: Project) {
                val intent = Intent(requireContext(), Donation::class.java).apply {
                    putExtra("projectId", item.id)
                    putExtra("projectTitle", item.title)
                }

                startActivity(intent)
            }
        })

        view.startupActiveProjects.adapter = adapter
        view.startupActiveProjects.adapter!!.notifyDataSetChanged()

        // Starts the list's layout animation on its next layout pass, after the adapter has been
        // set.
        view.startupActiveProjects.scheduleLayoutAnimation()
    }

    private fun initFinalizedProjects(projects: ArrayList<Project>){
        if(!isOk())
            return

        Glide.with(this)

        view.startupFinalizedProjects.addItemDecoration(GridSpacingItemDecoration(projects.size, General().getSdp(requireContext(), 3), false))
        view.startupFinalizedProjects.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        view.startupFinalizedProjects.setItemViewCacheSize(12)
        view.startupFinalizedProjects.setHasFixedSize(true)
        view.startupFinalizedProjects.isNestedScrollingEnabled = false

        // Uses the same click handling as the active list: a tap opens ProjectView and the donate
        // button opens Donation.
        val adapter = FinalizedProjectsAdapter(activity!!, null, projects, 160, object : FinalizedProjectsAdapter.OnItemClickListener {
            override fun onItemClick(item: Project) {
                val intent = Intent(requireContext(), ProjectView::class.java).apply {
                    putExtra("projectId", item.id!!)
                }

                startActivity(intent)
            }

            override fun onDonateButtonClick(item: Project) {
                val intent = Intent(requireContext(), Donation::class.java).apply {
                    putExtra("projectId", item.id)
                    putExtra("projectTitle", item.title)
                }

                startActivity(intent)
            }
        })

        view.startupFinalizedProjects.adapter = adapter
    }

    // Checks that the fragment is attached and has an activity. Every init method checks this
    // first, because they all rely on activity!! or requireContext().
    fun isOk(): Boolean {
        return isAdded && activity != null
    }
}
