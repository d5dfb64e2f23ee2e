/*
 * Loads the home screen data from the server at startup and hands control back to a Startup
 * activity. When the device has no account it sends a guest GET; otherwise it sends an
 * authenticated member POST. Each successful response passes through checkStatus first, which can
 * stop the flow and show an update screen. Then loadData fills the activity's lists and
 * getSettings builds the global Calvinor.settings; for members, the stored account is then synced
 * or removed. The activity field must be set by loadSplash before any other method runs, because
 * every callback reads it.
 */
package ir.calvinor.apl

import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.firebase.messaging.FirebaseMessaging

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Helpers.Settings
import ir.calvinor.apl.Models.Account
import ir.calvinor.apl.Models.Banner
import ir.calvinor.apl.Models.Blog
import ir.calvinor.apl.Models.BlogCategory
import ir.calvinor.apl.Models.Category
import ir.calvinor.apl.Models.EventPay
import ir.calvinor.apl.Models.Page
import ir.calvinor.apl.Models.Product
import ir.calvinor.apl.Models.Project
import ir.calvinor.apl.Utils.CryptLib

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The class's own activity lifecycle only wraps the base context. All data it parses goes into the
 * separate Startup instance passed to loadSplash.
 */
class Splash : Startup() {
    /**
     * Assigned only in loadSplash. Because it is lateinit, calling loadData, getSettings or
     * checkStatus before loadSplash throws UninitializedPropertyAccessException.
     */
    lateinit var activity: Startup
    /**
     * This comma-separated list of banner models goes into the guest URL as a path segment and
     * into the member request as the banners_model body field, so both paths ask for the same
     * banner kinds.
     */
    val bannerModels = "PROJECT,PROJECT_UPDATE,BLOG,EVENT,PRODUCT,SHOP"

    /**
     * Touch stays disabled for the whole request. In this class it is re-enabled only by the
     * update-required branch of checkStatus.
     */
    fun loadSplash(activity: Startup) {
        this.activity = activity
        General().disableTouch(activity)
        // When handleConnectionErrors returns false, no request is sent and loadStartup is never
        // reached from here.
        if (!General().handleConnectionErrors(activity)) return
        // A null account selects the guest endpoint; any stored account selects the member
        // endpoint, which needs server tokens first.
        if (General().getAccount(activity) == null) {
            getGuestHomeData()
        } else {
            getMemberHomeData()
        }
    }

    private fun getGuestHomeData() {
        // The URL is built from mainUrl, then "mobile/get/home_data_w1", then
        // "PROJECT,PROJECT_UPDATE,BLOG,EVENT,PRODUCT,SHOP", then the session id. Each part is
        // separated by a slash.
        val url = Network().mainUrl + "mobile/get/home_data_w1" + "/" + bannerModels + "/" + Preferences().getSessionId(activity)
        AndroidNetworking.get(url)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    // A null response throws at the !! here. When checkStatus returns false, the
                    // update screen is already showing, so nothing is parsed and loadStartup is
                    // skipped.
                    if (!checkStatus(response!!.getJSONObject("status"))) return
                    loadData(response)
                    // Settings are built before loadStartup, so startup code reading
                    // Calvinor.settings sees this response.
                    getSettings(response.getJSONObject("settings"))
                    activity.loadStartup()
                }

