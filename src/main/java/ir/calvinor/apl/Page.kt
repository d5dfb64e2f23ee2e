/*
 * Shows one server-provided page, fetched by the integer "id" extra, as styled HTML in a WebView,
 * and opens tapped images in a zoomable full-screen gallery. onCreate sets up both toolbars and
 * the gallery, then calls loadPage. When the response arrives, the loading view is hidden, the
 * WebView is configured and the rewritten HTML is loaded. An image tap goes from page script
 * through the "ok" JavaScript interface into initGallery, which fills and fades in the gallery
 * container. onBackPressed closes that gallery before it lets the activity finish.
 */
package ir.calvinor.apl

import android.content.ActivityNotFoundException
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

import androidx.appcompat.app.AppCompatActivity

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import com.veinhorn.scrollgalleryview.MediaInfo

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Utils.GlideMediaInfo

import kotlinx.android.synthetic.main.page.*

import org.json.JSONObject

class Page : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        General().initCalligraphy()

        General().forceRTL(this.window)

        setContentView(R.layout.page)

        // The view event is logged only when the stored preference allows reports; the content
        // type is the "title" extra, which is null if the launcher did not supply it.
        if (Preferences().isReportsEnabled(this)) {
            Answers.getInstance().logContentView(ContentViewEvent()
                .putContentName("Page")
                .putContentType(intent.getStringExtra("title")))
        }

        General().setupToolbar(this, pageToolbar)
        // supportActionBar is non-null only after setSupportActionBar has run, so the title
        // assignment must stay below this line.
        setSupportActionBar(pageToolbar)
        pageToolbar.setNavigationOnClickListener {
            finish()
        }

        supportActionBar!!.title = intent.getStringExtra("title")

        General().setupToolbar(this, pageGalleryToolbar)
        // Unlike the main toolbar, which finishes the activity directly, this navigation goes
        // through onBackPressed so it hides the open gallery instead of leaving.
        pageGalleryToolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        // Thumbnails get a size but are then hidden; zoom needs the activity's fragment manager to
        // host the gallery pages.
        pageGallery
            .setThumbnailSize(General().getSdp(baseContext,50))
            .setZoom(true)
            .setFragmentManager(supportFragmentManager)
            .hideThumbnails()

        loadPage()

    }

    private fun loadPage() {

        // A missing extra falls back to 0, and that id is still requested, e.g.
        // ".../mobile/get/page/0".
        val pageId = intent.getIntExtra("id",0)

        AndroidNetworking.get(Network().mainUrl + "mobile/get/page/" + pageId.toString())
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {

                    // The loading view is hidden for any successful response, before content is
                    // checked, so empty content leaves an empty text container showing.
                    hideLoading()

                    // A null response fails the !! check, and a missing "content" key makes
                    // getString throw.
                    val content: String = response!!.getString("content")

                    if (content.isNotEmpty()) {

                        // Pages opened in a new window are handed to an external viewer; a window
                        // without a link (e.g. opened by script), or a link that no app opens, is
                        // ignored.
                        webView.webChromeClient = object : WebChromeClient() {
                            override fun onCreateWindow(
                                view: WebView,
                                isDialog: Boolean,
                                isUserGesture: Boolean,
                                resultMsg: Message
                            ): Boolean {

                                val result = view.hitTestResult
                                // extra is the link under the touch; false is returned on every
                                // path, so WebView treats the window as not created and resultMsg
                                // is never sent.
                                val data = result.extra ?: return false
                                val context = view.context

                                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(data))
                                try { context.startActivity(browserIntent) } catch (e: ActivityNotFoundException) { }
                                return false
                            }
                        }

                        // Only @JavascriptInterface methods are callable from script, and they run
                        // on a WebView thread rather than the UI thread, which is why initGallery
                        // wraps its view work in runOnUiThread.
                        webView.addJavascriptInterface((object {

                            @JavascriptInterface
                            fun performClick(src: String, width: Int, height: Int) {
                                // Size is the image's rendered width and height, so a 50 by 200
                                // image is ignored while 61 by 61 opens the gallery.
                                if (width > 60 && height > 60) {
                                    initGallery(src)
                                }
                            }
                        }), "ok")
                        // Multiple-window support is what routes new-window links to
                        // onCreateWindow above.
                        webView.settings.setSupportMultipleWindows(true)
                        webView.settings.javaScriptEnabled = true
                        webView.isLongClickable = false
                        webView.isHapticFeedbackEnabled = false
                        // Returning true consumes the long press, which together with the CSS
                        // user-select rule blocks text selection.
                        webView.setOnLongClickListener {
                            true
                        }

                        // Loading is posted to the WebView's queue, so it runs after this callback
                        // has finished configuring the view.
                        webView.post {

                            val postHtml: String = response.getString("content")
                            // The header embeds a font from app assets, right-to-left justified
                            // text, and images capped at full width so wide images don't overflow.
                            val header: String = "<html><head><style type=\"text/css\">" +
                                    "@font-face {" +
                                    "font-family: MyFont;" +
                                    "src: url(\"file:///android_asset/fonts/iransans.ttf\")" +
                                    "}" +
                                    "* {" +
                                        "-webkit-user-select: none" +
                                    "} " +
                                    "body {" +
                                        "background: #ffffff;" +
                                        "color: #666666;" +
                                        "padding: 15px;" +
                                        "font-family: MyFont;" +
                                        "font-size: 15px;" +
                                        "direction: rtl;" +
                                        "text-align: justify;" +
                                        "line-height: 1.8em;" +
                                    "}" +
                                    "a{" +
                                        "color: #385177; " +
                                        "text-decoration: none" +
                                    "}" +
                                    "p {" +
                                        "margin: 0 0 10px;" +
                                    "}" +
                                    "img {" +
                                    "border-radius: 5px; " +
                                    "max-width: 100%; " +
                                    "height: auto; " +
                                    "margin: 5px 0}" +
                                    "hr{" +
                                        "border: 1px solid #dddddd; " +
                                        "margin: 10px 0" +
                                    "}" +
                                    "</style></head>" +
                                    "<body>"
                            val footer: String = "</body></html>"

                            // The pattern stops before ">", so appending to $0 adds onclick as the
                            // last attribute: <img src="a.jpg"> becomes <img src="a.jpg"
                            // onclick="...">.
                            val imgRegex = Regex("<img[^>]+")

                            // Make every image open the gallery through the "ok" interface
                            val newHtml = postHtml.replace(imgRegex, "\$0 onclick=\"ok.performClick(this.src, this.width, this.height);\"")

                            webView.loadDataWithBaseURL(null, header + newHtml + footer, "text/html; charset=utf-8", "UTF-8", null)

                        }

                    }

                }

                override fun onError(error: ANError?) {
                    // Every network failure, including a null error, is passed to
                    // handleConnectionErrors with this activity.
                    General().handleConnectionErrors(this@Page, error)
                }
            })

    }

    /**
     * The gallery is cleared first, so it only ever holds the one tapped image; its status bar is
     * switched to black while shown.
     */
    fun initGallery(src: String) {

        val dimensions: Int = General().getSdp(baseContext, 50)

        val media = ArrayList<MediaInfo>()
        media.add(MediaInfo.mediaLoader(GlideMediaInfo(src, dimensions, dimensions)))

        runOnUiThread {
            pageGallery.clearGallery()
            pageGallery.addMedia(media)
            General().changeStatusBarColor(this, Color.parseColor("#000000"))
            General().showWithFade(pageGalleryContainer)
        }

    }

    override fun onBackPressed() {

        if (pageGalleryContainer.visibility == View.VISIBLE) {
            // Restores the primary dark status bar color that initGallery replaced with black.
            General().changeStatusBarColor(this, resources.getColor(R.color.colorPrimaryDark))
            General().hideWithFade(pageGalleryContainer)
        }
        else super.onBackPressed()

    }

    /**
     * Called from the network response, which arrives before any page HTML is loaded.
     */
    fun hideLoading () {

        loadingView.visibility = View.GONE
        pageTextContainer.visibility = View.VISIBLE

    }

    /**
     * Wrapping must happen here, before any view is inflated, so ViewPump can intercept inflation.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

}
