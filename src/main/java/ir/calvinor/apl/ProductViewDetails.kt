/*
 * Shows one detail page for the product returned by ProductView.getProduct(); for the
 * "description" type it wraps the product's HTML in a styled page inside a WebView. Every img tag
 * in that page is rewritten so a tap calls the JavaScript bridge "ok", which loads the image into
 * a full-screen zoomable gallery. Links that ask for a new window are sent to the system browser.
 * While the gallery is visible, Back closes it and restores the status bar color; otherwise Back
 * leaves the screen.
 */
package ir.calvinor.apl

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import com.veinhorn.scrollgalleryview.MediaInfo
import com.veinhorn.scrollgalleryview.ScrollGalleryView

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Models.Product
import ir.calvinor.apl.Utils.GlideMediaInfo

class ProductViewDetails : AppCompatActivity() {

    var totalComments: Int = 0
    var commentsCurrentPage: Int = 0
    lateinit var product: Product
    lateinit var nameEditText: EditText
    lateinit var emailMobileEditText: EditText
    lateinit var commentEditText: EditText
    lateinit var nameView: View
    lateinit var commentView: View
    lateinit var emailMobileView: View
    lateinit var commentDialog: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        General().initCalligraphy()
        General().forceRTL(window)

        setContentView(R.layout.product_view_details)

        // The view event is logged only when reporting is enabled, and its content type is
        // ProjectView.detailType.
        if (Preferences().isReportsEnabled(this)) {
            Answers.getInstance().logContentView(ContentViewEvent()
                    .putContentName("Product Details")
                    .putContentType(ProjectView.detailType))
        }

        General().setupToolbar(this, findViewById(R.id.productViewDetailsToolbar))
        setSupportActionBar(findViewById(R.id.productViewDetailsToolbar))

        supportActionBar!!.setDisplayShowTitleEnabled(false)
        // The main toolbar calls finish() directly, so it leaves even while the gallery is open,
        // unlike the system Back key.
        findViewById<Toolbar>(R.id.productViewDetailsToolbar).setNavigationOnClickListener { finish() }

        General().setupToolbar(this, findViewById(R.id.productViewDetailsGalleryToolbar))
        // This goes through onBackPressed, so with the gallery visible it only closes the gallery.
        findViewById<Toolbar>(R.id.productViewDetailsGalleryToolbar).setNavigationOnClickListener { onBackPressed() }

        findViewById<ScrollGalleryView>(R.id.productViewDetailsGallery)
                .setThumbnailSize(General().getSdp(baseContext, 50))
                .setZoom(true)
                .setFragmentManager(supportFragmentManager)
                .hideThumbnails()

        // ProductView must already hold the product before this activity starts; onCreate reads it
        // from there.
        product = ProductView.getProduct()