                override fun onError(anError: ANError?) {
                    // On a failed request, the error goes to the shared connection handler and
                    // startup does not continue from this callback.
                    General().handleConnectionErrors(activity, anError)
                }
            })
    }

    private fun getMemberHomeData() {
        // The member request is sent only after ServerTokenTime reports a token through
        // tokenTimeReceived. If the callback never fires, nothing is requested.
        ServerTokenTime(activity, 1, true).setOnTokenTimeReceivedListener(object : Interfaces.TokenTime {
            override fun tokenTimeReceived(token: String, cookie: String, username: String, key: String, key2: String) {
                // The token is sent as the X-XSRF-TOKEN header and the cookie as the cookie
                // header. The username and both keys go in the form body.
                AndroidNetworking.post(Network().mainUrl + "mobile/get/home_data_w2")
                    .addBodyParameter("username", username)
                    .addBodyParameter("key", key)
                    .addBodyParameter("key2", key2)
                    .addBodyParameter("banners_model", bannerModels)
                    .setPriority(Priority.HIGH)
                    .addHeaders("X-XSRF-TOKEN", token)
                    .addHeaders("cookie", cookie)
                    .build()
                    .getAsJSONObject(object : JSONObjectRequestListener {
                        override fun onResponse(response: JSONObject?) {
                            // Same gate as the guest path: the data, the settings and the account
                            // sync all wait on the version check.
                            if (!checkStatus(response!!.getJSONObject("status"))) return
                            loadData(response)
                            getSettings(response.getJSONObject("settings"))
                            // A non-empty account_deleted is decrypted, and only the exact text
                            // "true" removes the device account and unsubscribes from the members
                            // topic. Any other decrypted text leaves the account alone and skips
                            // the id check. An empty value goes on to the id comparison.
                            if (response.getString("account_deleted").isNotEmpty()) {
                                if (CryptLib().decrypt(response.getString("account_deleted")) == "true") {
                                    AccountManager.get(activity).removeAccount(General().getAccount(activity), null, null)
                                    FirebaseMessaging.getInstance().unsubscribeFromTopic("members")
                                }
                            } else {
                                // If the server's account id differs from the stored one, the
                                // local account is removed instead of updated. In that branch
                                // loadAccount is not called, so activity.account is not set by
                                // this response.
                                if (General().getAccountData(activity).id != response.getJSONObject("account").getString("id")) {
                                    AccountManager.get(activity).removeAccount(General().getAccount(activity), null, null)
                                    FirebaseMessaging.getInstance().unsubscribeFromTopic("members")
                                } else {
                                    // Reached only when the ids match, so a stored account is
                                    // expected here. The !! throws if it was removed in the
                                    // meantime.
                                    val storedAccount = General().getAccount(activity)!!
                                    // The stored password is replaced only when account_data is
                                    // non-empty; an empty value keeps the old one.
                                    if (response.getString("account_data").isNotEmpty()) AccountManager.get(activity).setPassword(storedAccount, response.getString("account_data"))
                                    // Profile fields are copied into the account's user data under
                                    // the same key names the server uses.
                                    AccountManager.get(activity).setUserData(storedAccount, "mobile", response.getJSONObject("account").getString("mobile"))
                                    AccountManager.get(activity).setUserData(storedAccount, "email", response.getJSONObject("account").getString("email"))
                                    AccountManager.get(activity).setUserData(storedAccount, "name", response.getJSONObject("account").getString("name"))
                                    AccountManager.get(activity).setUserData(storedAccount, "family", response.getJSONObject("account").getString("family"))
                                    AccountManager.get(activity).setUserData(storedAccount, "gender", response.getJSONObject("account").getString("gender"))
                                    AccountManager.get(activity).setUserData(storedAccount, "aid_obligation", response.getJSONObject("account").getString("aid_obligation"))
                                    AccountManager.get(activity).setUserData(storedAccount, "reagent_code", response.getJSONObject("account").getString("reagent_code"))
                                    loadAccount(response)
                                }
                            }
                            // Reached in every branch, including after the account was removed, so
                            // startup continues either way.
                            activity.loadStartup()
                        }

                        override fun onError(anError: ANError?) {
                            General().handleConnectionErrors(activity, anError)
                        }
                    })

            }
        })
    }

    /**
     * Walks each section of the home response in a fixed order and appends the parsed items to the
     * activity's lists. The order is banners, pages, active and finalized projects, categories,
     * blog posts and categories, products, then paid events. A missing key throws JSONException,
     * which is not caught here, so parsing stops at that section.
     */
    fun loadData(response: JSONObject?) {
        val banners: JSONArray = response!!.getJSONArray("banners")
        val pages: JSONArray = response.getJSONArray("pages")
        val projects: JSONObject = response.getJSONObject("projects")
        val activeProjects: JSONArray = projects.getJSONArray("activeProjects")
        val finalizedProjects: JSONArray = projects.getJSONArray("finalizedProjects")

        // add items
        for (i in 0 until banners.length()) {
            val activeBanners: JSONObject = banners.getJSONObject(i)
            val bannerItem = Banner(
                id = activeBanners.getInt("id"),
                title = activeBanners.getString("title"),
                model = activeBanners.getString("model"),
                model_id = activeBanners.getInt("model_id"),
                image = activeBanners.getString("image")
            )
            activity.bannerItems.add(bannerItem)
        }
        for (i in 0 until pages.length()) {
            val activePages: JSONObject = pages.getJSONObject(i)
            val pageItem = Page(
                id = activePages.getInt("id"),
                title = activePages.getString("title")
            )
            activity.pageItems.add(pageItem)
        }
        // Active and finalized projects carry the same fields. The finalized flag is read from
        // each item, not inferred from which array it came from.
        for (i in 0 until activeProjects.length()) {
            val activeProject: JSONObject = activeProjects.getJSONObject(i)
            val projectItem = Project(
                id = activeProject.getInt("id"),
                title = activeProject.getString("title"),
                image = activeProject.getString("image"),
                goal = activeProject.getString("goal"),
                donates = activeProject.getString("donates"),
                totalDonations = activeProject.getString("totalDonations"),
                percentage = activeProject.getString("percentage"),
                remain = activeProject.getString("remain"),
                finalized = activeProject.getBoolean("finalized")
            )
            activity.activeProjectItems.add(projectItem)
        }
        for (i in 0 until finalizedProjects.length()) {
            val finalizedProject: JSONObject = finalizedProjects.getJSONObject(i)
            val projectItem = Project(
                id = finalizedProject.getInt("id"),
                title = finalizedProject.getString("title"),
                image = finalizedProject.getString("image"),
                goal = finalizedProject.getString("goal"),
                donates = finalizedProject.getString("donates"),
                totalDonations = finalizedProject.getString("totalDonations"),
                percentage = finalizedProject.getString("percentage"),
                remain = finalizedProject.getString("remain"),
                finalized = finalizedProject.getBoolean("finalized")
            )
            activity.finalizedProjectItems.add(projectItem)
        }
        val categories: JSONArray = response.getJSONArray("categories")
        for (i in 0 until categories.length()) {
            val activeCategories: JSONObject = categories.getJSONObject(i)
            // set category icons
            val slug: String = activeCategories.getString("slug")
            var icon = ""
            // The slug picks a drawable name. For example, "feed" gives "ic_feed", while a slug
            // not listed, such as "other", leaves icon as an empty string.
            when (slug) {
                "veterinary" -> icon = "ic_veterinary"
                "water-place" -> icon = "ic_watering_place"
                "feed" -> icon = "ic_feed"
                "park-ranger-aid" -> icon = "ic_park_ranger_aid"
                "educational-culture" -> icon = "ic_educational_culture"
            }

            val categoryItem = Category(
                id = activeCategories.getInt("id"),
                name = activeCategories.getString("name"),
                slug = slug,
                projects = activeCategories.getInt("projects"),
                icon = icon,
                image = activeCategories.getString("image")
            )
            activity.categoryItems.add(categoryItem)
        }
        val blogPosts: JSONArray = response.getJSONObject("blog").getJSONArray("posts")
        val blogCats: JSONArray = response.getJSONObject("blog").getJSONArray("categories")
        for (i in 0 until blogPosts.length()) {
            val activeBlogPosts: JSONObject = blogPosts.getJSONObject(i)
            val blogPostItem = Blog(
                id = activeBlogPosts.getInt("id"),
                title = activeBlogPosts.getString("title"),
                image = activeBlogPosts.getString("image"),
                summary = activeBlogPosts.getString("summary"),
                author = activeBlogPosts.getString("author"),
                comments = activeBlogPosts.getString("comments"),
                date = activeBlogPosts.getString("date")
            )
            activity.blogItems.add(blogPostItem)
        }
        for (i in 0 until blogCats.length()) {
            val activeBlogCats: JSONObject = blogCats.getJSONObject(i)
            val blogCategoryItem = BlogCategory(
                id = activeBlogCats.getInt("id"),
                name = activeBlogCats.getString("name"),
                color = activeBlogCats.getString("color")
            )
            activity.blogCats.add(blogCategoryItem)
        }
        // postsTotal is the server's total post count, separate from how many posts came in this
        // response.
        activity.blogTotal = response.getJSONObject("blog").getInt("postsTotal")
        val products: JSONArray = response.getJSONObject("shop").getJSONArray("products")
        for (i in 0 until products.length()) {
            val productItems: JSONObject = products.getJSONObject(i)
            val productItem = Product(
                id = productItems.getInt("id"),
                name = productItems.getString("name"),
                image = productItems.getString("image"),
                new_price = productItems.getInt("price")
            )
            activity.productItems.add(productItem)
        }
        // Like blogTotal, this is a server-side total, not the size of productItems.
        activity.productsTotal = response.getJSONObject("shop").getInt("productsTotal")
        val eventsPay: JSONArray = response.getJSONArray("events_pay")
        for (i in 0 until eventsPay.length()) {
            val eventPay: JSONObject = eventsPay.getJSONObject(i)
            val eventPayItem = EventPay(
                id = eventPay.getInt("id"),
                title = eventPay.getString("title"),
                price = eventPay.getString("price")
            )
            activity.eventsPay.add(eventPayItem)
        }
    }

    /**
     * Builds the activity's Account from the response's "account" object. It is called only from
     * the member path, after the server's id matches the stored account.
     */
    fun loadAccount(response: JSONObject?) {
        val accountItem: JSONObject = response!!.getJSONObject("account")
        activity.account = Account(
            id = accountItem.getInt("id"),
            unique_id = accountItem.getInt("unique_id"),
            full_name = accountItem.getString("full_name"),
            role = accountItem.getString("role"),
            avatar = accountItem.getString("avatar"),
            rank = accountItem.getInt("rank"),
            card_status = accountItem.getString("card_status"),
            card_post_barcode = accountItem.getString("card_post_barcode"),
            donations = accountItem.getInt("donations"),
            orders = accountItem.getInt("orders"),
            messages = accountItem.getInt("messages"),
            status = accountItem.getString("status")
        )
    }

    /**
     * Turns the settings object into a Settings value and assigns it to the global
     * Calvinor.settings, replacing any earlier value. Callers must run it before loadStartup so
     * startup code reads the new values.
     */
    @Throws(JSONException::class)
    fun getSettings(response: JSONObject) {
        val aids = response.getJSONObject("aid")
        val messages = response.getJSONObject("messages")
        val aboutUs = response.getJSONArray("contact")
        val contacts = ArrayList<Array<String>>()
        for (i in 0 until aboutUs.length()) {
            // Each contact entry must be a JSONObject, or the cast throws ClassCastException. An
            // entry like {"title":"Phone","value":"123"} becomes arrayOf("Phone", "123").
            val thisContact = aboutUs[i] as JSONObject
            contacts.add(arrayOf(thisContact.getString("title"), thisContact.getString("value")))
        }
        val currency: String = response.getString("currency")
        val shopShow: Boolean = response.getBoolean("shop_show")
        val shopBannerShow: Boolean = response.getBoolean("shop_banner_show")
        val eventShow: Boolean = response.getBoolean("event_show")
        // The donation bounds are read as Long, so they can go beyond the Int range.
        val donationMin: Long = response.getLong("donation_min")
        val donationMax: Long = response.getLong("donation_max")
        // Aid is built positionally, so the order card, account, sheba, ussd must match the
        // constructor's parameter order.
        val aid = Settings.Aid(aids.getString("card"), aids.getString("account"), aids.getString("sheba"), aids.getString("ussd"))
        val message = Settings.Messages(
            aid = messages.getString("aid"),
            aid_online = messages.getString("aid_online"),
            card_returned_title = messages.getString("card_returned_title"),
            card_consent_text = messages.getString("card_consent_text"),
            card_price_text = messages.getString("card_price_text"),
            card_price_value = messages.getString("card_price_value"),
            event_reserve_note = messages.getString("event_reserve_note"),
            event_reserve_description_title = messages.getString("event_reserve_description_title"),
            share_text = messages.getString("share_text")
        )
        Calvinor.settings = Settings(
            currency = currency,
            contact = contacts,
            shopShow = shopShow,
            shopBannerShow = shopBannerShow,
            eventShow = eventShow,
            donationMin = donationMin,
            donationMax = donationMax,
            aid = aid,
            messages = message
        )
        // Reached only after Calvinor.settings is assigned. Any JSONException above skips it.
        Preferences().setPrefs(activity)
    }

    /**
     * Decrypts version_update_required and parses it as an Int; text that is not an integer throws
     * NumberFormatException. Example: app version 12 with a required version of 14 shows the
     * update screen and returns false, while 14 against 14 returns true.
     */
    private fun checkStatus(response: JSONObject?): Boolean {
        val version: String = CryptLib().decrypt(response!!.getString("version_update_required"))
        val requiredVersion: Int = Integer.parseInt(version)
        val downloadLink: String = response.getString("android_download")
        if (General().getAppVersion(activity) < requiredVersion) {
            // Touch must be re-enabled here, because loadSplash disabled it and this branch never
            // reaches loadStartup. Without it the update button could not be pressed.
            General().enableTouch(activity)
            activity.findViewById<View>(R.id.startupLoading).visibility = View.GONE
            activity.findViewById<RelativeLayout>(R.id.startupUpdateNeeded).visibility = View.VISIBLE
            // The status bar colour is changed to match the update panel, which replaces the
            // loading view.
            General().changeStatusBarColor(activity, activity.resources.getColor(R.color.starupUpdateNeededStatusBar))
            val getNewVersion = General().addButton(activity, "دریافت نسخه جدید", Enums.ButtonSize.MEDIUM, Enums.ButtonColor.BLUE)
            activity.findViewById<LinearLayout>(R.id.startupUpdateNeededButtonContainer).addView(getNewVersion)
            // The android_download link from the status object opens through ACTION_VIEW, so the
            // system picks the app that handles it.
            getNewVersion.setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(downloadLink))
                activity.startActivity(intent)
            }
            return false
        }
        return true
    }

    /**
     * Wrapping the base context with ViewPump lets its interceptors act on views inflated in this
     * activity.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }
}
