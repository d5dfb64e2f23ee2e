/*
 * Shows one event: it fetches the event by id from the server, parses the JSON into an Event, and
 * fills an image pager with a zoomable gallery, the status badge, trip details, appliance tags, a
 * countdown and a register button. Control runs from onCreate through initScrollChange and
 * initVars to loadData; the network callback calls loadEventData and then initEvent, which must
 * come in that order because initEvent and setupTimer read eventItem and eventEndDays. The parsed
 * Event and a detail type live in the companion object so that EventViewDetails, started from the
 * tab items, can reach them. Scrolling moves a floating toolbar title, and collapsing the app bar
 * recolours the toolbar.
 */
package ir.calvinor.apl

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.TextUtils
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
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

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import ir.calvinor.apl.Adapters.ImagesPagerAdapter
import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Models.Event
import ir.calvinor.apl.Models.Update
import ir.calvinor.apl.Utils.ClickableViewPager
import ir.calvinor.apl.Utils.ColorUtil
import ir.calvinor.apl.Utils.GlideMediaInfo

import kotlinx.android.synthetic.main.event_view.*

import org.json.JSONObject

class EventView : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

  lateinit var action_share: MenuItem
  lateinit var registerButton: View
  /**
   * Last app bar offset that was handled. It starts at -1, which differs from the 0 offset of a
   * fully expanded bar, so the first callback is always processed.
   */
  var oldPosition = -1f
  /**
   * Screen Y of toolbarTitle, captured once after the first layout. It is the point where the
   * floating title stops following the event title.
   */
  var initToolbarTitleY: Int = 0

  /**
   * Filled from "end_days" in loadEventData and used by setupTimer as the max of the day arc, so
   * it must be set before the timer is built.
   */
  var eventEndDays: Int = 0
  /**
   * Countdown parts recomputed on every timer tick.
   */
  var mDisplayDays: Int = 0
  var mDisplayHours: Int = 0
  var mDisplayMinutes: Int = 0
  var mDisplaySeconds: Int = 0
  /**
   * Only created for active events, so it stays null otherwise and onDestroy cancels it through a
   * safe call.
   */
  var timer: CountDownTimer? = null

  /**
   * If handleConnectionErrors returns false, onCreate stops after the toolbar setup, and no
   * listeners are attached and no request is sent.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    //Init Calligraphy
    General().initCalligraphy()

    //Force App To Be In RTL
    General().forceRTL(window)

    setContentView(R.layout.event_view)

    //Setup Toolbar
    General().setupToolbar(this, eventViewToolbar)
    setSupportActionBar(eventViewToolbar)
    eventViewToolbar.setNavigationOnClickListener { finish() }

    //Handle Connection Errors
    @Suppress("LABEL_NAME_CLASH")
    if (!General().handleConnectionErrors(this)) return

    //Handle Listeners
    initScrollChange()

    //Init Vars
    initVars()

    //Load Data
    loadData()

  }

  /**
   * Wires the two tab items. Both only set the shared detailType and open EventViewDetails, which
   * is left to read the mode and the event from the companion.
   */
  private fun initVars() {
    //Line Height Of Text
    val lineHeight = 20
    General().setLineHeight(this, description, lineHeight)

    //Description Tab Item Click
    descriptionTabItem.setOnClickListener {
      // Assigned before startActivity so the detail screen already sees the new mode when it is
      // created.
      detailType = "description"
      val i = Intent(this, EventViewDetails::class.java)
      startActivity(i)
    }

    //Updates Tab Item Click
    updatesTabItem.setOnClickListener { openUpdate() }
  }

  private fun openUpdate() {
    detailType = "updates"
    val i = Intent(this, EventViewDetails::class.java)
    startActivity(i)
  }

  /**
   * Must run after loadEventData, because every value here comes from the companion eventItem;
   * calling it earlier throws an uninitialized lateinit error.
   */
  fun initEvent() {
    //Init Images
    eventViewImages.adapter = ImagesPagerAdapter(this, eventItem.images!!)
    eventViewIndicator.setViewPager(eventViewImages)
    eventViewImages.currentItem = 0

    //Init Gallery Views
    val galleryImageSize: Int = General().getSdp(baseContext, 50)
    // Each image URL becomes a square Glide-backed thumbnail of galleryImageSize pixels for the
    // full-screen gallery.
    val thumbs = ArrayList<MediaInfo>()
    val links = ArrayList<String>()
    for (i in 0 until eventItem.images!!.size) {
      thumbs.add(MediaInfo.mediaLoader(GlideMediaInfo(eventItem.images!![i], galleryImageSize, galleryImageSize)))
      links.add(eventItem.images!![i])
    }
    General().setupToolbar(this, eventViewGalleryToolbar)
    // Routed through onBackPressed, which fades the gallery out instead of closing the activity
    // while the gallery is visible.
    eventViewGalleryToolbar.setNavigationOnClickListener { onBackPressed() }
    eventViewGallery
        .setThumbnailSize(galleryImageSize)
        .setZoom(true)
        .setFragmentManager(supportFragmentManager)
        .addMedia(thumbs)

    //Handle Image Clicks
    @Suppress("LABEL_NAME_CLASH")
    eventViewImages.setOnItemClickListener(object : ClickableViewPager.OnItemClickListener {
      // Opens the full-screen gallery on the tapped page and turns the status bar black to match
      // it.
      override fun onItemClick(position: Int) {
        General().changeStatusBarColor(this@EventView, Color.parseColor("#000000"))
        eventViewGallery.currentItem = position
        General().showWithFade(eventViewGalleryContainer)
      }
    })

    //Add Toolbar Title
    toolbarTitle.viewTreeObserver.addOnGlobalLayoutListener(@Suppress("LABEL_NAME_CLASH")
    object : ViewTreeObserver.OnGlobalLayoutListener {
      // The title width is only known after layout. The listener removes itself so the ellipsizing
      // runs once, with 10sdp held back from the measured width.
      override fun onGlobalLayout() {
        //Remove Global Layout Listener
        toolbarTitle.viewTreeObserver.removeOnGlobalLayoutListener(this)

        //Init Text
        toolbarTitle.text = TextUtils.ellipsize(eventItem.title, toolbarTitle.paint, toolbarTitle.measuredWidth.toFloat() - General().getSdp(baseContext, 10), TextUtils.TruncateAt.END)
      }
    })
    eventTitle.text = eventItem.title

    //Change Status Details
    eventViewStatus.text = eventItem.status
    // The layout background must be a GradientDrawable, or this cast throws. statusColor must be a
    // colour string that Color.parseColor accepts, or it throws IllegalArgumentException.
    val statusDrawable: GradientDrawable = eventViewStatus.background as GradientDrawable
    statusDrawable.setColor(Color.parseColor(eventItem.statusColor))

    //Add Details
    eventViewDesignPrice.text = eventItem.price
    eventViewDesignPeriod.text = eventItem.period
    eventViewDesignDepartureDate.text = eventItem.departureDate
    eventViewDesignReturnDate.text = eventItem.return_date
    eventViewDesignMoveLocation.text = eventItem.move_location

    //Handle Optional Appliances
    if (eventItem.appliances_optional!!.length() == 0) {
      eventViewDesignAppliancesOptionalParent.visibility = View.GONE
    } else if (eventItem.appliances_optional!!.length() == 1 && eventItem.appliances_optional!![0].equals("")) {
      // A single empty string is treated the same as an empty list, so the optional section is
      // hidden in both cases.
      eventViewDesignAppliancesOptionalParent.visibility = View.GONE
    }

    //Add Appliances
    for (i in 0 until eventItem.appliances!!.length()) {
      val appliance = TextView(this)
      appliance.text = eventItem.appliances!![i].toString()
      appliance.setTextColor(Color.parseColor("#888888"))
      appliance.setTextSize(TypedValue.COMPLEX_UNIT_PX, General().getSdp(this, 11).toFloat())
      appliance.typeface = General().getLightTypeface(this)
      appliance.setBackgroundResource(R.drawable.tag_background)
      eventViewDesignAppliances.addView(appliance)
    }
    // A hidden optional section still gets its tags, including one for the empty entry, but they
    // stay invisible with the parent.
    for (i in 0 until eventItem.appliances_optional!!.length()) {
      val applianceOptional = TextView(this)
      applianceOptional.text = eventItem.appliances_optional!![i].toString()
      applianceOptional.setTextColor(Color.parseColor("#888888"))
      applianceOptional.setTextSize(TypedValue.COMPLEX_UNIT_PX, General().getSdp(this, 11).toFloat())
      applianceOptional.typeface = General().getLightTypeface(this)
      applianceOptional.setBackgroundResource(R.drawable.tag_background)
      eventViewDesignAppliancesOptional.addView(applianceOptional)
    }

    //Line Height Of Text
    val descriptionLineHeight = 20
    General().setLineHeight(this, description, descriptionLineHeight)

    //Init Description
    description.text = eventItem.summary

    //Check For Time Remaining
    if (eventItem.active!!) {
      // The countdown and the register logic apply only to active events. Inactive events skip to
      // the else branch.
      setupTimer(eventItem)
      // A signed-out user gets a prompt message. A signed-in user who is not allowed may get the
      // server's own error text instead, set below.
      if (General().getAccount(baseContext) == null) {
        eventViewDesignErrMessageContainer.visibility = View.VISIBLE
        eventViewDesignErrMessage.text = "برای ثبت نام در سفر وارد حساب کاربری خود شوید."
      }
      // The button exists only when the server sent a user object with allow true. Its label
      // reflects registered.
      if (eventItem.user != null && eventItem.user!!.allow!!) {
        val btnText: String =
            if (eventItem.user != null && eventItem.user!!.registered!!) "ثبت نام شده"
            else "ثبت نام"
        registerButton = General().addButton(this, btnText, Enums.ButtonSize.LARGE, Enums.ButtonColor.BLUE, true,
            General.viewMargins(0, 0, 0, 0))
        donateButtonContainer.addView(registerButton)
        // An already registered user gets the button without a click handler, so tapping it does
        // nothing.
        if (!(eventItem.user != null && eventItem.user!!.registered!!)) {
          registerButton.setOnClickListener {
            //Open Event Reserve
            val intent = Intent(baseContext, EventReserve::class.java)
            intent.putExtra("eventId", eventItem.id)
            intent.putExtra("eventTitle", eventItem.title)
            startActivity(intent)
          }
        }
      }
      if (eventItem.user != null && !eventItem.user!!.allow!! && eventItem.user!!.error!!.isNotEmpty()) {
        eventViewDesignErrMessageContainer.visibility = View.VISIBLE
        eventViewDesignErrMessage.text = eventItem.user!!.error
      }
    } else {
      // Inactive events show neither price nor countdown.
      eventViewPriceContainer.visibility = View.GONE
      eventViewRemainingContainer.visibility = View.GONE
    }

  }

  /**
   * Builds four arc gauges and a one-second CountDownTimer that rewrites them from the remaining
   * time.
   */
  private fun setupTimer(event: Event) {
    // The day arc's max comes from the server's end_days. Hours use 24 and minutes and seconds use
    // 59.
    initProgressBars(endDays, eventEndDays, "روز")
    initProgressBars(endHours, 24, "ساعت")
    initProgressBars(endMinutes, 59, "دقیقه")
    initProgressBars(endSeconds, 59, "ثانیه")

    // "remain" is seconds as a string. A non-numeric value throws NumberFormatException.
    val countDownMillis: Long = java.lang.Long.parseLong(event.remain) * 1000

    timer = object : CountDownTimer(countDownMillis, 1000) {
      override fun onTick(p0: Long) {
        var countDown = p0 / 1000

        // Example: 93784000 ms left gives countDown 93784 s, days floor(93784/86400)=1, hours
        // floor(7384/3600)=2, minutes floor(184/60)=3, seconds 93784%60=4.
        mDisplayDays = Math.floor(countDown / (60.0 * 60.0 * 24.0)).toInt()
        mDisplayHours = Math.floor((countDown - mDisplayDays * 60 * 60 * 24) / (60 * 60.0)).toInt()
        mDisplayMinutes = Math.floor((countDown - (mDisplayDays * 60 * 60 * 24 + mDisplayHours * 60 * 60)) / 60.0).toInt()
        mDisplaySeconds = Math.floor((countDown % 60).toDouble()).toInt()

        endDays.progress = mDisplayDays
        endHours.progress = mDisplayHours
        endMinutes.progress = mDisplayMinutes
        endSeconds.progress = mDisplaySeconds
      }

      override fun onFinish() {

      }

    }.start()
  }

  /**
   * Applies the shared look to one gauge and sets its max and bottom label; the progress value
   * itself is set only by the timer ticks.
   */
  private fun initProgressBars(arcProgressBar: ArcProgress, max: Int, label: String) {
    //Init Progress Bar


    //Progress Bar Text Colors Init
    arcProgressBar.setTextColor(Color.parseColor("#666666"))
    arcProgressBar.bottomTextColor = Color.parseColor("#999999")

    //Max
    arcProgressBar.max = max

    //Text Adjustments
    arcProgressBar.suffixText = ""
    arcProgressBar.bottomText = label
    arcProgressBar.bottomTextSize = General().getSdp(this, 9).toFloat()

    //Progress Sizes
    arcProgressBar.setTextSize(General().getSdp(this, 22).toFloat())

    //Progress Bar Colors
    arcProgressBar.finishedStrokeColor = Color.parseColor("#627dc1")
    arcProgressBar.unfinishedStrokeColor = Color.parseColor("#dddddd")

    //Progress Bar Fonts
    arcProgressBar.setTextTypeface(General().getMediumTypeface(this))
    arcProgressBar.setBottomTextTypeface(General().getNormalTypeface(this))

  }

  /**
   * Without the "eventId" extra the id defaults to 0. Analytics are logged only when reports are
   * enabled in Preferences.
   */
  private fun loadData() {
    //Get Event ID
    val eventId = intent.getIntExtra("eventId", 0)

    //Analytics
    if (Preferences().isReportsEnabled(this)) {
      Answers.getInstance().logContentView(ContentViewEvent()
          .putContentName("Event View")
          .putContentId(eventId.toString()))
    }

    // Example: eventId 12 with a signed-in account whose id is 7 requests mainUrl +
    // "mobile/get/event/12/7". Without an account it requests ".../12".
    AndroidNetworking.get(Network().mainUrl
        + "mobile/get/event/"
        + eventId
        + if (General().getAccount(baseContext) != null) "/" + General().getAccountData(baseContext).id else "")
        .setPriority(Priority.HIGH)
        .build()
        .getAsJSONObject(object : JSONObjectRequestListener {
          override fun onResponse(response: JSONObject?) {
            //Loading Finish
            General().loadingFinish(loadingView, eventViewImagesContainer, scrollParent, eventViewStatusContainer)

            // Parsing comes first because both openUpdate's target screen and initEvent depend on
            // eventItem.
            loadEventData(response)

            // Arriving with "eventUpdate" jumps straight to the updates detail with no transition
            // animation, while this screen is still filled in behind it.
            if (intent.hasExtra("eventUpdate")) {
              openUpdate()
              overridePendingTransition(0, 0)
            }

            //Init Event
            initEvent()
          }

          // Failures are handed to General's shared connection error handling.
          override fun onError(anError: ANError?) {
            General().handleConnectionErrors(this@EventView, anError)
          }
        })
  }

  //-----------------< Load Data >-----------------

  fun loadEventData(response: JSONObject?): Event {
    //Root
    val eventObject: JSONObject = response!!.getJSONObject("event")

    //Init Event Data
    val id = eventObject.getInt("id")
    // Each getString, getInt, getBoolean and getJSONArray throws JSONException if its key is
    // missing or has the wrong type, and that aborts the whole load.
    val title = eventObject.getString("title")
    val price = eventObject.getString("price")
    val active = eventObject.getBoolean("active")
    //Init Status
    val status = eventObject.getString("status")
    val statusColor = eventObject.getString("statusColor")
    //Init Details
    val remain = eventObject.getString("remain")
    val departureDate = eventObject.getString("departure_date")
    val returnDate = eventObject.getString("return_date")
    val period = eventObject.getString("period")
    val moveLocation = eventObject.getString("move_location")
    val appliances = eventObject.getJSONArray("appliances")
    val appliancesOptional = eventObject.getJSONArray("appliances_optional")
    //Init Address
    val state = eventObject.getString("state")
    val city = eventObject.getString("city")
    //Summary
    val summary = eventObject.getString("summary")
    //Description
    val description = eventObject.getString("description")
    //Init Images
    val images = response.getJSONArray("images")
    //Updates
    val updates = response.getJSONArray("updates")
    //User
    val user = response.get("user")

    //Extra
    eventEndDays = eventObject.getInt("end_days")

    //Init Images Array
    val finalImages = ArrayList<String>()
    // Only the "url" field of each image object is kept.
    for (i in 0 until images.length()) {
      finalImages.add(images.getJSONObject(i).getString("url"))
    }

    //Init Updates Array
    val finalUpdates = ArrayList<Update>()
    // Each update keeps image, description and date, in server order.
    for (i in 0 until updates.length()) {
      val update = updates.getJSONObject(i)
      finalUpdates.add(Update(
          update.getString("image"),
          update.getString("description"),
          update.getString("date")
      ))
    }

    //Init User
    var finalUser: Event.User? = null
    // "user" must exist in the response, but any non-object value such as JSON null leaves
    // finalUser null, and initEvent then hides the register button.
    if (user is JSONObject) {
      finalUser = Event.User(
          user.getBoolean("registered"),
          user.getBoolean("allow"),
          user.getString("error"))
    }

    // Stored in the companion so other screens can read it. It is overwritten on every load.
    eventItem = Event(
        id,
        title,
        price,
        status,
        statusColor,
        active,
        departureDate,
        remain,
        period,
        summary,
        description,
        returnDate,
        moveLocation,
        appliances,
        appliancesOptional,
        state,
        city,
        finalImages,
        finalUpdates,
        finalUser
    )

    return eventItem
  }

  /**
   * Makes toolbarTitle track the big eventTitle while it scrolls and then stay put at the toolbar
   * position.
   */
  private fun initScrollChange() {
    //Toolbar Title Farsi
    var baseValue = 0
    // Runs once after the first layout to record the positions the scroll listener needs, then
    // parks the title off its slot at y=500 before showing it.
    toolbarTitle.viewTreeObserver.addOnGlobalLayoutListener(@Suppress("LABEL_NAME_CLASH")
    object : ViewTreeObserver.OnGlobalLayoutListener {
      override fun onGlobalLayout() {
        //Remove Global Layout
        toolbarTitle.viewTreeObserver.removeOnGlobalLayoutListener(this)

        //Get Title Y
        baseValue = toolbarTitle.top + General().getSdp(baseContext, 10)

        //Get Toolbar Title Y
        val eventTitleView = IntArray(2)
        toolbarTitle.getLocationOnScreen(eventTitleView)
        initToolbarTitleY = eventTitleView[1]

        //Get Event Title Y
        val location = IntArray(2)
        eventTitle.getLocationOnScreen(location)

        //Init Toolbar Y
        toolbarTitle.y = 500f

        //Show Toolbar Title
        toolbarTitle.visibility = View.VISIBLE
      }
    })

    //Offset First Title
    val contentInset = eventViewToolbar.contentInsetStartWithNavigation
    val layoutParams = eventTitle.layoutParams as LinearLayout.LayoutParams
    // The event title's right margin is the toolbar's navigation inset minus 35sdp, to line it up
    // under the toolbar title.
    layoutParams.rightMargin = contentInset - General().getSdp(baseContext, 35)

    // Example: baseValue 40 and initToolbarTitleY 60 give a floor of 20. An eventTitle at screen Y
    // 300 puts the title at 260, and one at Y 50 gives p=10, so the title stays at 20.
    scrollParent.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, _, _, _ ->
      //Get Position
      val location = IntArray(2)
      eventTitle.getLocationOnScreen(location)

      //Set
      val p = location[1] - baseValue
      if (p > initToolbarTitleY - baseValue) toolbarTitle.y = p.toFloat()
      else toolbarTitle.y = initToolbarTitleY - baseValue.toFloat()
    })

  }

  /**
   * offset runs from 0 (expanded) to 1 (collapsed). It interpolates from white to colorPrimary,
   * and that colour, passed through ColorUtil.adjustAlpha with the same offset, becomes the
   * toolbar background.
   */
  fun changeIcons(offset: Float) {
    val textColorOld = Color.parseColor("#ffffff")
    val textColorNew = resources.getColor(R.color.colorPrimary)
    val textColor = ColorUtil.interpolateRGB(textColorOld, textColorNew, offset)

    val darkColorOld = Color.parseColor("#50000000")
    val darkColorNew = Color.parseColor("#00ffffff")
    val darkColor = ColorUtil.interpolateRGB(darkColorOld, darkColorNew, offset)

    val lightColorOld = Color.parseColor("#ffffff")
    val lightColorNew = resources.getColor(R.color.colorPrimary)
    val lightColor = ColorUtil.interpolateRGB(lightColorOld, lightColorNew, offset)
    val lightenColor = ColorUtil.adjustAlpha(textColor, offset)
    ColorUtil.lighter(textColor, 1 - offset)

    eventViewToolbar.setBackgroundColor(lightenColor) // just animate the color
  }

  //-----------------< Share Menu >-----------------
  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    // Inflate the menu; this adds items to the action bar if it is present.
    menuInflater.inflate(R.menu.menu_main, menu)

    //Set For Fade Out
    action_share = menu.findItem(R.id.action_share).setIcon(General().resToDrawable(baseContext, R.drawable.ic_share, Color.parseColor("#ffffff"), 0, 8))
    // The share item is given a white icon but starts hidden.
    action_share.isVisible = false
    // Registered here, so the toolbar recolouring starts only once the options menu is created.
    eventViewAppBar.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
      internal var isShow = true
      internal var scrollRange = -1
      override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {

        //Get Offset
        val offset = Math.abs(verticalOffset).toFloat() / appBarLayout.totalScrollRange.toFloat()

        //Animate Start Here Refer To AppBar Offset
        if (oldPosition == verticalOffset.toFloat()) {
          // Repeated callbacks with an unchanged offset are ignored. Example: verticalOffset -150
          // with totalScrollRange 300 gives offset 0.5 and is handled only once.
          return
        }
        oldPosition = verticalOffset.toFloat()
        // The recolour is posted to the main looper, so it runs after the current layout callback
        // instead of inside it.
        Handler().post { changeIcons(offset) }

        // totalScrollRange is cached on the first handled callback only.
        if (scrollRange == -1) {
          scrollRange = appBarLayout.totalScrollRange
        }

      }
    })

    return super.onCreateOptionsMenu(menu)
  }

  override fun onNavigationItemSelected(item: MenuItem): Boolean {
    return false
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    // Handle action bar item clicks here.
    if (item.itemId == R.id.action_share) {
      val bmpUri: Uri = Uri.parse("android.resource://$packageName/drawable/ic_launcher")
      val shareIntent = Intent(Intent.ACTION_SEND)
      shareIntent.putExtra(Intent.EXTRA_TEXT, "Hello")
      shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri)
      shareIntent.type = "*/*"
      startActivity(shareIntent)
    }

    return super.onOptionsItemSelected(item)
  }

  //-----------------< Back Button >-----------------

  override fun onBackPressed() {
    //Hide Gallery
    if (eventViewGalleryContainer.visibility == View.VISIBLE) {
      // While the full-screen gallery is open, back only closes it and restores the dark primary
      // status bar colour.
      General().changeStatusBarColor(this, resources.getColor(R.color.colorPrimaryDark))
      General().hideWithFade(eventViewGalleryContainer)
    } else {
      super.onBackPressed()
    }
  }

  //-----------------< Activity Results Handle >-----------------

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // Request code 1 restarts this activity on RESULT_OK and finishes it otherwise. Request code 2
    // ends the error animation on Calvinor.lastButtonActive whatever the result.
    if (resultCode == Activity.RESULT_OK) {
      when (requestCode) {
        1 -> {
          General().restartActivity(this)
        }
        2 -> {
          AnimatedButton().endErrorAnim(Calvinor.lastButtonActive)
        }
      }
    } else {
      when (requestCode) {
        1 -> {
          finish()
        }
        2 -> {
          AnimatedButton().endErrorAnim(Calvinor.lastButtonActive)
        }
      }
    }
  }

  //-----------------< Other >-----------------

  override fun onDestroy() {
    // The countdown would otherwise keep ticking into this screen's views after it is gone.
    timer?.cancel()
    super.onDestroy()
  }

  override fun attachBaseContext(newBase: Context) {
    // Wrapping the base context with ViewPump lets the font setup from initCalligraphy apply to
    // this activity's views.
    super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
  }

  /**
   * Static state shared across screens. Both lateinit values throw if read before loadEventData or
   * a tab click assigns them.
   */
  companion object {
    internal lateinit var eventItem: Event
    fun getEvent(): Event? {
      return eventItem
    }

    /**
     * Holds "description" or "updates", set just before EventViewDetails is started.
     */
    internal lateinit var detailType: String
    fun getDetailType() = detailType
  }

}
