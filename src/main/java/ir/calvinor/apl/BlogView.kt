/*
 * Shows one blog post fetched by id from the server. onCreate sets up the toolbars, the image
 * gallery overlay and the share and comments buttons, then calls loadBlogPost; its response
 * callback fills the header views, stores the parsed post in the companion's blogItem and renders
 * the HTML body in a WebView. Taps on the header image, and on images inside the WebView through
 * the "ok" JavaScript bridge, go to initGallery, which fills the gallery and shows its container;
 * onBackPressed hides that container before leaving the screen. Layout and scroll listeners move
 * the toolbar title along with the post title, and an app-bar offset listener tints the toolbar
 * background.
 */
package ir.calvinor.apl

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Html
import android.text.TextUtils
import android.view.Menu
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import com.google.android.material.appbar.AppBarLayout
import com.veinhorn.scrollgalleryview.MediaInfo

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Models.Blog
import ir.calvinor.apl.Models.Comment
import ir.calvinor.apl.Utils.ColorUtil
import ir.calvinor.apl.Utils.GlideMediaInfo

import java.util.ArrayList

import kotlinx.android.synthetic.main.blog_view.*

import org.json.JSONObject

class BlogView : AppCompatActivity() {

    /**
     * Holds the most recently loaded post statically so another screen can read it through
     * getBlog; being lateinit, reading it before any response has assigned it throws
     * UninitializedPropertyAccessException, and loading another post overwrites it.
     */
    companion object {
        internal lateinit var blogItem: Blog
        fun getBlog(): Blog {
            return blogItem
        }
    }
    /**
     * This is assigned only in onResponse, and the share button reads it. Until it is assigned,
     * the share and comments buttons do nothing.
     */
    lateinit var shareBody: String
    /**
     * Last vertical offset seen by the app-bar listener, kept so an unchanged offset skips the
     * color update; it starts at -1f.
     */
    var oldPosition = -1f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        General().initCalligraphy()
        General().forceRTL(window)
        setContentView(R.layout.blog_view)
        if (Preferences().isReportsEnabled(this)) {
            Answers.getInstance().logContentView(ContentViewEvent().putContentName("Blog View"))
        }

