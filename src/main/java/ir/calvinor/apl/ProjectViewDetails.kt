/*
 * Shows one section of a project (description, comments, updates or donations), picked by
 * ProjectView.detailType and filled from the project that ProjectView.getProject() returns.
 * onCreate sets up the toolbars and a hidden full-screen gallery, then inflates the chosen section
 * into scrollParent. The description is HTML rendered in a WebView: every img tag gets an onclick
 * that calls back through a JavaScript interface named "ok", which opens that image in the
 * gallery, and a back press closes the gallery before it leaves the screen. The comment and
 * donation lists fetch more pages from the server when their adapter asks, using the page counters
 * and totals held in fields. The comments section also builds a dialog whose fields are validated
 * before a server token is fetched and the comment is posted.
 */
package ir.calvinor.apl

import android.accounts.AccountManager
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import com.github.library.EasyItemDecoration
import com.veinhorn.scrollgalleryview.MediaInfo
import com.wajahatkarim3.easyvalidation.core.view_ktx.validator

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import ir.calvinor.apl.Adapters.CommentsAdapter
import ir.calvinor.apl.Adapters.DonationAdapter
import ir.calvinor.apl.Adapters.ProjectUpdatePagerAdapter
import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.Errors
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Models.Comment
import ir.calvinor.apl.Models.Donation
import ir.calvinor.apl.Models.Project
import ir.calvinor.apl.Utils.GlideMediaInfo
import ir.calvinor.apl.Utils.KKViewPager

import kotlinx.android.synthetic.main.project_view_details.*

import org.json.JSONObject

class ProjectViewDetails : AppCompatActivity() {

