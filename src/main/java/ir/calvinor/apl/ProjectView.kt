/*
 * Shows one project fetched from the server by the "projectId" intent extra. loadData requests the
 * JSON; in its response handler, loadProjectData parses it into a Project and stores it in the
 * companion object before initProject fills the screen. initProject dereferences projectItem with
 * !!, so that order must hold. The screen has an image pager with a full-screen gallery, amounts,
 * progress, a short description, and, for unfinalized projects, a countdown and a donate button.
 * Tab items write the shared detailType and open ProjectViewDetails, while scroll and app-bar
 * listeners move the toolbar title and tint the toolbar.
 */
package ir.calvinor.apl

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import com.github.lzyzsd.circleprogress.ArcProgress
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.navigation.NavigationView
import com.veinhorn.scrollgalleryview.MediaInfo
import com.veinhorn.scrollgalleryview.ScrollGalleryView

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import ir.calvinor.apl.Adapters.ImagesPagerAdapter
import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Models.Comment
import ir.calvinor.apl.Models.Project
import ir.calvinor.apl.Models.Update
import ir.calvinor.apl.Utils.ClickableViewPager
import ir.calvinor.apl.Utils.ColorUtil
import ir.calvinor.apl.Utils.GlideMediaInfo

import kotlinx.android.synthetic.main.project_view.*

import org.json.JSONObject

