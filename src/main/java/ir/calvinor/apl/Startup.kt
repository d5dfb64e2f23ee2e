/*
 * Hosts the app's main screen: a non-swipeable pager of top-level pages driven by a bottom
 * navigation bar, a toolbar options menu and a hidden avatar-crop overlay. onCreate forwards
 * notification extras to other activities and prepares empty data lists and the crop overlay. It
 * then shows the splash. The public loadStartup, which onCreate does not call, builds the bottom
 * navigation, picks one of three pager adapters from the shopShow and eventShow preferences and
 * adds a toolbar submenu entry per page. The page index each tab selects depends on which adapter
 * is installed. showHideMenuItems needs cartMenuItem, so it may run only after onCreateOptionsMenu
 * has set it.
 */
package ir.calvinor.apl

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter

import com.androidnetworking.AndroidNetworking
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.firebase.messaging.FirebaseMessaging
import com.naver.android.helloyako.imagecrop.view.ImageCropView

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Models.Banner
import ir.calvinor.apl.Models.Blog
import ir.calvinor.apl.Models.BlogCategory
import ir.calvinor.apl.Models.Category
import ir.calvinor.apl.Models.Product
import ir.calvinor.apl.Models.Project

import java.io.Serializable

import kotlinx.android.synthetic.main.startup.*

open class Startup : AppCompatActivity() {
    private lateinit var mAccountManager: AccountManager
    // Holds the signed-in account when set; nothing in this class assigns it, so reading it before
    // assignment throws.
    lateinit var account: Any

    // Nullable because the options menu is created after onCreate; it is passed to setBadge even
    // while still null, as in onResume.
    var cartMenuItem: MenuItem? = null
    lateinit var searchMenuItem: MenuItem
    lateinit var contactMenuItem: MenuItem
    lateinit var payMenuItem: MenuItem
    lateinit var loginMenuItem: MenuItem

    lateinit var sendImageButton: View

    // The order of this list must stay matched to subMenuDynamicIds, because onOptionsItemSelected
    // pairs the two index by index.
    lateinit var pageItems: ArrayList<ir.calvinor.apl.Models.Page>
    lateinit var bannerItems: ArrayList<Banner>

    lateinit var activeProjectItems: ArrayList<Project>
    lateinit var finalizedProjectItems: ArrayList<Project>

    lateinit var eventsPay: ArrayList<ir.calvinor.apl.Models.EventPay>

    lateinit var categoryItems: ArrayList<Category>

    lateinit var blogItems: ArrayList<Blog>
    lateinit var blogCats: ArrayList<BlogCategory>

    lateinit var productItems: ArrayList<Product>

    lateinit var loginFragment: LoginFragment

    var blogTotal: Int = 0
    var productsTotal: Int = 0

    // Set by loadStartup to "card" or "aid" from the launch intent; the empty string means neither
    // extra was present.
    var openPart: String = ""
    var cardStatus: String = ""
    var cardMessage: String = ""

    // Becomes 1 only when checkNotifications sees a "shop" extra; loadStartup then opens pager
    // page 1 and selects the shop tab.
    var currentItem: Int = 0

    // Generated view ids of the page entries added to the toolbar submenu, appended in pageItems
    // order so entry i opens pageItems[i].
    val subMenuDynamicIds = arrayListOf<Int>()

    var startupMenu: Menu? = null

    internal var username: String = ""
    internal var password: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkNotifications()
        General().initCalligraphy()
        General().forceRTL(this.window)

        // The layout must be set before any synthetic view reference such as startupToolbar is
        // used below.
        setContentView(R.layout.startup)

        setSupportActionBar(startupToolbar)

        // init array lists
        pageItems = arrayListOf()
        bannerItems = arrayListOf()

        activeProjectItems = arrayListOf()
        finalizedProjectItems = arrayListOf()

        categoryItems = arrayListOf()

        blogItems = arrayListOf()
        blogCats = arrayListOf()

        productItems = arrayListOf()

        eventsPay = arrayListOf()

        // show splash
        Splash().loadSplash(this)

        // init account manager
        mAccountManager = AccountManager.get(this)

        // Subscribe to topic
        FirebaseMessaging.getInstance().subscribeToTopic("all")