    /**
     * Assigned in onCreate from ProjectView before any section is built. Every later method reads
     * it, so nothing may use it before that point.
     */
    lateinit var project: Project
    /**
     * Pages already fetched past the initial list. Each load-more request adds one before it runs,
     * so the first extra page requested is 1, and a failed request takes the one back off.
     */
    var commentsCurrentPage = 0
    var donationsCurrentPage = 0
    /**
     * Server-side totals copied from the project. Load-more is only installed when a total is
     * larger than the number of items already held.
     */
    var totalComments = 0
    var totalDonations = 0
    /**
     * The input views and edit texts below are only assigned by initNewComment, which runs only in
     * the comments section. fillUserForm and the submit listener read them, so they must not be
     * called before it.
     */
    lateinit var nameView: View
    lateinit var nameEditText: EditText
    lateinit var emailMobileView: View
    lateinit var emailMobileEditText: EditText
    lateinit var commentView: View
    lateinit var commentEditText: EditText
    /**
     * Built once in the comments section and reused each time the add-message button is tapped. A
     * successful submit dismisses it.
     */
    lateinit var commentDialog: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        General().initCalligraphy()
        General().forceRTL(window)
        setContentView(R.layout.project_view_details)
        // The analytics event is sent only when reports are enabled in preferences. Its content
        // type is the section being shown.
        if (Preferences().isReportsEnabled(this)) {
            Answers.getInstance().logContentView(
                ContentViewEvent()
                    .putContentName("Project Details")
                    .putContentType(ProjectView.detailType)
            )
        }
        General().setupToolbar(this, projectViewDetailsToolbar)
        setSupportActionBar(projectViewDetailsToolbar)
        // The !! relies on setSupportActionBar on the line above having installed the toolbar.
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        projectViewDetailsToolbar.setNavigationOnClickListener {
            finish()
        }
        General().setupToolbar(this, projectViewDetailsGalleryToolbar)
        // The gallery toolbar's navigation goes through onBackPressed, so it closes the gallery
        // instead of finishing the activity.
        projectViewDetailsGalleryToolbar.setNavigationOnClickListener { onBackPressed() }
        // Thumbnails are hidden, so the gallery shows only the single full image that initGallery
        // adds.
        projectViewDetailsGallery.setThumbnailSize(General().getSdp(baseContext, 50))
            .setZoom(true)
            .setFragmentManager(supportFragmentManager)
            .hideThumbnails()
        // Throws if ProjectView holds no project. commentsTotal and donationsTotal must also be
        // non-null for every section, including those that never use them.
        project = ProjectView.getProject()!!
        totalComments = project.commentsTotal!!
        totalDonations = project.donationsTotal!!
        // Any other detailType value leaves scrollParent empty under the toolbar.
        when (ProjectView.detailType) {
            "description" -> {
                projectViewDetailsToolbar.title = "توضیحات"
                val projectViewDescription = layoutInflater.inflate(R.layout.project_view_description, null, false) as FrameLayout
                val webView = projectViewDescription.findViewById<WebView>(R.id.webView)
                scrollParent.addView(projectViewDescription)
                // Multiple-window support is turned on below, so a link that asks for a new window
                // arrives here. The hit test's extra holds the link target, which is handed to an
                // ACTION_VIEW intent. Returning false means the WebView creates no window of its
                // own.
                webView.webChromeClient = object : WebChromeClient() {
                    override fun onCreateWindow(view: WebView, dialog: Boolean, userGesture: Boolean, resultMsg: Message): Boolean {
                        val result = view.hitTestResult
                        val data = result.extra
                        val context = view.context
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(data))
                        context.startActivity(browserIntent)
                        return false
                    }
                }
                // Exposed to page scripts as "ok", the name the onclick injected into each img
                // calls. Images 60 px or smaller in either dimension are ignored, so small inline
                // images do not open the gallery. Methods marked @JavascriptInterface run off the
                // UI thread, which is why initGallery posts its view work with runOnUiThread.
                webView.addJavascriptInterface(object {
                    @JavascriptInterface
                    fun performClick(src: String, width: Int, height: Int) {
                        if (width > 60 && height > 60) {
                            initGallery(src)
                        }
                    }
                }, "ok")
                // JavaScript must be on for the injected onclick handlers to run.
                webView.settings.setSupportMultipleWindows(true)
                webView.settings.javaScriptEnabled = true
                // Long presses are consumed by the listener below. Together with the user-select
                // rule in the CSS, this keeps text selection and the context menu from appearing.
                webView.isLongClickable = false
                webView.isHapticFeedbackEnabled = false
                webView.setOnLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(v: View): Boolean {
                        return true
                    }
                })
                // Posting defers loading to a later message, after the WebView has been added to
                // scrollParent.
                webView.post(object : Runnable {
                    override fun run() {
                        // Page header: a font loaded from the app's assets, right-to-left
                        // justified body text, and images scaled to fit the width.
                        val text = "<html><head>" +
                                "<style type=\"text/css\">" +
                                "@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/iransans.ttf\")}" +
                                "* {-webkit-user-select: none} " +
                                "body {background: #ffffff;color: #666666;padding: 15px;font-family: MyFont;font-size: 15px;direction: rtl;text-align: justify;line-height: 1.8em;}" +
                                "a{color: #385177; text-decoration: none}" +
                                "p {margin: 0 0 10px;}" +
                                "img {border-radius: 5px; max-width: 100%; height: auto; margin: 5px 0}" +
                                "hr{border: 1px solid #dddddd; margin: 10px 0}" +
                                "</style></head><body>"
                        // The regex matches "<img" and every character up to the closing bracket,
                        // and $0 puts that text back before the added attribute. For example, <img
                        // src="a.png"> becomes <img src="a.png" onclick="ok.performClick(this.src,
                        // this.width, this.height);">.
                        val out = "$text${project.description!!.replace("<img[^>]+".toRegex(), "$0 onclick=\"ok.performClick(this.src, this.width, this.height);\"")}</body></html>"
                        webView.loadDataWithBaseURL(null, out, "text/html; charset=utf-8", "UTF-8", null)
                    }
                })
            }
            "comments" -> {
                projectViewDetailsToolbar.title = "نظرات"
                // The add-message button is shown only in this section.
                projectViewDetailsAddMessage.visibility = View.VISIBLE
                // An empty list only shows the message and does not return, because the submit
                // dialog below must still be built.
                if (project.comments!!.size == 0) {
                    showError("نظری ثبت نشده است!")
                }
                val projectViewComments = layoutInflater.inflate(R.layout.comments_layout, null, false)
                scrollParent.addView(projectViewComments)
                // The RecyclerView is set up only when there are comments to show.
                if (project.comments!!.isNotEmpty()) {
                    val listView = projectViewComments.findViewById<RecyclerView>(R.id.commentsList)
                    initCommentsList(listView, project.comments!!)
                }
                // The dialog view is built once with this project's id, which each submit sends as
                // campaigns_id.
                val commentLayout = initNewComment(project.id!!)
                val dialogBuilder = AlertDialog.Builder(this)
                val dialogTitle = LayoutInflater.from(this).inflate(R.layout.dialog_title, null)
                val dialogTitleText = dialogTitle.findViewById<TextView>(R.id.dialogTitleText)
                dialogTitleText.text = "ارسال نظر"
                dialogBuilder.setCustomTitle(dialogTitle)
                dialogBuilder.setView(commentLayout)
                commentDialog = dialogBuilder.create()
                projectViewDetailsAddMessage.setOnClickListener {
                    commentDialog.show()
                }
            }
            "updates" -> {
                projectViewDetailsToolbar.title = "گزارش ها"
                // Returning here ends onCreate with only the message shown.
                if (project.updates!!.size == 0) {
                    showError("گزارشی ثبت نشده است!")
                    return
                }
                val projectUpdateView = layoutInflater.inflate(R.layout.project_update_view, null, false) as KKViewPager
                // Page margin is 10 sdp when there is a single update and 20 sdp otherwise.
                projectUpdateView.pageMargin = if (project.updates!!.size == 1) {
                    General().getSdp(baseContext, 10)
                }else {
                    General().getSdp(baseContext, 20)
                }
                projectUpdateView.setAnimationEnabled(false)
                projectUpdateView.setFadeEnabled(false)
                scrollParent.addView(projectUpdateView)
                projectUpdateView.adapter = ProjectUpdatePagerAdapter(this, project.updates!!)
                // The pager opens on the last update in the list.
                projectUpdateView.currentItem = project.updates!!.size - 1
            }
            "donations" -> {
                projectViewDetailsToolbar.title = "حامیان"
                if (project.donations!!.size == 0) {
                    showError("حمایتی ثبت نشده است!")
                    return
                }
                // This local shadows the field of the same name but reads the same project value.
                val totalDonations = project.donationsTotal!!
                // The title shows the server total, not the number of donations loaded so far.
                projectViewDetailsToolbar.title = "حامیان ($totalDonations)"
                val projectViewDonations = layoutInflater.inflate(R.layout.project_view_donations, null, false)
                scrollParent.addView(projectViewDonations)
                val listView = projectViewDonations.findViewById<RecyclerView>(R.id.donationsList)
                initDonationsList(listView, project.donations!!)
            }
        }
    }

    /**
     * Builds the submit-comment form: three input rows and an animated button. Their EditTexts are
     * stored in fields, the form is prefilled from the signed-in account, and the button's
     * listener validates the fields, checks connectivity, fetches a token and posts the comment.
     */
    @SuppressLint("InflateParams")
    private fun initNewComment(projectId: Int): View {
        val commentLayout = layoutInflater.inflate(R.layout.submit_comment, null, false)
        val inputContainer = commentLayout.findViewById<LinearLayout>(R.id.submitCommentInputsContainer)

        nameView = General().addInputItem(this, "نام شما", R.drawable.ic_account_2, true)
        emailMobileView = General().addInputItem(this, "ایمیل یا تلفن همراه", R.drawable.ic_mobile, false, Enums.InputGravity.RIGHT)
        commentView = General().addInputItem(this, "نظر", R.drawable.ic_message, true, Enums.InputGravity.RIGHT, Enums.InputMethod.MULTILINE)
        // The row and its EditText (set later on) are both given 100 sdp of height so the
        // multiline comment box is taller than the other rows.
        commentView.layoutParams.height = General().getSdp(baseContext, 100)

        val submitComment = AnimatedButton().addButton(this, "ارسال", Enums.ButtonColor.BLUE, Enums.ButtonSize.LARGE)

        inputContainer.addView(nameView)
        inputContainer.addView(emailMobileView)
        inputContainer.addView(commentView)
        commentLayout.findViewById<CardView>(R.id.commentButtonContainer).addView(submitComment)
        nameEditText = nameView.findViewById(R.id.inputItemEditText)
        emailMobileEditText = emailMobileView.findViewById(R.id.inputItemEditText)
        commentEditText = commentView.findViewById(R.id.inputItemEditText)
        commentEditText.layoutParams.height = General().getSdp(baseContext, 100)
        // Must run after the three EditText fields are assigned, since it writes into them.
        fillUserForm()
        nameView.requestFocus()
        submitComment.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // A new Errors helper is created on each tap, bound to the form's root container
                // where field errors are shown.
                val errors = Errors(
                    this@ProjectViewDetails,
                    commentLayout.findViewById<RelativeLayout>(R.id.submitCommentInputsRootContainer)
                )
                // Holds the first invalid field in form order (name, then email or mobile, then
                // comment) so focus can move there.
                var focusView: View? = null
                // Each check adds one Boolean. All three fields are always checked, so every
                // invalid field shows its error, and any false blocks the submit.
                val isValid = ArrayList<Boolean>()
                // Name must be non-empty and at most 30 characters.
                nameEditText.validator()
                    .nonEmpty().maxLength(30).addErrorCallback {
                        errors.showError(nameView, it)
                        isValid.add(false)
                        if (focusView == null) {
                            focusView = nameEditText
                        }
                    }.addSuccessCallback {
                        errors.hideError(nameView)
                        isValid.add(true)
                    }
                    .check()
                // Email or mobile must be non-empty and at most 100 characters. Its format is not
                // checked.
                emailMobileEditText.validator()
                    .nonEmpty().maxLength(100).addErrorCallback {
                        errors.showError(emailMobileView, it)
                        isValid.add(false)
                        if (focusView == null) {
                            focusView = emailMobileEditText
                        }
                    }.addSuccessCallback {
                        errors.hideError(emailMobileView)
                        isValid.add(true)
                    }
                    .check()
                // Comment must be non-empty and at most 1000 characters.
                commentEditText.validator()
                    .nonEmpty().maxLength(1000).addErrorCallback {
                        errors.showError(commentView, it)
                        isValid.add(false)
                        if (focusView == null) {
                            focusView = commentEditText
                        }
                    }.addSuccessCallback {
                        errors.hideError(commentView)
                        isValid.add(true)
                    }
                    .check()
                if (isValid.contains(false)) {
                    focusView?.requestFocus()
                    focusView = null
                    return
                }
                // Stops when handleConnectionErrors returns false. The 2 is the same value that
                // onActivityResult handles as a request code.
                if (!General().handleConnectionErrors(this@ProjectViewDetails, null, 2)) {
                    return
                }
                // The button animates from here until the success or error animation ends it in
                // the callbacks below.
                AnimatedButton().startAnim(submitComment)
                // "0" is sent as users_id when no account is signed in. Otherwise the account's
                // "id" user data is sent.
                var userId = "0"
                if (General().getAccount(baseContext) != null) {
                    userId = AccountManager.get(baseContext).getUserData(General().getAccount(baseContext), "id")
                }
                // The token and cookie obtained here go on the post as the X-XSRF-TOKEN and cookie
                // headers.
                ServerToken(this@ProjectViewDetails, 2).setOnTokenReceivedListener(object : Interfaces.Token {
                    override fun tokenReceived(token: String, cookie: String) {
                        AndroidNetworking.post(Network().mainUrl + "mobile/post/submit/comment")
                            .addBodyParameter("campaigns_id", "$projectId")
                            .addBodyParameter("users_id", userId)
                            .addBodyParameter("name", nameEditText.text.toString())
                            .addBodyParameter("email_or_mobile", emailMobileEditText.text.toString())
                            .addBodyParameter("comment", commentEditText.text.toString())
                            .addHeaders("X-XSRF-TOKEN", token)
                            .addHeaders("cookie", cookie)
                            .build()
                            .getAsJSONObject(object : JSONObjectRequestListener {
                                override fun onResponse(response: JSONObject?) {
                                    // The server's "result" flag picks a success or error toast.
                                    // Its "message" text is shown either way.
                                    if (response!!.getBoolean("result")) {
                                        General().makeToast(
                                            this@ProjectViewDetails,
                                            response.getString("message"),
                                            Enums.ToastType.SUCCESS,
                                            true
                                        )
                                        AnimatedButton().endSuccessAnim(submitComment)
                                        // The dialog closes 750 ms after the success animation
                                        // starts. The entered text stays in the fields because the
                                        // dialog view is reused.
                                        Handler().postDelayed(object : Runnable {
                                            override fun run() {
                                                commentDialog.dismiss()
                                            }
                                        }, 750)
                                    } else {
                                        General().makeToast(
                                            this@ProjectViewDetails,
                                            response.getString("message"),
                                            Enums.ToastType.ERROR,
                                            true
                                        )
                                        AnimatedButton().endErrorAnim(submitComment)
                                    }
                                }

                                // On failure the dialog stays open with the input intact, so the
                                // user can tap send again.
                                override fun onError(anError: ANError?) {
                                    General().handleConnectionErrors(this@ProjectViewDetails, anError, 2)
                                    General().makeToast(
                                        this@ProjectViewDetails,
                                        "نظر شما ثبت نشد!",
                                        Enums.ToastType.ERROR,
                                        true
                                    )
                                    AnimatedButton().endErrorAnim(submitComment)
                                }
                            })
                    }
                })
            }
        })

        return commentLayout
    }

    /**
     * Runs only when an account is signed in. Name and family are joined with a space and trimmed,
     * so an empty family leaves just the name, for example "X " becomes "X". The account's own
     * name is put in the email or mobile field.
     */
    private fun fillUserForm() {
        if (General().getAccount(baseContext) != null) {
            val account = General().getAccountData(baseContext)
            val fullName = "${account.name} ${account.family}".trim()
            val mobile = General().getAccount(baseContext)!!.name
            nameEditText.setText(fullName)
            emailMobileEditText.setText(mobile)
        }
    }

    /**
     * Sets up the comment list with 5-unit spacing and no dividers. A load-more listener is
     * attached only when more comments exist on the server than are held in items.
     */
    private fun initCommentsList(listView: RecyclerView, items: ArrayList<Comment>) {
        listView.addItemDecoration(
            EasyItemDecoration.Builder()
                .setDrawDivider(false)
                .setDividerWidth(5F)
                .setDrawStartDivider(false)
                .setDrawEndDivider(false)
                .build()
        )
        // The list fills its parent. Nested scrolling is turned off, so the list moves with
        // projectViewDetailsContainer, the same view the adapter receives and that is scrolled
        // after each page loads.
        listView.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        listView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        listView.setItemViewCacheSize(12)
        listView.isNestedScrollingEnabled = false
        val adapter = CommentsAdapter(this, projectViewDetailsContainer, items)
        // For example, with totalComments 25 and 10 items held, load-more is installed. With 10
        // and 10 it never is.
        if (totalComments > items.size) {
            adapter.setOnLoadMoreListener(object : Interfaces.OnLoadMoreListener {
                override fun onLoadMore() {
                    // The counter is raised before the request so the URL asks for the next page.
                    // onError lowers it again, so a retry asks for the same page.
                    commentsCurrentPage += 1
                    findViewById<View>(R.id.loadMorePB).visibility = View.VISIBLE
                    AndroidNetworking.get(Network().mainUrl + "mobile/get/comments/${project.id}/$commentsCurrentPage")
                        .setPriority(Priority.HIGH)
                        .build()
                        .getAsJSONObject(object : JSONObjectRequestListener {
                            override fun onResponse(response: JSONObject?) {
                                findViewById<View>(R.id.loadMorePB).visibility = View.GONE
                                val comments = response!!.getJSONArray("comments")
                                // An empty page tells the adapter nothing more will load.
                                // setLoaded is still called after the loop.
                                if (comments.length() == 0) {
                                    adapter.setLoadCompleted()
                                }
                                for (j in 0 until comments.length()) {
                                    val jsonComment = comments.getJSONObject(j)
                                    val name = jsonComment.getString("name")
                                    val commentText = jsonComment.getString("comment")
                                    val reply = jsonComment.getString("reply")
                                    val date = jsonComment.getString("date")
                                    items.add(Comment(name, commentText, reply, date))
                                    // Each new comment is appended to the shared items list and
                                    // announced at its own index, so earlier rows are not rebound.
                                    adapter.notifyItemInserted(items.size - 1)
                                }
                                adapter.setLoaded()
                                // 200 ms later the container scrolls down 75 sdp to bring the new
                                // rows into view.
                                Handler().postDelayed(object : Runnable {
                                    override fun run() {
                                        projectViewDetailsContainer.smoothScrollBy(0, General().getSdp(baseContext, 75))
                                    }
                                }, 200)
                            }

                            override fun onError(anError: ANError?) {
                                commentsCurrentPage -= 1
                                findViewById<View>(R.id.loadMorePB).visibility = View.GONE
                                adapter.setLoaded()
                                General().handleConnectionErrors(this@ProjectViewDetails, anError)
                            }
                        })
                }
            })
        }
        listView.adapter = adapter
    }

    /**
     * Mirrors initCommentsList for donations, using donationsCurrentPage and totalDonations.
     * Tapping any donation opens the Fund activity; the tapped item is not passed along.
     */
    private fun initDonationsList(listView: RecyclerView, items: ArrayList<Donation>) {
        listView.addItemDecoration(
            EasyItemDecoration.Builder()
                .setDrawDivider(false)
                .setDividerWidth(5F)
                .setDrawStartDivider(false)
                .setDrawEndDivider(false)
                .build()
        )
        listView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        listView.setItemViewCacheSize(12)
        listView.isNestedScrollingEnabled = false
        val adapter = DonationAdapter(this, projectViewDetailsContainer, items, object : DonationAdapter.OnItemListener {
            override fun onClick(item: Donation) {
                startActivity(Intent(this@ProjectViewDetails, Fund::class.java))
            }
        })
        if (totalDonations > items.size) {
            adapter.setOnLoadMoreListener(object : Interfaces.OnLoadMoreListener {
                override fun onLoadMore() {
                    donationsCurrentPage += 1
                    findViewById<View>(R.id.loadMorePB).visibility = View.VISIBLE
                    AndroidNetworking.get(Network().mainUrl + "mobile/get/donations/${project.id}/$donationsCurrentPage")
                        .setPriority(Priority.HIGH)
                        .build()
                        .getAsJSONObject(object : JSONObjectRequestListener {
                            override fun onResponse(response: JSONObject?) {
                                findViewById<View>(R.id.loadMorePB).visibility = View.GONE
                                // Each page arrives under "donations". The fields of every entry
                                // are read by key and become a Donation appended to the shared
                                // items list.
                                val donations = response!!.getJSONArray("donations")
                                if (donations.length() == 0) {
                                    adapter.setLoadCompleted()
                                }
                                for (j in 0 until donations.length()) {
                                    val jsonDonation = donations.getJSONObject(j)
                                    val campaignsId = jsonDonation.getInt("campaigns_id")
                                    val userId = jsonDonation.getInt("user_id")
                                    val avatar = jsonDonation.getString("avatar")
                                    val fullName = jsonDonation.getString("fullname")
                                    // anonymous is kept as a raw JSONArray and details as a raw
                                    // JSONObject; the Donation model receives them as they are.
                                    val anonymous = jsonDonation.getJSONArray("anonymous")
                                    val amount = jsonDonation.getString("price")
                                    val isFund = jsonDonation.getBoolean("is_fund")
                                    val date = jsonDonation.getString("date")
                                    val details = jsonDonation.getJSONObject("details")
                                    val donation = Donation(campaignsId, userId, avatar, fullName, anonymous, amount, isFund, date, details)
                                    items.add(donation)
                                    adapter.notifyItemInserted(items.size - 1)
                                }
                                adapter.setLoaded()
                                Handler().postDelayed(object : Runnable {
                                    override fun run() {
                                        projectViewDetailsContainer.smoothScrollBy(0, General().getSdp(baseContext, 75))
                                    }
                                }, 200)
                            }

                            override fun onError(anError: ANError?) {
                                donationsCurrentPage -= 1
                                findViewById<View>(R.id.loadMorePB).visibility = View.GONE
                                adapter.setLoaded()
                                General().handleConnectionErrors(this@ProjectViewDetails, anError)
                            }
                        })
                }
            })
        }
        listView.adapter = adapter
    }

    /**
     * Opens the full-screen gallery showing only the tapped image, with the image info sized to a
     * 50 sdp square. It is reached from the JavaScript interface's thread, so all view work is
     * posted to the UI thread.
     */
    fun initGallery(src: String) {
        val width = General().getSdp(baseContext, 50)
        val height = width
        val items = ArrayList<MediaInfo>()
        items.add(MediaInfo.mediaLoader(GlideMediaInfo(src, width, height)))
        runOnUiThread(object : Runnable {
            override fun run() {
                // The gallery is cleared each time, so only the latest image is shown.
                projectViewDetailsGallery.clearGallery()
                projectViewDetailsGallery.addMedia(items)
                // The status bar turns black while the gallery is visible. onBackPressed restores
                // colorPrimaryDark.
                General().changeStatusBarColor(this@ProjectViewDetails, Color.parseColor("#000000"))
                General().showWithFade(projectViewDetailsGalleryContainer)
            }
        })
    }

    /**
     * Writes the message into the noItems view inside scrollParent and makes it visible. hideError
     * only hides that view again.
     */
    fun showError(err: String) {
        scrollParent.findViewById<TextView>(R.id.noItems).text = err
        scrollParent.findViewById<TextView>(R.id.noItems).visibility = View.VISIBLE
    }

    fun hideError() {
        scrollParent.findViewById<TextView>(R.id.noItems).visibility = View.GONE
    }

    /**
     * When the gallery is open, back closes it with a fade and restores the status bar color.
     * Otherwise the default back handling finishes the activity.
     */
    override fun onBackPressed() {
        if (projectViewDetailsGalleryContainer.visibility == View.VISIBLE) {
            General().changeStatusBarColor(this, resources.getColor(R.color.colorPrimaryDark))
            General().hideWithFade(projectViewDetailsGalleryContainer)
        }else {
            super.onBackPressed()
        }
    }

    /**
     * The base context is wrapped with ViewPump before the activity uses it.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * Request code 1 restarts the activity on RESULT_OK and finishes it otherwise. Request code 2
     * ends the error animation on Calvinor.lastButtonActive whatever the result. Other codes are
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1 -> General().restartActivity(this)
                2 -> AnimatedButton().endErrorAnim(Calvinor.lastButtonActive)
            }
        } else {
            when (requestCode) {
                1 -> finish()
                2 -> AnimatedButton().endErrorAnim(Calvinor.lastButtonActive)
            }
        }
    }

}