        // Only "description" adds content; any other type leaves scrollParent with just its layout
        // views.
        when (ProjectView.detailType) {
            "description" -> {
                findViewById<Toolbar>(R.id.productViewDetailsToolbar).title = "توضیحات"

                val descriptionView = layoutInflater.inflate(R.layout.project_view_description, null, false) as FrameLayout
                val webView: WebView = descriptionView.findViewById(R.id.webView)
                findViewById<RelativeLayout>(R.id.scrollParent).addView(descriptionView)
                webView.webChromeClient = object : WebChromeClient() {
                    // This runs for links that open a new window, because multiple windows are
                    // enabled below. The tapped URL comes from hitTestResult.extra. Clearing
                    // component and selector means the intent resolves only by action, category
                    // and data. Returning false tells the WebView that no window was created.
                    override fun onCreateWindow(view: WebView, dialog: Boolean, userGesture: Boolean, resultMsg: Message): Boolean {
                        val result = view.hitTestResult
                        val data = result.extra
                        val context = view.context
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(data))
                        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                        browserIntent.component = null
                        browserIntent.selector = null
                        context.startActivity(browserIntent)
                        return false
                    }
                }
                // Bridge methods run on a WebView background thread, not the UI thread, so
                // initGallery switches threads itself.
                webView.addJavascriptInterface(object {
                    @JavascriptInterface
                    fun performClick(src: String, width: Int, height: Int) {
                        // Images 60 px or smaller in either dimension are ignored. For example,
                        // 50x200 opens nothing and 120x80 opens the gallery.
                        if (width > 60 && height > 60) initGallery(src)
                    }
                }, "ok")
                // Both settings are required: multiple windows lets onCreateWindow fire, and
                // JavaScript runs the injected onclick handlers.
                webView.settings.setSupportMultipleWindows(true)
                webView.settings.javaScriptEnabled = true
                webView.isLongClickable = false
                webView.isHapticFeedbackEnabled = false
                // Returning true consumes the long press, so no selection or context menu appears.
                webView.setOnLongClickListener { true }
                // The regex matches "<img" up to just before ">", and $0 re-inserts that match. So
                // <img src="a.png"> becomes <img src="a.png" onclick="ok.performClick(...)">. The
                // description must not be null.
                webView.post {
                    // Images in the description open the gallery when tapped
                    val result = """<html><head><style type="text/css">@font-face {font-family: MyFont;src: url("file:///android_asset/fonts/iransans.ttf")}* {-webkit-user-select: none} body {background: #ffffff;color: #666666;padding: 15px;font-family: MyFont;font-size: 15px;direction: rtl;text-align: justify;line-height: 1.8em;}a{color: #385177; text-decoration: none}p {margin: 0 0 10px;}img {border-radius: 5px; max-width: 100%; height: auto; margin: 5px 0}hr{border: 1px solid #dddddd; margin: 10px 0}</style></head><body>${product.description!!.replace("<img[^>]+".toRegex(), "$0 onclick=\"ok.performClick(this.src, this.width, this.height);\"")}</body></html>"""
                    // Passing charset and UTF-8 encoding keeps non-ASCII text intact when it is
                    // decoded.
                    webView.loadDataWithBaseURL(null, result, "text/html; charset=utf-8", "UTF-8", null)
                }
            }
        }
    }

    /**
     * Fills the form only when an account exists, and nameEditText and emailMobileEditText must be
     * initialized first. trim() drops the extra space when the name or family is empty.
     */
    private fun fillUserForm() {
        if (General().getAccount(baseContext) != null) {
            val person = General().getAccountData(baseContext)
            val realName = "${person.name} ${person.family}".trim()
            val email = General().getAccount(baseContext)!!.name
            nameEditText.setText(realName)
            emailMobileEditText.setText(email)
        }
    }

    /**
     * The gallery always holds exactly one item: the earlier image is cleared before the new one
     * is added. View changes go through runOnUiThread because the bridge calls this off the UI
     * thread.
     */
    fun initGallery(src: String) {
        val thumbnailSize = General().getSdp(baseContext, 50)
        val list = arrayListOf<MediaInfo>()
        list.add(MediaInfo.mediaLoader(GlideMediaInfo(src, thumbnailSize, thumbnailSize)))
        runOnUiThread {
            findViewById<ScrollGalleryView>(R.id.productViewDetailsGallery).clearGallery()
            findViewById<ScrollGalleryView>(R.id.productViewDetailsGallery).addMedia(list)
            General().changeStatusBarColor(this@ProductViewDetails, Color.parseColor("#000000"))
            General().showWithFade(findViewById<RelativeLayout>(R.id.productViewDetailsGalleryContainer))
        }
    }

    /**
     * Both methods toggle the noItems TextView inside scrollParent.
     */
    fun showError(err: String) {
        findViewById<RelativeLayout>(R.id.scrollParent).findViewById<TextView>(R.id.noItems).text = err
        findViewById<RelativeLayout>(R.id.scrollParent).findViewById<TextView>(R.id.noItems).visibility = View.VISIBLE
    }

    fun hideError() {
        findViewById<RelativeLayout>(R.id.scrollParent).findViewById<TextView>(R.id.noItems).visibility = View.GONE
    }

    /**
     * The gallery counts as open when its container is VISIBLE. Closing it restores
     * colorPrimaryDark, which replaces the black status bar that initGallery set.
     */
    override fun onBackPressed() {
        if (findViewById<RelativeLayout>(R.id.productViewDetailsGalleryContainer).visibility == View.VISIBLE) {
            General().changeStatusBarColor(this, resources.getColor(R.color.colorPrimaryDark))
            General().hideWithFade(findViewById<RelativeLayout>(R.id.productViewDetailsGalleryContainer))
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Wrapping the base context lets ViewPump intercept every view this activity inflates.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * For request 1, success restarts the activity and any other result finishes it. Request 2
     * ends the error animation on Calvinor.lastButtonActive whatever the result. Other request
     * codes do nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK) {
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
}
