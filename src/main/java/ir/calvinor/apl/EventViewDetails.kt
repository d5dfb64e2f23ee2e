/*
 * Shows one part of the currently selected event, chosen by EventView.detailType: either a
 * swipeable pager of its updates or its HTML description in a WebView. Both the event and the mode
 * are read from EventView in onCreate, so they must be set before this activity starts. Images
 * tapped in the description call back through a JavaScript bridge into initGallery, which fills
 * the full-screen gallery overlay. onBackPressed closes that overlay before it closes the
 * activity. The status bar turns black while the overlay is open and goes back to the primary dark
 * color when it closes.
 */
package ir.calvinor.apl

import android.app.Activity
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
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import com.veinhorn.scrollgalleryview.MediaInfo

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import ir.calvinor.apl.Adapters.ProjectUpdatePagerAdapter
import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Models.Event
import ir.calvinor.apl.Utils.GlideMediaInfo
import ir.calvinor.apl.Utils.KKViewPager

import kotlinx.android.synthetic.main.event_view_details.*
import kotlinx.android.synthetic.main.event_view_details.view.*

class EventViewDetails : AppCompatActivity() {
    // Filled in onCreate from EventView.getEvent(), which must be set when this screen starts.
    lateinit var event: Event

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        General().initCalligraphy()
        General().forceRTL(window)
        setContentView(R.layout.event_view_details)

        // Analytics are sent only when the user's report preference is on, and the content type
        // records which detail mode was opened.
        if (Preferences().isReportsEnabled(this)) {
            Answers.getInstance().logContentView(ContentViewEvent()
                    .putContentName("Event Details")
                    .putContentType(EventView.detailType)
            )
        }