        General().setupToolbar(this, blogViewToolbar)
        setSupportActionBar(blogViewToolbar)
        blogViewToolbar.setNavigationOnClickListener { finish() }
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        // One-shot listener: measuredWidth is only known after the first layout, so the "title"
        // extra is ellipsized there to the view's width minus 10 sdp, and the listener removes
        // itself so the text is set once.
        blogViewToolbarTitle.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                blogViewToolbarTitle.viewTreeObserver.removeOnGlobalLayoutListener(this)
                blogViewToolbarTitle.text = TextUtils.ellipsize(intent.getStringExtra("title"), blogViewToolbarTitle.paint, (blogViewToolbarTitle.measuredWidth - General().getSdp(baseContext, 10)).toFloat(), TextUtils.TruncateAt.END)
            }
        })

        loadBlogPost()
        initScrollChange()
        General().setupToolbar(this, blogViewGalleryToolbar)
        blogViewGalleryToolbar.setNavigationOnClickListener { onBackPressed() }
        // Thumbnails are sized 50 sdp and zoom is on; the fragment manager is handed to the
        // gallery before any media is added in initGallery.
        blogViewGallery.setThumbnailSize(General().getSdp(baseContext, 50)).setZoom(true).setFragmentManager(supportFragmentManager).hideThumbnails()
        blogViewCommentsButton.setImageDrawable(General().resToDrawable(this, R.drawable.ic_comments))
        blogViewShareButton.setImageDrawable(General().resToDrawable(this, R.drawable.ic_share_2, resources.getColor(R.color.info)))

        blogViewShareButton.setOnClickListener {
            // Until the post has loaded there is nothing to share.
            if (!::shareBody.isInitialized) return@setOnClickListener
            if (Preferences().isReportsEnabled(this)) {
                Answers.getInstance().logContentView(ContentViewEvent().putContentName("Blog Share"))
            }
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "")
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
            // Wraps the send intent in a chooser with a fixed title, so the user picks the target
            // app each time.
            startActivity(Intent.createChooser(sharingIntent, "اشتراک گذاری مطلب از طریق"))
        }

        blogViewCommentsButton.setOnClickListener {
            // The comments screen reads the post this screen loads, so it opens only once that
            // has loaded.
            if (!::shareBody.isInitialized) return@setOnClickListener
            startActivity(Intent(baseContext, BlogViewComments::class.java))
        }
    }

    /**
     * Builds a one-item list, so each call replaces the gallery's contents with just the tapped
     * image. The UI work goes through runOnUiThread because performClick, a JavascriptInterface
     * method, is invoked off the main thread; 50 sdp is passed as both size arguments of
     * GlideMediaInfo.
     */
    fun initGallery(src: String) {
        val dimen = General().getSdp(baseContext, 50)
        val paths = ArrayList<MediaInfo>()
        paths.add(MediaInfo.mediaLoader(GlideMediaInfo(src, dimen, dimen)))
        runOnUiThread {
            blogViewGallery.clearGallery()
            blogViewGallery.addMedia(paths)
            // The status bar turns black while the gallery is shown; onBackPressed restores
            // colorPrimaryDark when hiding it.
            General().changeStatusBarColor(this, Color.parseColor("#000000"))
            General().showWithFade(blogViewGalleryContainer)
        }

    }

    /**
     * Screen Y of the toolbar title at its first layout, used by the scroll listener as the
     * resting position the title never moves above.
     */
    var initToolbarTitleY = 0
    private fun initScrollChange() {

        // Captured by both listeners below; it stays 0 until the layout listener runs, so the
        // scroll listener uses 0 if a scroll happens earlier.
        var baseValue = 0
        blogViewToolbarTitle.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        blogViewToolbarTitle.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    } else {
                        blogViewToolbarTitle.viewTreeObserver.removeGlobalOnLayoutListener(this)
                    }
                    // Offset used to turn the post title's screen Y into a y for the toolbar
                    // title: the title's top in its parent plus 10 sdp.
                    baseValue = blogViewToolbarTitle.top + General().getSdp(baseContext, 10)
                    intArrayOf(0, 0).let {
                        blogViewToolbarTitle.getLocationOnScreen(it)
                        initToolbarTitleY = it[1]
                    }
                    intArrayOf(0, 0).let {
                        blogViewTitle.getLocationOnScreen(it)
                    }
                    // Parks the toolbar title at y 500 before making it visible; from then on the
                    // scroll listener positions it.
                    blogViewToolbarTitle.y = 500F
                    blogViewToolbarTitle.visibility = TextView.VISIBLE
                }
            })

        // Title, author and date get a right margin equal to the toolbar's inset with navigation
        // minus 35 sdp; for example, an inset of 72 px and a 35 sdp value of 70 px leaves a 2 px
        // margin.
        val contentInsetStart = blogViewToolbar.getContentInsetStartWithNavigation()
        val titleParams = (blogViewTitle.layoutParams as LinearLayout.LayoutParams)
        titleParams.rightMargin = contentInsetStart - General().getSdp(baseContext, (35))
        val authorParams = (blogViewAuthor.layoutParams as LinearLayout.LayoutParams)
        authorParams.rightMargin = contentInsetStart - General().getSdp(baseContext, (35))
        val dateParams = (blogViewDate.layoutParams as LinearLayout.LayoutParams)
        dateParams.rightMargin = contentInsetStart - General().getSdp(baseContext, (35))

        // Keep the toolbar title following the post title until it reaches its resting position
        scrollParent.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { view, scrollX, scrollY, oldScrollX, oldScrollY ->
            intArrayOf(0, 0).let {
                blogViewTitle.getLocationOnScreen(it)
                // Example with baseValue 40 and initToolbarTitleY 80: post title at screen Y 300
                // gives calc 260 > 40, so y = 260; at Y 50, calc 10 is not above 40, so y stays
                // clamped at 40.
                val calc = it[1] - baseValue.toFloat()
                if (calc > initToolbarTitleY - baseValue)
                    blogViewToolbarTitle.y = calc
                else
                    blogViewToolbarTitle.y =
                        initToolbarTitleY - baseValue.toFloat()
            }
        })
    }

    /**
     * A missing "id" extra defaults to 0, which is still sent as the last path segment of the
     * request URL.
     */
    private fun loadBlogPost() {
        val id = intent.getIntExtra("id", 0)
        AndroidNetworking.get(Network().mainUrl + "mobile/get/blog_view/" + id.toString())
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {

                override fun onResponse(response: JSONObject?) {
                    // The loading view is hidden only here; onError leaves it showing.
                    hideLoading()
                    General().showWithFade(blogViewImage, blogViewCategoryContainer, blogViewToolbarTitle, scrollParent)
                    // A null response throws at the !!, and any missing key makes getJSONObject,
                    // getString or getInt throw JSONException, which this callback does not catch.
                    val responseObj = response!!.getJSONObject("post")
                    val id = responseObj.getInt("id")
                    val title = responseObj.getString("title")
                    val image = responseObj.getString("image")
                    val summary = responseObj.getString("summary")
                    val author = responseObj.getString("author")
                    val comments = responseObj.getString("comments")
                    val commentsTotal = responseObj.getInt("comments_total")
                    val date = responseObj.getString("date")
                    val commentsList = responseObj.getJSONArray("comments_list")
                    // The first assignment of shareBody, which lets the share and comments buttons
                    // act; the shared text is the title, a newline, then share_link.
                    shareBody = title + "\n" + responseObj.getString("share_link")
                    val tempComment = ArrayList<Comment>()
                    val commentsListSize = commentsList.length()
                    // Skips the loop for an empty array; with 3 entries, i runs 0, 1, 2, and each
                    // entry must carry name, comment, reply and date.
                    if (commentsListSize-1 >= 0) {
                        for (i in 0..(commentsListSize-1)) {
                            val item = commentsList.getJSONObject(i)
                            tempComment.add(
                                Comment(
                                    item.getString("name"),
                                    item.getString("comment"),
                                    item.getString("reply"),
                                    item.getString("date")
                                )
                            )
                        }
                    }

                    // Stored before the views are filled, so the comments screen sees the post as
                    // soon as shareBody allows it to open; "comments" and "comments_total" are
                    // read as two separate fields.
                    blogItem = Blog(
                        id,
                        title,
                        image,
                        summary,
                        author,
                        comments,
                        date,
                        tempComment,
                        commentsTotal
                    )

                    blogViewTitle.text = title
                    // The author string is inserted into HTML unescaped after a grey label, so any
                    // markup in it is rendered.
                    blogViewAuthor.text = Html.fromHtml("<font color=\"#999999\">نویسنده : </font>$author")
                    blogViewDate.text = Html.fromHtml(date)
                    blogViewCategory.text = responseObj.getString("category")
                    (blogViewCategory.background as GradientDrawable)
                        .setColor(Color.parseColor(responseObj.getString("category_color")))
                    Glide.with(baseContext)
                        .load(responseObj.getString("image"))
                        .apply(RequestOptions().centerCrop().placeholder(R.drawable.placeholder))
                        .into(blogViewImage)
                    // The header image opens the gallery with the same URL that Glide loaded into
                    // it.
                    blogViewImage.setOnClickListener {
                        initGallery(image)
                    }
                    webView.webChromeClient = object : WebChromeClient() {
                        // Because multiple windows are enabled, links with target='_blank'
                        // (including the source link) arrive here; the tapped URL goes to an
                        // ACTION_VIEW intent and returning false means no WebView window is
                        // created. A window without a link (e.g. opened by script), or a link
                        // that no app opens, is ignored.
                        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                            // The hit-test extra is the URL of the link last tapped; a null extra
                            // makes the method return false early.
                            val result: WebView.HitTestResult = view.getHitTestResult()
                            val data: String = result.getExtra() ?: return false
                            val context: Context = view.getContext()
                            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(data))
                            try { context.startActivity(browserIntent) } catch (e: ActivityNotFoundException) { }
                            return false
                        }
                    }
                    // Exposed to page scripts under the name "ok"; the onclick attributes added to
                    // img tags call ok.performClick with each image's src and size.
                    webView.addJavascriptInterface(object {

                        @JavascriptInterface
                        fun performClick(src: String, width: Int, height: Int) {
                            // Width and height are the element's rendered size, so small images
                            // are ignored: a 40x200 image never opens, a 100x100 one does.
                            if (width > 60 && height > 60)
                                initGallery(src)
                        }

                    }, "ok")
                    // Multiple windows make target='_blank' links reach onCreateWindow; JavaScript
                    // must be on for the injected onclick handlers to run.
                    webView.settings.setSupportMultipleWindows(true)
                    webView.settings.javaScriptEnabled = true
                    webView.isLongClickable = false
                    webView.isHapticFeedbackEnabled = false
                    // Returning true consumes long presses so the WebView starts no selection or
                    // context menu, together with the user-select rule in the stylesheet.
                    webView.setOnLongClickListener(object : View.OnLongClickListener {
                        override fun onLongClick(v: View): Boolean {
                            return true
                        }
                    })
                    // Deferred through the WebView's queue. The regex matches from "<img" up to,
                    // but not including, the first '>', so <img src="a.jpg"> becomes <img
                    // src="a.jpg" onclick="...">.
                    webView.post {
                        var source = ""
                        // The source line is added only when source_name is non-empty; its name
                        // and link are HTML-encoded so quotes cannot break out of the attribute,
                        // and target='_blank' sends taps to onCreateWindow.
                        if (responseObj.getString("source_name").isNotEmpty()) {
                            source = "<br>منبع : <a target='_blank' href='" + TextUtils.htmlEncode(responseObj.getString("source_link")) + "'>" +
                                    TextUtils.htmlEncode(responseObj.getString("source_name")) + "</a>"
                        }
                        // Route image taps to the gallery through the "ok" JavaScript interface
                        val content = responseObj.getString("content")
                            .replace(Regex("<img[^>]+"), "$0 onclick=\"ok.performClick(this.src, this.width, this.height);\"")
                        // Wraps the content and source in a page whose stylesheet sets the asset
                        // font, right-to-left justified text, and images limited to max-width 100%
                        // so wide images fit the view.
                        val final =
                            "<html><head><style type=\"text/css\">" +
                            "@font-face {" +
                            "font-family: MyFont;" +
                            "src: url(\"file:///android_asset/fonts/iransans.ttf\")" +
                            "}" +
                            "* {" +
                            "-webkit-user-select: none" +
                            "} " +
                            "body {" +
                            "background: #f5f5f5;" +
                            "color: #666666;" +
                            "padding: 15px;" +
                            "font-family: MyFont;" +
                            "font-size: 15px;" +
                            "direction: rtl;" +
                            "text-align: justify;" +
                            "line-height: 1.8em;" +
                            "}" +
                            "a{" +
                            "color: #385177; text-decoration: none" +
                            "}" +
                            "p {" +
                            "margin: 0 0 10px;" +
                            "}" +
                            "img {" +
                            "border-radius: 5px; " +
                            "max-width: 100%; " +
                            "height: auto; " +
                            "margin: 5px 0" +
                            "}" +
                            "hr{" +
                            "border: 1px solid #dddddd; " +
                            "margin: 10px 0" +
                            "}" +
                            "</style></head>" +
                            "<body>" +
                                content + source +
                                "</body>" +
                                "</html>"
                        // Declares UTF-8 both in the MIME type and in the encoding argument, so
                        // the content's non-ASCII text decodes correctly.
                        webView.loadDataWithBaseURL(null, final, "text/html; charset=utf-8", "UTF-8", null);

                    }

                }

                override fun onError(anError: ANError?) {
                    // Errors are handed to General().handleConnectionErrors; shareBody and
                    // blogItem stay unset, so both buttons keep doing nothing.
                    General().handleConnectionErrors(this@BlogView, anError)
                }

            })
    }

    /**
     * percentage goes from 0 with the app bar fully expanded to 1 when fully collapsed; it is used
     * both to blend white toward colorPrimary and as the alpha adjustment passed to ColorUtil, and
     * the result becomes the toolbar background.
     */
    fun changeIcons(percentage: Float) {
        var color = ColorUtil.interpolateRGB(Color.parseColor("#ffffff"), resources.getColor(R.color.colorPrimary), percentage)
        color = ColorUtil.adjustAlpha(color, percentage)
        blogViewToolbar.setBackgroundColor(color)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
       menuInflater.inflate(R.menu.menu_main, menu)
        // The listener is attached here rather than in onCreate, so it exists only once the
        // options menu has been created.
        blogViewAppBar.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            internal var scrollRange = -1
            internal var isShow = true
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                // Fraction collapsed: for example, verticalOffset -150 with totalScrollRange 300
                // gives 0.5.
                val offset = Math.abs(verticalOffset).toFloat() / appBarLayout.totalScrollRange
                if (oldPosition == verticalOffset.toFloat()) return
                oldPosition = verticalOffset.toFloat()
                // The color change is posted to run after the current offset callback returns
                // rather than inside it.
                Handler().post { changeIcons(offset) }
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.totalScrollRange
                }
            }
        })
        return super.onCreateOptionsMenu(menu)
    }



    /**
     * Switches from the loading view to the scrolling content; called at the start of onResponse.
     */
    fun hideLoading() {
        loadingView.visibility = View.GONE
        scrollParent.visibility = NestedScrollView.VISIBLE
    }

    /**
     * While the gallery is visible, Back hides it and restores the status bar color instead of
     * closing the screen.
     */
    override fun onBackPressed() {
        if (blogViewGalleryContainer.visibility == View.VISIBLE) {
            General().changeStatusBarColor(this, resources.getColor(R.color.colorPrimaryDark))
            General().hideWithFade(blogViewGalleryContainer)
        } else
            super.onBackPressed()
    }

    /**
     * Wraps the base context with ViewPump so views inflated in this activity pass through its
     * interceptors, which the font setup in onCreate relies on.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }
}