class ProjectView : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static state shared with other screens through the getters. loadProjectData replaces
     * projectItem on each parsed response, and detailType is written just before
     * ProjectViewDetails starts. Because detailType is lateinit, getDetailType throws
     * UninitializedPropertyAccessException until some tab or openUpdate has set it.
     */
    companion object {
        internal var projectItem: Project? = null
        internal lateinit var detailType: String

        fun getProject(): Project? {
            return projectItem
        }

        fun getDetailType(): String {
            return detailType
        }
    }

    /**
     * Assigned only in initProject when the project is not finalized; reading it for a finalized
     * project throws.
     */
    lateinit var donateButton: View
    /**
     * Set in onCreateOptionsMenu and kept hidden there.
     */
    lateinit var action_share: MenuItem
    /**
     * Last app-bar vertical offset handled, so repeated callbacks with the same offset are
     * skipped.
     */
    var oldPosition = -1f
    /**
     * Screen Y of the toolbar title, captured once on its first layout and used by the scroll
     * listener as the resting position.
     */
    var initToolbarTitleY = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        General().initCalligraphy()

        General().forceRTL(window)
        setContentView(R.layout.project_view)
        General().setupToolbar(this, findViewById(R.id.projectViewToolbar))

        // Makes the toolbar the action bar so the menu from onCreateOptionsMenu is placed in it.
        setSupportActionBar(findViewById(R.id.projectViewToolbar))


        findViewById<Toolbar>(R.id.projectViewToolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })
        // When the connection check returns false, setup stops here: no listeners are attached and
        // no request is sent.
        if(!General().handleConnectionErrors(this)){
            return
        }
        // Scroll handling is wired before data loads; its listeners only read views, so they work
        // before the project exists.
        initScrollChange()
        initVars()
        loadData()
    }

    /**
     * Each tab writes detailType before starting ProjectViewDetails, because the choice travels
     * through the companion object, not through the intent.
     */
    private fun initVars() {
        General().setLineHeight(this, description, 20)
        descriptionTabItem.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                detailType = "description"
                val intent = Intent(this@ProjectView, ProjectViewDetails::class.java)
                startActivity(intent)
            }
        })
        commentsTabItem.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                detailType = "comments"
                val intent = Intent(this@ProjectView, ProjectViewDetails::class.java)
                startActivity(intent)
            }
        })

        donationsTabItem.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                detailType = "donations"
                val intent = Intent(this@ProjectView, ProjectViewDetails::class.java)
                startActivity(intent)
            }
        })

        // Goes through openUpdate so the same path can be reused by loadData when the
        // "projectUpdate" extra is present.
        updatesTabItem.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                openUpdate()
            }
        })

    }

    private fun openUpdate() {
        detailType = "updates"
        val intent = Intent(this@ProjectView, ProjectViewDetails::class.java)
        startActivity(intent)
    }

    /**
     * Requires projectItem and its images to be non-null, so it runs only after loadProjectData.
     */
    fun initProject() {
        projectViewImages.setAdapter(ImagesPagerAdapter(this, projectItem!!.images!!))
        projectViewIndicator.setViewPager(projectViewImages)
        projectViewImages.setCurrentItem(0)

        // The same 50 sdp value sizes both the Glide-loaded media and the gallery thumbnails.
        val sdp = General().getSdp(baseContext, 50)

        val list = ArrayList<MediaInfo>()
        val imagesThumbList= ArrayList<String>()


        // With an empty image list the range 0..-1 is empty, so no media is added.
        for(i in 0..projectItem!!.images!!.size-1){
            list.add(MediaInfo.mediaLoader(GlideMediaInfo(projectItem!!.images!!.get(i),sdp,sdp)))
            imagesThumbList.add(projectItem!!.images!!.get(i))
        }



        // The gallery toolbar's back arrow goes through onBackPressed, which hides the gallery
        // instead of closing the screen.
        General().setupToolbar(this, findViewById(R.id.projectViewGalleryToolbar))
        findViewById<Toolbar>(R.id.projectViewGalleryToolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onBackPressed()
            }
        })
        projectViewGallery
                .setThumbnailSize(sdp)
                .setZoom(true)
                .setFragmentManager(supportFragmentManager)
                .addMedia(list)


        // Tapping a pager page opens the gallery on the same index and turns the status bar black;
        // onBackPressed restores the color.
        projectViewImages.setOnItemClickListener(object : ClickableViewPager.OnItemClickListener {
            override fun onItemClick(position: Int) {
                General().changeStatusBarColor(this@ProjectView, Color.parseColor("#000000"))
                findViewById<ScrollGalleryView>(R.id.projectViewGallery).currentItem = position
                General().showWithFade(findViewById<RelativeLayout>(R.id.projectViewGalleryContainer))
            }
        })

        // One-shot listener, removed on first call, so the title is ellipsized once the toolbar
        // title has a measured width, minus a 10 sdp gap.
        findViewById<View>(R.id.toolbarTitle).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                findViewById<View>(R.id.toolbarTitle).viewTreeObserver.removeOnGlobalLayoutListener(this)

                // Shorten the toolbar title to the space left in the toolbar
                findViewById<TextView>(R.id.toolbarTitle).text = TextUtils.ellipsize(projectItem!!.title,
                        findViewById<TextView>(R.id.toolbarTitle).paint, findViewById<TextView>(R.id.toolbarTitle).measuredWidth.toFloat() - General().getSdp(baseContext, 10), TextUtils.TruncateAt.END)
            }
        })
        findViewById<TextView>(R.id.projectTitle).text = projectItem!!.title
        // Amounts are set only when the layout supplies these views.
        if(goalPrice != null)
            goalPrice.text = projectItem!!.goal
        if(progressPrice != null)
            progressPrice.text = projectItem!!.donates

        // The percentage string must parse as an integer; for example "75" gives 0.75 for the bar.
        progressBar.setProgress(projectItem!!.percentage!!.toInt().toFloat() / 100)

        General().setLineHeight(this, description, 20)
        description.text = projectItem!!.short_desc

        // Open projects get the countdown and a donate button; finalized ones hide the
        // remaining-time block instead.
        if (!projectItem!!.finalized) {
            setupTimer(projectItem!!)
             donateButton = General().addButton(this, "حمایت می کنم", Enums.ButtonSize.LARGE,
                    Enums.ButtonColor.GREEN, true,
                    General.viewMargins(0, 0, 0, 0), R.drawable.ic_donate)

            findViewById<CardView>(R.id.donateButtonContainer).addView(donateButton)
            // Passes the project id and title as extras to Donation.
            donateButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val intent = Intent(baseContext, Donation::class.java)
                    intent.putExtra("projectId", projectItem!!.id)
                    intent.putExtra("projectTitle", projectItem!!.title)
                    startActivity(intent)
                }
            })
        } else {
            findViewById<RelativeLayout>(R.id.projectViewRemainingContainer).visibility = View.GONE
            // Zeroes the donates card's top margin once the remaining-time block above it is gone.
            val lparams = findViewById<CardView>(R.id.projectViewDonatesContainer).layoutParams as LinearLayout.LayoutParams
            lparams.topMargin = 0

        }
    }

    /**
     * Styles four dials. The days dial's maximum comes from projectEndDays, which loadProjectData
     * fills before initProject calls this method.
     */
    private fun setupTimer(project: Project) {
        //AND END TIMER FOR PAGE
        initProgressBars(endDays, projectEndDays, "روز")
        initProgressBars(endHours, 24, "ساعت")
        initProgressBars(endMinutes, 59, "دقیقه")
        initProgressBars(endSeconds, 59, "ثانیه")

        // "remain" holds seconds; CountDownTimer needs milliseconds.
        val milliDiff = project.remain!!.toLong() * 1000

        // Ticks once per second until the remaining time runs out.
        timer = object : CountDownTimer(milliDiff, 1000) {
            override fun onTick(l: Long) {
                // Splits the remaining seconds into parts: for l = 90061000 the timestamp is
                // 90061, giving 1 day, (90061 − 86400) / 3600 = 1 hour, (90061 − 90000) / 60 = 1
                // minute and 90061 % 60 = 1 second. Long division already truncates, so floor
                // changes nothing.
                val timestamp = l / 1000
                mDisplayDays = Math.floor((timestamp / 86400).toDouble()).toInt()
                mDisplayHours = Math.floor(((timestamp - mDisplayDays * 86400) / 3600).toDouble()).toInt()
                mDisplayMinutes = Math.floor(((timestamp - (mDisplayDays * 86400 + mDisplayHours * 3600)) / 60).toDouble()).toInt()
                mDisplaySeconds = Math.floor((timestamp % 60).toDouble()).toInt()

                endDays.setProgress(mDisplayDays)
                endHours.setProgress(mDisplayHours)
                endMinutes.setProgress(mDisplayMinutes)
                endSeconds.setProgress(mDisplaySeconds)
            }

            // Nothing runs at the end, so the dials keep the values from the last tick.
            override fun onFinish() {
            }
        }.start()


    }

    /** The running countdown, cancelled when the screen is destroyed. */
    private var timer: CountDownTimer? = null

    /**
     * Countdown parts, rewritten on every tick and pushed to the dials.
     */
    var mDisplayDays = 0
    var mDisplayHours = 0
    var mDisplayMinutes = 0
    var mDisplaySeconds = 0

    /**
     * Applies a common style to one arc dial. max sets its range, the suffix is cleared so only
     * the number shows, and text is the unit label drawn under it.
     */
    private fun initProgressBars(view: ArcProgress, max: Int, text: String) {

        view.setTextColor(Color.parseColor("#666666"))
        view.setBottomTextColor(Color.parseColor("#999999"))
        view.setMax(max)
        view.setSuffixText("")
        view.setBottomText(text)
        view.setBottomTextSize(General().getSdp(this, 9))
        view.setTextSize(General().getSdp(this, 22))
        view.setFinishedStrokeColor(Color.parseColor("#627dc1"))
        view.setUnfinishedStrokeColor(Color.parseColor("#dddddd"))
        view.setTextTypeface(General().getMediumTypeface(this))
        view.setBottomTextTypeface(General().getNormalTypeface(this))
    }

    /**
     * A missing extra makes the id 0, which is still sent in the request.
     */
    private fun loadData() {
        val projectId = intent.getIntExtra("projectId", 0)
        // Logs a content-view event only when reports are enabled in preferences.
        if (Preferences().isReportsEnabled(this))
            Answers.getInstance().logContentView(ContentViewEvent()
                    .putContentName("Project View")
                    .putContentId(projectId.toString())
            )
        // GET on mainUrl plus the project path and id, parsed as a JSON object.
        AndroidNetworking.get(Network().mainUrl + "mobile/get/project/" + projectId)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    // Swaps the loading view for the content, parses the project, optionally opens
                    // the updates screen with no transition animation, then fills this screen.
                    override fun onResponse(response: JSONObject?) {
                        General().loadingFinish(findViewById<View>(R.id.loadingView), findViewById<View>(R.id.projectViewImagesContainer), findViewById<View>(R.id.scrollParent))
                        loadProjectData(response)
                        if(intent.hasExtra("projectUpdate")){
                            openUpdate()
                            overridePendingTransition(0,0)
                        }
                        initProject()
                    }

                    // Network failures go to the shared connection-error handler with the request
                    // error.
                    override fun onError(anError: ANError?) {
                        General().handleConnectionErrors(this@ProjectView,anError);
                    }

                })

    }

    /**
     * Maximum of the days dial, read by setupTimer.
     */
    var projectEndDays = 0;
    /**
     * Every field is read with org.json getters, which throw JSONException when a key is missing
     * or has the wrong type. The exception leaves onResponse before initProject runs.
     */
    fun loadProjectData(response: JSONObject?): Project {
        val jsonProject = response!!.getJSONObject("project")
        val id = jsonProject!!.getInt("id")
        val title = jsonProject!!.getString("title")
        val description = jsonProject!!.getString("description")
        val short_desc = jsonProject!!.getString("short_desc")
        val image = jsonProject!!.getString("image")
        val goal = jsonProject!!.getString("goal")
        val donates = jsonProject!!.getString("donates")
        val totalDonations = jsonProject!!.getString("totalDonations")
        val percentage = jsonProject!!.getString("percentage")
        val remain = jsonProject!!.getString("remain")
        val finalized = jsonProject!!.getBoolean("finalized")

        // Images, comments, donations, updates and their totals sit at the top level of the
        // response, not inside "project".
        val jsonImages = response!!.getJSONArray("images")
        val jsonComments = response!!.getJSONArray("comments")
        val totalComments = response!!.getInt("commentsTotal")
        val jsonDonations = response!!.getJSONArray("donations")
        val totalDonation = response!!.getInt("donationsTotal")
        val jsonUpdates = response!!.getJSONArray("updates")
        projectEndDays = jsonProject!!.getInt("enddays")

        val images = ArrayList<String>()
        // Each image entry is an object; only its "url" is kept.
        for (i in 0..jsonImages.length() - 1) {
            images.add(jsonImages.getJSONObject(i).getString("url"))
        }

        val comments = ArrayList<Comment>()
        for (i in 0..jsonComments.length() - 1) {
            val comment = jsonComments.getJSONObject(i)
            val name = comment.getString("name")
            val commentText = comment.getString("comment")
            val reply = comment.getString("reply")
            val date = comment.getString("date")
            comments.add(Comment(name, commentText, reply, date))
        }


        // Each donation keeps "anonymous" as a JSON array and "details" as a JSON object, passed
        // to the model unchanged.
        val donations = ArrayList<ir.calvinor.apl.Models.Donation>()
        for (i in 0..jsonDonations.length() - 1) {
            val donation = jsonDonations.getJSONObject(i)
            // This local id holds the donation's "campaigns_id" and shadows the project id only
            // inside the loop.
            val id = donation.getInt("campaigns_id")
            val user_id = donation.getInt("user_id")
            val avatar = donation.getString("avatar")
            val fullname = donation.getString("fullname")
            val anonymous = donation.getJSONArray("anonymous")
            val price = donation.getString("price")
            val is_fund = donation.getBoolean("is_fund")
            val date = donation.getString("date")
            val details = donation.getJSONObject("details")

            donations.add(ir.calvinor.apl.Models.Donation(id, user_id, avatar, fullname, anonymous, price, is_fund, date, details))
        }

        val updates = ArrayList<Update>()
        // Update entries reuse the names image and description locally; the project values outside
        // the loop are not affected.
        for (i in 0..jsonUpdates.length() - 1) {
            val update = jsonUpdates.getJSONObject(i)
            val image = update.getString("image")
            val description = update.getString("description")
            val date = update.getString("date")

            updates.add(Update(image, description, date))
        }


        // Arguments are positional, with short_desc before description, so their order must match
        // Project's constructor.
        val project = Project(id, title, short_desc, description, image, goal, donates, totalDonations, percentage, remain, finalized, images, comments, totalComments, donations, totalDonation, updates)

        // Publishes the project to the companion object, where initProject and the getters read
        // it.
        projectItem = project

        return project

    }



    //SCROLL PROPERTIES
    private fun initScrollChange() {
        // Shared by both listeners below; it stays 0 until the first layout of the toolbar title.
        var toolbarHeight = 0
        // One-shot layout listener that records the toolbar title's positions once it has been
        // laid out.
        findViewById<TextView>(R.id.toolbarTitle).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16; older versions need the
                // deprecated name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    findViewById<View>(R.id.toolbarTitle).viewTreeObserver.removeOnGlobalLayoutListener(this)
                } else {
                    findViewById<View>(R.id.toolbarTitle).viewTreeObserver.removeGlobalOnLayoutListener(this)
                }
                // Offset that converts the project title's screen Y into a Y for the toolbar
                // title: its top plus 10 sdp.
                toolbarHeight = findViewById<View>(R.id.toolbarTitle).top + General().getSdp(baseContext, 10)

                val loc = IntArray(2)
                findViewById<View>(R.id.toolbarTitle).getLocationOnScreen(loc)
                initToolbarTitleY = loc[1]

                findViewById<View>(R.id.projectTitle).getLocationOnScreen(loc)

                // The title is placed at y 500 px before it is shown; later scroll callbacks move
                // it from there.
                findViewById<TextView>(R.id.toolbarTitle).y = 500f
                findViewById<TextView>(R.id.toolbarTitle).visibility = View.VISIBLE
            }
        })
        //SET MARGIN FOR TITLE

        val contentInsetStart = findViewById<Toolbar>(R.id.projectViewToolbar).getContentInsetStartWithNavigation();
        val titleView = findViewById<TextView>(R.id.projectTitle);
        val titleLayoutParams = titleView.layoutParams as LinearLayout.LayoutParams
        // The project title's right margin is the toolbar's start inset with navigation, less 35
        // sdp.
        titleLayoutParams.rightMargin = contentInsetStart - General().getSdp(baseContext,35)


        // Moves the toolbar title along with the project title until it reaches its resting
        // position, then holds it there. With initToolbarTitleY 100 and toolbarHeight 40, a
        // project title at 300 gives y 260, and one at 80 gives locY 40, below 60, so y is held at
        // 60.
        findViewById<NestedScrollView>(R.id.scrollParent).setOnScrollChangeListener(object: NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(v: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                val loc = IntArray(2)
                findViewById<View>(R.id.projectTitle).getLocationOnScreen(loc)
                val locY = loc[1] - toolbarHeight
                if(locY > initToolbarTitleY - toolbarHeight)
                    findViewById<TextView>(R.id.toolbarTitle).y = locY.toFloat()
                else
                    findViewById<TextView>(R.id.toolbarTitle).y = initToolbarTitleY.toFloat() - toolbarHeight
            }

        })
    }

    /**
     * percentage runs from 0 with the app bar expanded to 1 when collapsed. The toolbar background
     * blends from white toward colorPrimary, and ColorUtil.adjustAlpha applies the same fraction
     * to it.
     */
    fun changeIcons(percentage: Float) {
        val start = Color.parseColor("#ffffff");
        val finish = resources.getColor(R.color.colorPrimary);

        val color = ColorUtil.interpolateRGB(start, finish, percentage)

        val title = ColorUtil.interpolateRGB(Color.parseColor("#50000000"), Color.parseColor("#00ffffff"), percentage)
        val status = ColorUtil.interpolateRGB(Color.parseColor("#ffffff"), resources.getColor(R.color.colorPrimary), percentage)

        val newColor = ColorUtil.adjustAlpha(color, percentage)
        ColorUtil.lighter(color, 1 - percentage)

        findViewById<Toolbar>(R.id.projectViewToolbar).setBackgroundColor(newColor)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.menu_main, menu)

        // Tints the share icon white; the item starts hidden.
        action_share = menu.findItem(R.id.action_share)
                .setIcon(General().resToDrawable(baseContext, R.drawable.ic_share, Color.parseColor("#ffffff"), 0, 8))
        action_share.isVisible = false
        // Recolors the toolbar as the app bar collapses.
        findViewById<AppBarLayout>(R.id.projectViewAppBar).addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            internal var isShow = true
            internal var scrollRange = -1

            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {

                // For an offset of −150 with a scroll range of 300 this gives 0.5.
                val percentage = Math.abs(verticalOffset).toFloat() / appBarLayout.totalScrollRange

                if (oldPosition == verticalOffset.toFloat()) return
                oldPosition = verticalOffset.toFloat()
                // Posted to the main thread's queue so the recolor runs after the current offset
                // callback returns.
                Handler().post(Runnable { changeIcons(percentage) })

                if (scrollRange == -1) {
                    scrollRange = appBarLayout.totalScrollRange
                }
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Share sends the text and a resource URI for the launcher drawable with a wildcard MIME type,
     * then falls through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.action_share) {
            val uri = Uri.parse("android.resource://" + packageName + "/drawable/" + "ic_launcher")
            val share = Intent(Intent.ACTION_SEND)
            share.putExtra(Intent.EXTRA_TEXT, "Hello")
            share.putExtra(Intent.EXTRA_STREAM, uri)
            share.type = "*/*"

            startActivity(share)
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // While the full-screen gallery is open, back restores the status bar color and fades the
        // gallery out instead of leaving the screen.
        if(findViewById<RelativeLayout>(R.id.projectViewGalleryContainer).visibility == View.VISIBLE){
            General().changeStatusBarColor(this, resources.getColor(R.color.colorPrimaryDark))
            General().hideWithFade(findViewById<RelativeLayout>(R.id.projectViewGalleryContainer))
        } else {
            super.onBackPressed()
        }

    }

    /**
     * Request code 1 restarts this screen on success and closes it otherwise. Code 2 ends the
     * error animation on Calvinor.lastButtonActive whatever the result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == Activity.RESULT_OK){
            when(requestCode){
                1 -> General().restartActivity(this@ProjectView)
                2 -> AnimatedButton().endErrorAnim(Calvinor.lastButtonActive)
            }

        }else{
            when(requestCode){
                1 -> finish()
                2 -> AnimatedButton().endErrorAnim(Calvinor.lastButtonActive)
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context with ViewPump so view inflation passes through its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onDestroy() {
        // Stops the countdown so ticks don't keep updating dials after the screen is gone.
        timer?.cancel()
        super.onDestroy()
    }

    /**
     * No navigation item is handled, so returning false means none is shown as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return false
    }
}