        General().setupToolbar(this, eventViewDetailsToolbar)
        setSupportActionBar(eventViewDetailsToolbar)
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        eventViewDetailsToolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                finish()
            }
        })

        General().setupToolbar(this, eventViewDetailsGalleryToolbar)

        // The gallery toolbar goes through onBackPressed, so its back arrow closes the image
        // overlay instead of the activity.
        eventViewDetailsGalleryToolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                onBackPressed()
            }
        })

        // The gallery is configured once here, and initGallery later only swaps the media: one
        // zoomable image with thumbnails hidden.
        eventViewDetailsGallery.setThumbnailSize(General().getSdp(baseContext, 50))
                .setZoom(true)
                .setFragmentManager(supportFragmentManager)
                .hideThumbnails()

        // EventView.getEvent() throws if nothing was loaded yet, so the caller sets it before
        // launching this activity.
        event = EventView.getEvent()!!

        // A detailType that matches neither branch leaves scrollParent with no content.
        when (EventView.detailType) {
            "updates" -> {
                eventViewDetailsToolbar.title = "\u06af\u0632\u0627\u0631\u0634 \u0647\u0627"

                // updates must be non-null; an empty list shows the error text and returns before
                // any pager is added.
                if (event.updates!!.size == 0) {
                    showError("\u06af\u0632\u0627\u0631\u0634\u06cc \u062b\u0628\u062a \u0646\u0634\u062f\u0647 \u0627\u0633\u062a!")
                    return
                }

                val updatesPager = layoutInflater.inflate(R.layout.project_update_view, null, false) as KKViewPager
                // A single update gets a 10 sdp page margin, and more than one gets 20 sdp.
                if (event.updates!!.size == 1)
                    updatesPager.pageMargin = General().getSdp(baseContext, 10)
                else
                    updatesPager.pageMargin = General().getSdp(baseContext, 20)
                updatesPager.setAnimationEnabled(false)
                updatesPager.setFadeEnabled(false)

                scrollParent.addView(updatesPager)
                updatesPager.adapter = ProjectUpdatePagerAdapter(
                        this,
                        event.updates!!
                )
                // The pager opens on the last entry of the list, so with 3 updates it starts at
                // index 2.
                updatesPager.currentItem = event.updates!!.size - 1
            }
            "description" -> {
                eventViewDetailsToolbar.title = "\u062a\u0648\u0636\u06cc\u062d\u0627\u062a"

                val webViewScroll = layoutInflater.inflate(R.layout.project_view_description, null, false) as FrameLayout
                val webView = webViewScroll.findViewById<WebView>(R.id.webView)

                scrollParent.addView(webViewScroll)
                // With multiple windows enabled below, a link that asks for a new window lands
                // here. Its URL from the hit test goes to an ACTION_VIEW intent, and returning
                // false means no WebView window is created. A hit with no extra is ignored.
                webView.setWebChromeClient(object : WebChromeClient() {
                    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                        val result = view.getHitTestResult()
                        val data = result.extra ?: return false
                        val context = view.getContext()
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(data))
                        context.startActivity(browserIntent)
                        return false
                    }
                })
                // Page script sees this object as the global ok, and the img onclick handlers
                // added below call its performClick. Such methods run on a WebView background
                // thread, which is why initGallery posts its view work to the UI thread.
                webView.addJavascriptInterface(object {
                    @JavascriptInterface
                    fun performClick(src: String, width: Int, height: Int) {
                        //Don't open images 60 pixels or smaller in width or height
                        if (width > 60 && height > 60)
                            initGallery(src)
                    }
                }, "ok")
                webView.getSettings().setSupportMultipleWindows(true)
                webView.getSettings().setJavaScriptEnabled(true)
                webView.setLongClickable(false)
                webView.setHapticFeedbackEnabled(false)
                // Consuming every long press, together with the user-select CSS, keeps the page
                // from offering text selection or a context menu.
                webView.setOnLongClickListener(object : View.OnLongClickListener{
                    override fun onLongClick(view: View): Boolean {
                        return true
                    }
                })

                // Posting to the view queues the page load until after the WebView has been added
                // to scrollParent.
                webView.post(object : Runnable {
                    override fun run() {
                        // Every img tag gets an onclick inserted just before its closing bracket,
                        // so <img src="a.png"> becomes <img src="a.png"
                        // onclick="ok.performClick(this.src, this.width, this.height);">, passing
                        // the image's source and rendered size. description must be non-null.
                        val data =
                                "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/iransans.ttf\")}* {-webkit-user-select: none} body {background: #ffffff;color: #666666;padding: 15px;font-family: MyFont;font-size: 15px;direction: rtl;text-align: justify;line-height: 1.8em;}a{color: #385177; text-decoration: none}p {margin: 0 0 10px;}img {border-radius: 5px; max-width: 100%; height: auto; margin: 5px 0}hr{border: 1px solid #dddddd; margin: 10px 0}</style></head><body>" +
                                        event.description!!.replace(Regex("<img[^>]+"), "$0 onclick=\"ok.performClick(this.src, this.width, this.height);\"") +
                                        "</body></html>"

                        webView.loadDataWithBaseURL(null, data, "text/html; charset=utf-8", "UTF-8", null)
                    }
                })
            }
        }
    }

    // Builds a one-image list at 50 sdp, clears whatever the gallery held, then fades the overlay
    // in under a black status bar. It can be called from any thread because the view work is
    // posted to the UI thread.
    fun initGallery(src: String) {
        val imageWidth = General().getSdp(baseContext, 50)
        val imageHeight = imageWidth

        val images = ArrayList<MediaInfo>()
        images.add(
                MediaInfo.mediaLoader(
                        GlideMediaInfo(src, imageWidth, imageHeight)
                )
        )

        runOnUiThread(object : Runnable {
            override fun run() {
                eventViewDetailsGallery.clearGallery()
                eventViewDetailsGallery.addMedia(images)
                General().changeStatusBarColor(this@EventViewDetails, Color.parseColor("#000000"))
                General().showWithFade(eventViewDetailsGalleryContainer)
            }
        })
    }

    // Writes into the noItems view inside scrollParent, and hideError hides that view again.
    fun showError(err: String) {
        scrollParent.noItems.text = err
        scrollParent.noItems.visibility = View.VISIBLE
    }

    fun hideError() {
        scrollParent.noItems.visibility = View.GONE
    }

    // While the image overlay is visible, back only fades it out and restores the primary dark
    // status bar. Otherwise the activity closes as usual.
    override fun onBackPressed() {
        if (eventViewDetailsGalleryContainer.visibility == View.VISIBLE) {
            General().changeStatusBarColor(this, resources.getColor(R.color.colorPrimaryDark))
            General().hideWithFade(eventViewDetailsGalleryContainer)
        }
        else
            super.onBackPressed()
    }

    // Wrapping the context with ViewPump lets its inflation interceptors apply to every view this
    // activity inflates.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    // Request 1 restarts this activity on RESULT_OK and finishes it on any other result. Request 2
    // ends the error animation on Calvinor.lastButtonActive whatever the result, and other request
    // codes are ignored.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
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
}