        initCropAvatar()
        General().setupToolbar(this, startupAvatarCropLayout.findViewById<Toolbar>(R.id.sponsorCardCropAvatarToolbar))
        startupAvatarCropLayout.findViewById<Toolbar>(R.id.sponsorCardCropAvatarToolbar).setNavigationOnClickListener { onBackPressed() }

        // The selection listener is attached only in initBottomNav, so this selection reaches no
        // handler from this class.
        bottomNavigationView.selectedItemId = R.id.navHome
    }

    // Attaches the tab handler first, then inflates the bottom menu, so the handler exists before
    // any item is selected. Items are then read by fixed position, so the inflated menu needs at
    // least five items. Page indices shift by one when neither shop nor events is shown, because
    // ViewPagerAdapter has no page for them. For example, with shopShow false and eventShow false,
    // the blog tab selects page 1; with either flag true it selects page 2.
    private fun initBottomNav() {
        bottomNavigationView.setOnNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.navHome -> {
                    showHideMenuItems("home")
                    startupContent.setCurrentItem(0, false)
                    startupToolbar.visibility = View.VISIBLE
                }
                R.id.navShop -> {
                    showCartCount()
                    showHideMenuItems("shop")
                    startupContent.setCurrentItem(1, false)
                    startupToolbar.visibility = View.VISIBLE
                }
                R.id.navEvents -> {
                    showHideMenuItems("events")
                    // Events occupies page 1 of EventsPagerAdapter, the same slot Store holds in
                    // ShopPagerAdapter.
                    startupContent.setCurrentItem(1, false)
                    startupToolbar.visibility = View.VISIBLE
                }
                R.id.navBlog -> {
                    showHideMenuItems("blog")
                    startupContent.setCurrentItem( if(Preferences().getPrefs(baseContext).shopShow || Preferences().getPrefs(baseContext).eventShow) 2 else 1 , false)
                    startupToolbar.visibility = View.VISIBLE
                }
                R.id.navCategories -> {
                    showHideMenuItems("categories")
                    startupContent.setCurrentItem(if(Preferences().getPrefs(baseContext).shopShow || Preferences().getPrefs(baseContext).eventShow) 3 else 2, false)
                    startupToolbar.visibility = View.VISIBLE
                }
                R.id.navLogin -> {
                    showHideMenuItems("login")
                    startupContent.setCurrentItem(if(Preferences().getPrefs(baseContext).shopShow || Preferences().getPrefs(baseContext).eventShow) 4 else 3, false)
                    // A signed-in user sees the login page without the toolbar; otherwise the
                    // toolbar stays shown.
                    if(General().getAccount(this@Startup) != null) { // If user logged in before
                        startupToolbar.visibility = View.GONE
                    }
                    else {
                        startupToolbar.visibility = View.VISIBLE
                    }
                }
            }
            // Returning true for every item lets each tap mark its tab as selected, even for ids
            // not listed above.
            true
        }

        // shopShow takes priority: when both flags are set, the shop menu is inflated and the
        // events menu is not. With neither flag set, menu1 is inflated and item 1 keeps the
        // visibility the menu resource gives it.
        if(Preferences().getPrefs(baseContext).shopShow){
            bottomNavigationView.inflateMenu(R.menu.bottom_navigation_menu1)
            bottomNavigationView.menu.getItem(1).isVisible = true
        }
        else
            if(Preferences().getPrefs(baseContext).eventShow){
                bottomNavigationView.inflateMenu(R.menu.bottom_navigation_menu2)
                bottomNavigationView.menu.getItem(1).isVisible = true
            }else{
                bottomNavigationView.inflateMenu(R.menu.bottom_navigation_menu1)
            }

        val homeMenuItem = bottomNavigationView.menu.getItem(0)
        val shopMenuItem = bottomNavigationView.menu.getItem(1)
        // Both this name and shopMenuItem refer to position 1, the single slot that holds either
        // shop or events.
        val eventsMenuItem = bottomNavigationView.menu.getItem(1)
        val blogMenuItem = bottomNavigationView.menu.getItem(2)
        val categoriesMenuItem = bottomNavigationView.menu.getItem(3)
        loginMenuItem = bottomNavigationView.menu.getItem(4)

        // This choice reads Calvinor.settings.shopShow, not the preference flags used to inflate
        // the menu above.
        if(Calvinor.settings.shopShow)
            shopMenuItem.setIcon(R.drawable.ic_store)
        else
            eventsMenuItem.setIcon(R.drawable.ic_trip)
        homeMenuItem.setIcon(R.drawable.ic_home)
        blogMenuItem.setIcon(R.drawable.ic_blog)
        categoriesMenuItem.setIcon(R.drawable.ic_projects)
        loginMenuItem.setIcon(R.drawable.ic_account)
        // Runs after loginMenuItem is assigned above, because changeLoginText writes that field's
        // title.
        changeLoginText()

        // Each listener returns false, so the bottom navigation still performs its normal
        // selection after the icon is resized. Position 1 gets no such listener.
        blogMenuItem.setOnMenuItemClickListener {
            setBottomNavigationIconSize(blogMenuItem)
            false
        }
        homeMenuItem.setOnMenuItemClickListener {
            setBottomNavigationIconSize(homeMenuItem)
            false
        }
        categoriesMenuItem.setOnMenuItemClickListener {
            setBottomNavigationIconSize(categoriesMenuItem)
            false
        }
        loginMenuItem.setOnMenuItemClickListener {
            setBottomNavigationIconSize(loginMenuItem)
            false
        }

        General().applyBottomNavFont(this, bottomNavigationView)
    }

    // The first matching extra wins, in the order written, and at most one other activity is
    // started. The Startup activity itself stays open underneath. Missing integer ids default to
    // 0. The "event" and "event_pay" branches read the "id" extra and forward it as "eventId".
    // overridePendingTransition(0, 0) removes the transition animation so the hop is not visible.
    private fun checkNotifications() {
        if (intent.hasExtra("ticketId")) {
            val ticketIntent = Intent(this, Tickets::class.java)
            ticketIntent.putExtra("ticketId", intent.getIntExtra("ticketId", 0))
            startActivity(ticketIntent)
            overridePendingTransition(0, 0)
        }
        else if (intent.hasExtra("blog")) {
            val blogIntent = Intent(this, BlogView::class.java)
            blogIntent.putExtra("id", intent.getIntExtra("id", 0))
            blogIntent.putExtra("title", intent.getStringExtra("title"))
            startActivity(blogIntent)
            overridePendingTransition(0, 0)
        }
        else if (intent.hasExtra("project")) {
            val projectIntent = Intent(this, ProjectView::class.java)
            projectIntent.putExtra("projectId", intent.getIntExtra("projectId", 0))
            startActivity(projectIntent)
            overridePendingTransition(0, 0)
        }
        else if (intent.hasExtra("projectUpdate")) {
            val projectIntent = Intent(this, ProjectView::class.java)
            projectIntent.putExtra("projectUpdate", true)
            projectIntent.putExtra("projectId", intent.getIntExtra("projectId", 0))
            startActivity(projectIntent)
            overridePendingTransition(0, 0)
        }
        else if(intent.hasExtra("event")) {
            val eventIntent = Intent(this, EventView::class.java)
            eventIntent.putExtra("eventId", intent.getIntExtra("id", 0))
            startActivity(eventIntent)
            overridePendingTransition(0, 0)
        }
        else if(intent.hasExtra("event_pay")) {
            val eventIntent = Intent(this, EventPay::class.java)
            eventIntent.putExtra("eventId", intent.getIntExtra("id", 0))
            eventIntent.putExtra("eventTitle", intent.getStringExtra("title"))
            startActivity(eventIntent)
            overridePendingTransition(0, 0)
        }
        else if(intent.hasExtra("shop")){
            // The shop case opens no activity; it only records the page for loadStartup to open
            // once the pager exists.
            currentItem = 1
        }
    }

    // The cart is shown only on the shop tab, and contact and search are shown on every other tab.
    // The isInitialized checks guard the two lateinit items, but cartMenuItem is dereferenced
    // directly and must already be set by onCreateOptionsMenu.
    private fun showHideMenuItems(currentFrag: String) {
        if (currentFrag != "shop") {
            cartMenuItem!!.isVisible = false

            if (this::contactMenuItem.isInitialized)
                contactMenuItem.isVisible = true
            if (this::searchMenuItem.isInitialized)
                searchMenuItem.isVisible = true
        }
        else {
            cartMenuItem!!.isVisible = true

            if (this::contactMenuItem.isInitialized)
                contactMenuItem.isVisible = false
            if (this::searchMenuItem.isInitialized)
                searchMenuItem.isVisible = false
        }
    }

    private fun showCartCount() {
        General().setBadge(cartMenuItem, Calvinor.cartTotal, Color.parseColor("#ffffff"))
    }

    // Must run after onCreate has set up the layout and lists, because it relies on the bottom
    // navigation, the pager and pageItems being ready. It fills loginFragment, which
    // onRequestPermissionsResult later reads.
    fun loadStartup() {
        if (Preferences().isReportsEnabled(this))
            Answers.getInstance().logContentView(ContentViewEvent().putContentName("Startup"))

        initBottomNav()
        General().enableTouch(this)

        // getStringExtra returns null for a missing key, so a "card" intent must also carry
        // "status" and "message" to assign these non-null fields.
        if (intent.hasExtra("card")) {
            openPart = "card"
            cardStatus = intent.getStringExtra("status")
            cardMessage = intent.getStringExtra("message")
        }
        else if (intent.hasExtra("aid")) {
            openPart = "aid"
        }

        // A limit of 5 keeps every page of the five-page adapters alive, so switching tabs does
        // not rebuild them.
        startupContent.offscreenPageLimit = 5

        // instantiateItem adds the login page that the pager shows (getItem would only build an
        // unshown copy), and finishUpdate commits it.
        if(Preferences().getPrefs(baseContext).shopShow){
            startupContent.adapter = ShopPagerAdapter()
            // The login page is position 4 in the five-page shop and events adapters, and position
            // 3 in ViewPagerAdapter.
            loginFragment = (startupContent.adapter as ShopPagerAdapter).instantiateItem(startupContent, 4) as LoginFragment
        }else if(Preferences().getPrefs(baseContext).eventShow){
            startupContent.adapter = EventsPagerAdapter()
            loginFragment = (startupContent.adapter as EventsPagerAdapter).instantiateItem(startupContent, 4) as LoginFragment
        }else {
            startupContent.adapter = ViewPagerAdapter()
            loginFragment = (startupContent.adapter as ViewPagerAdapter).instantiateItem(startupContent, 3) as LoginFragment
        }
        startupContent.adapter!!.finishUpdate(startupContent)
        // Swiping is turned off, so page changes come only from the bottom navigation and from
        // setting currentItem directly.
        startupContent.setSwipeEnabled(false)
        startupSplashLoading.visibility = View.GONE

        // Both the card and aid launches land on the login tab; any other launch lands on home.
        if(intent.hasExtra("card"))
            bottomNavigationView.selectedItemId = R.id.navLogin
        else if(intent.hasExtra("aid"))
            bottomNavigationView.selectedItemId = R.id.navLogin
        else
            bottomNavigationView.selectedItemId = R.id.navHome

        // Hides the events submenu entry only when eventShow is set and shopShow is not. That is
        // exactly the case in which events already has a bottom tab.
        if(Preferences().getPrefs(baseContext).shopShow || !Preferences().getPrefs(baseContext).eventShow) {
            startupToolbar.menu.findItem(R.id.action_menu).subMenu.findItem(R.id.action_events).isVisible = true
        }
        // Each page gets a fresh id, and the submenu shows its title. The ids are appended in the
        // same order as pageItems, which onOptionsItemSelected relies on.
        pageItems.forEach {
            val newID = View.generateViewId()
            subMenuDynamicIds.add(newID)
            startupToolbar.menu.findItem(R.id.action_menu).subMenu.add(0, newID, 0, it.title)
        }

        // Runs after the tab selection above so that the shop deep link overrides the default home
        // selection.
        if(currentItem == 1) {
            startupContent.currentItem = currentItem
            bottomNavigationView.selectedItemId = R.id.navShop
        }
    }

    // Retitles the login tab with a fixed label when an account exists; with no account, the title
    // set by the menu resource remains.
    private fun changeLoginText(){
        if(General().getAccount(baseContext) != null)
            loginMenuItem.title = "حساب\u2009من"
    }

    // Makes the tapped item's icon 22 sdp and every other icon 20 sdp. It matches items by
    // comparing each child view's id with the menu item id. The first child of the bottom
    // navigation is assumed to be its menu view.
    private fun setBottomNavigationIconSize(item: MenuItem) {
        val menuView = bottomNavigationView.getChildAt(0) as BottomNavigationMenuView

        for (i in 0 until menuView.childCount) {
            val iconView = menuView.getChildAt(i).findViewById<View>(R.id.icon)
            val layoutParams = iconView.layoutParams
            if (menuView.getChildAt(i).id == item.itemId) {
                layoutParams.height = General().getSdp(this, 22)
                layoutParams.width = General().getSdp(this, 22)
            } else {
                layoutParams.height = General().getSdp(this, 20)
                layoutParams.width = General().getSdp(this, 20)
            }
            iconView.layoutParams = layoutParams
        }
    }

    // Saves the menu items into the fields that showHideMenuItems, showCartCount and onResume use
    // later. Until this runs, cartMenuItem is null.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.startup_menu, menu)
        startupMenu = menu

        cartMenuItem = menu.findItem(R.id.action_cart)

        searchMenuItem = menu.findItem(R.id.action_search)
        contactMenuItem = menu.findItem(R.id.action_contact)
        payMenuItem = menu.findItem(R.id.action_pay)

        searchMenuItem.icon = General().resToDrawable(baseContext, R.drawable.ic_search, Color.parseColor("#ffffff"), 0, 6)
        contactMenuItem.icon = General().resToDrawable(baseContext, R.drawable.ic_message, Color.parseColor("#ffffff"), 0, 0)

        // The cart item uses a custom badge layout, so clicks arrive on the action view rather
        // than through onOptionsItemSelected.
        cartMenuItem!!.setActionView(R.layout.badge)
        cartMenuItem!!.actionView.setOnClickListener {
            startActivity(Intent(this, Cart::class.java))
        }

        menu.findItem(R.id.action_menu).setIcon(General().resToDrawable(baseContext, R.drawable.ic_menu, Color.parseColor("#ffffff"), 0, 4))

        // Hides the pay item for signed-in users; signed-out users keep the visibility the menu
        // resource gives it.
        if(General().getAccount(this) != null)
            menu.findItem(R.id.action_pay).isVisible = false

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId

        when (itemId) {
            R.id.action_settings -> {
                val intent = Intent(this, Settings::class.java)
                intent.putExtra("pages", pageItems as Serializable)
                startActivity(intent)
            }
            R.id.action_events -> {
                startActivity(Intent(this, Events::class.java))
            }
            R.id.action_search -> {
                startActivity(Intent(baseContext, SearchResults::class.java))
            }
            // Signed-in users go straight to Tickets with the add-message form requested; others
            // get the Contact screen.
            R.id.action_contact -> {
                if(General().getAccount(this) != null) {
                    val intent = Intent(baseContext, Tickets::class.java)
                    intent.putExtra("showAddMessage", true)
                    startActivity(intent)
                } else {
                    startActivity(Intent(baseContext, Contact::class.java))
                }
            }
            R.id.action_pay -> {
                startActivity(Intent(this, Aid::class.java))
            }
            R.id.action_fund -> {
                startActivity(Intent(this, Fund::class.java))
            }
        }

        // counter advances together with the loop, so the id at position i is paired with
        // pageItems[i]. The loop stops at the first id match, and ids that match no page start
        // nothing.
        var counter = 0
        for (pageMenuId in subMenuDynamicIds) {
            val pageItem = pageItems[counter++]

            if (itemId == pageMenuId) {
                val intent = Intent(this, Page::class.java)
                intent.putExtra("id", pageItem.id)
                intent.putExtra("title", pageItem.title)
                startActivity(intent)
                break
            }
        }

        // Falls through to super for every item, including those handled above.
        return super.onOptionsItemSelected(item)
    }

    // Adds the send button into the overlay's button frame, resets the crop view's display and
    // matrix, enables double-tap and fixes the crop aspect ratio at 200 by 267.
    private fun initCropAvatar() {
        sendImageButton = AnimatedButton().addButton(this, "ارسال تصویر", Enums.ButtonColor.RED, Enums.ButtonSize.LARGE, true, false)

        startupAvatarCropLayout.findViewById<FrameLayout>(R.id.sponsorCardCropAvatarButtons).addView(sendImageButton)

        startupAvatarCropLayout.findViewById<ImageCropView>(R.id.sponsorCardCropAvatar).resetDisplay()
        startupAvatarCropLayout.findViewById<ImageCropView>(R.id.sponsorCardCropAvatar).resetMatrix()
        startupAvatarCropLayout.findViewById<ImageCropView>(R.id.sponsorCardCropAvatar).setDoubleTapEnabled(true)
        startupAvatarCropLayout.findViewById<ImageCropView>(R.id.sponsorCardCropAvatar).setAspectRatio(200, 267)
    }

    // Swaps the pager for the loading view; hideLoading reverses it. Both only toggle visibility
    // and keep no count of nested calls.
    fun showLoading() {
        startupLoading.visibility = View.VISIBLE
        startupContent.visibility = View.GONE
    }

    fun hideLoading() {
        startupLoading.visibility = View.GONE
        startupContent.visibility = View.VISIBLE
    }

    // Runtime permission requests exist only from Marshmallow, and the request is skipped when
    // RECEIVE_SMS is already granted. The result arrives in onRequestPermissionsResult with code
    // 118.
    fun requestReceiveSMS() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                val permissions = arrayOf(android.Manifest.permission.RECEIVE_SMS)

                ActivityCompat.requestPermissions(this, permissions, 118)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // For code 118, clicks the login fragment's first register button again whatever
        // grantResults holds. This needs loginFragment to be set by loadStartup, and does nothing
        // while that button is null.
        if (requestCode == 118)
            if (loginFragment.registerButton1 != null)
                loginFragment.registerButton1!!.performClick()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // For request 1, success restarts the activity and any other result closes it. For request
        // 2, the last active button's error animation ends either way.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1)
                General().restartActivity(this)
            else if (requestCode == 2)
                AnimatedButton().endErrorAnim(Calvinor.lastButtonActive)
        }
        else {
            if (requestCode == 1)
                finish()
            else if (requestCode == 2)
                AnimatedButton().endErrorAnim(Calvinor.lastButtonActive)
        }
    }

    // While the crop overlay is visible, Back closes only the overlay. It stops the send button's
    // animation, cancels every pending AndroidNetworking request, restores the primary dark status
    // bar colour and fades the overlay out.
    override fun onBackPressed() {
        if (startupAvatarCropLayout.visibility == View.VISIBLE) {
            AnimatedButton().endErrorAnim(sendImageButton)
            AndroidNetworking.cancelAll()
            General().changeStatusBarColor(this, resources.getColor(R.color.colorPrimaryDark))
            General().hideWithFade(startupAvatarCropLayout)
        } else {
            super.onBackPressed()
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    // Refreshes the cart badge whenever the screen returns, so changes made in Cart show up here.
    override fun onResume() {
        super.onResume()
        General().setBadge(cartMenuItem, Calvinor.cartTotal, Color.parseColor("#ffffff"))
    }

    // Wrapping the base context lets ViewPump interceptors act on views this activity inflates.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    // Five pages in the order home, events, blogs, categories, login. Positions outside 0 to 4
    // return an EventsFragment.
    inner class EventsPagerAdapter :
            FragmentPagerAdapter(supportFragmentManager) {

        override fun getItem(position: Int): Fragment {

            when (position) {
                0 -> return StartupContent()
                1 -> return EventsFragment()
                2 -> return Blogs()
                3 -> return Categories()
                4 -> return LoginFragment()
                else -> return EventsFragment()
            }
        }

        override fun getCount(): Int {
            return 5
        }
    }
        // Same layout as EventsPagerAdapter, with Store instead of events at position 1.
        inner class ShopPagerAdapter :
                FragmentPagerAdapter(supportFragmentManager) {

            override fun getItem(position: Int): Fragment {

                when (position) {
                    0 -> return StartupContent()
                    1 -> return Store()
                    2 -> return Blogs()
                    3 -> return Categories()
                    4 -> return LoginFragment()
                    else -> return EventsFragment()
                }
            }

            override fun getCount(): Int {
                return 5
            }
        }
    // Has no shop or events page, so blogs, categories and login move down to positions 1 to 3.
    // getCount still reports 5, and position 4 falls to the else branch, which yields an
    // EventsFragment.
    inner class ViewPagerAdapter :
            FragmentPagerAdapter(supportFragmentManager) {

        override fun getItem(position: Int): Fragment {

            when (position) {
                0 -> return StartupContent()
                1 -> return Blogs()
                2 -> return Categories()
                3 -> return LoginFragment()
                else -> return EventsFragment()
            }
        }

        override fun getCount(): Int {
            return 5
        }
    }
}
