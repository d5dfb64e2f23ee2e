/*
 * Shows the comments of the blog post that BlogView holds, loads further pages from the server as
 * the list reaches its end, and lets the user post a new comment through a dialog. onCreate reads
 * the post and builds the list with initCommentsList, but only when comments exist. It also builds
 * the dialog once with initNewComment, which has to finish before the floating button can open it.
 * The paging counters are shared between onCreate and the load-more listener, and the form fields
 * are lateinit, assigned in initNewComment before fillUserForm or the submit click reads them. A
 * submit validates the three fields, checks the connection, fetches a server token, then posts the
 * form with the token and cookie as headers.
 */
package ir.calvinor.apl

import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import com.github.library.EasyItemDecoration
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.wajahatkarim3.easyvalidation.core.view_ktx.validator

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import ir.calvinor.apl.Adapters.CommentsAdapter
import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.Errors
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Models.AccountDetails
import ir.calvinor.apl.Models.Blog
import ir.calvinor.apl.Models.Comment

import org.json.JSONArray
import org.json.JSONObject

/**
 * Needs BlogView.getBlog() to return a post whose commentsTotal and commentsList are non-null,
 * because onCreate reads both with !! and throws otherwise.
 */
class BlogViewComments : AppCompatActivity() {
    /**
     * Built once in onCreate and shown again on each button tap, so the same form views are reused
     * and typed text stays between openings.
     */
    lateinit var commentDialog: AlertDialog
    lateinit var blog: Blog
    /**
     * Index of the last page loaded. It starts at 0 for the comments already in the post, so the
     * first load-more asks for page 1.
     */
    var commentsCurrentPage: Int = 0
    /**
     * Count reported with the post. It is compared once with the initial list size to decide
     * whether paging is wired up at all.
     */
    var totalComments: Int = 0

    /**
     * These six fields are assigned in initNewComment. Each *View is the row from addInputItem
     * that Errors marks, and each EditText is found inside its row and read on submit.
     */
    lateinit var nameEditText: EditText
    lateinit var nameView: View
    lateinit var emailMobileEditText: EditText
    lateinit var emailMobileView: View
    lateinit var commentEditText: EditText
    lateinit var commentView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        General().initCalligraphy()
        General().forceRTL(window)
        setContentView(R.layout.project_view_details)
        // The analytics event is sent only when reports are enabled in preferences.
        if (Preferences().isReportsEnabled(this))
            Answers.getInstance().logContentView(ContentViewEvent().putContentName("Blog Comments"))
        General().setupToolbar(this, findViewById(R.id.projectViewDetailsToolbar))
        setSupportActionBar(findViewById(R.id.projectViewDetailsToolbar))
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        findViewById<Toolbar>(R.id.projectViewDetailsToolbar)
            .setNavigationOnClickListener { finish() }
        // totalComments is taken from the post here, before initCommentsList reads it to decide on
        // paging.
        blog = BlogView.getBlog()
        totalComments = blog.commentsTotal!!
        findViewById<Toolbar>(R.id.projectViewDetailsToolbar).title = "نظرات"
        // With no comments, the noItems text view shows the message via showError and the
        // RecyclerView below is never configured.
        if (blog.commentsList!!.size == 0) {
            showError("نظری ثبت نشده است!")
        }

        findViewById<FloatingActionButton>(R.id.projectViewDetailsAddMessage).visibility =
            View.VISIBLE
        // The comments layout is added to scrollParent in every case, so the container exists even
        // when the list stays empty.
        val commentView = layoutInflater.inflate(R.layout.comments_layout, null, false)
        findViewById<RelativeLayout>(R.id.scrollParent).addView(commentView)
        if (blog.commentsList!!.isNotEmpty()) {
            val commentsList: RecyclerView = commentView.findViewById(R.id.commentsList)
            initCommentsList(commentsList, blog.commentsList!!)
        }

        // The form is built before the dialog so the dialog can take it as its view. The dialog
        // title is a custom view whose text is set here.
        val commentLayout: View = initNewComment(blog.id)
        val messageBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
        val customTitle: View =
            LayoutInflater.from(this).inflate(R.layout.dialog_title, null)
        val title: TextView = customTitle.findViewById(R.id.dialogTitleText)
        title.text = "ارسال نظر"
        messageBuilder.setCustomTitle(customTitle)
        messageBuilder.setView(commentLayout)
        commentDialog = messageBuilder.create()
        findViewById<FloatingActionButton>(R.id.projectViewDetailsAddMessage)
            .setOnClickListener {
                commentDialog.show()
            }

    }

    /**
     * Sets the divider, vertical layout and a fixed item cache. Nested scrolling is turned off
     * because the enclosing projectViewDetailsContainer, a NestedScrollView, scrolls the page. It
     * then attaches the adapter over the same list that later pages are appended to.
     */
    private fun initCommentsList(commentsList: RecyclerView, comments: ArrayList<Comment>) {
        commentsList.addItemDecoration(
            EasyItemDecoration.Builder()
                .setDrawDivider_2(false)
                .setDividerWidth(5F)
                .setDrawStartDivider_2(false)
                .setDrawEndDivider_2(false)
                .build()
        )
        commentsList.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        commentsList.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        commentsList.setItemViewCacheSize(12)
        commentsList.isNestedScrollingEnabled = false

        val commentsAdapter = CommentsAdapter(
            this,
            findViewById(R.id.projectViewDetailsContainer),
            comments
        )
        // Paging is attached only when more comments exist than are loaded. For example, with a
        // total of 25 and 10 loaded the listener is set, but with 10 and 10 it never is.
        if (totalComments > comments.size)
            commentsAdapter.setOnLoadMoreListener(object : Interfaces.OnLoadMoreListener {
                override fun onLoadMore() {

                    // The page number is raised before the request and ends the URL, so the first
                    // load asks for …/comments/{id}/1.
                    commentsCurrentPage += 1

                    findViewById<View>(R.id.loadMorePB).visibility = View.VISIBLE
                    AndroidNetworking.get(
                        "${Network().mainUrl}mobile/get/blog/comments/${blog.id}/$commentsCurrentPage"
                    )
                        .setPriority(Priority.HIGH)
                        .build().getAsJSONObject(object : JSONObjectRequestListener {
                            override fun onError(anError: ANError?) {
                                // The failed page is asked for again on the next scroll to the end.
                                findViewById<View>(R.id.loadMorePB).visibility = View.GONE
                                commentsCurrentPage -= 1
                                // setLoaded runs on both the error and the success path after
                                // every request.
                                commentsAdapter.setLoaded()
                                General().handleConnectionErrors(this@BlogViewComments, anError)
                            }

                            override fun onResponse(response: JSONObject?) {
                                findViewById<View>(R.id.loadMorePB).visibility = View.GONE
                                // The response is asserted non-null, and getJSONArray throws
                                // JSONException if the "comments" key is missing.
                                val commentJa: JSONArray = response!!.getJSONArray("comments")
                                // An empty page calls setLoadCompleted. The loop below then adds
                                // nothing, and setLoaded still runs afterwards.
                                if (commentJa.length() == 0)
                                    commentsAdapter.setLoadCompleted()

                                // Each entry needs string fields name, comment, reply and date,
                                // otherwise getString throws. Items are appended to the adapter's
                                // own list and announced one at a time: with 10 loaded, the first
                                // new item is inserted at index 10.
                                for (i in 0 until commentJa.length()) {
                                    val commentItem: JSONObject = commentJa.getJSONObject(i)
                                    val name: String = commentItem.getString("name")
                                    val comment: String = commentItem.getString("comment")
                                    val reply: String = commentItem.getString("reply")
                                    val date: String = commentItem.getString("date")
                                    comments.add(Comment(name, comment, reply, date))
                                    commentsAdapter.notifyItemInserted(comments.size - 1)
                                }
                                commentsAdapter.setLoaded()
                                // After 200 ms the outer scroll view moves down by
                                // General().getSdp(baseContext, 75) so the newly added items come
                                // into view.
                                Handler().postDelayed({
                                    findViewById<NestedScrollView>(R.id.projectViewDetailsContainer).smoothScrollBy(
                                        0,
                                        General().getSdp(baseContext, 75)
                                    )
                                }, 200)
                            }
                        })
                }
            })
        // set the adapter object to the RecyclerView
        commentsList.adapter = commentsAdapter
    }

    /**
     * Builds the name, email-or-mobile and comment rows, adds them to the container in that order
     * and places the animated send button in its card. It then binds the EditTexts, prefills them,
     * and wires the submit logic. The returned layout becomes the dialog's view.
     */
    private fun initNewComment(blogId: Int): View {
        val commentLayout: View = layoutInflater.inflate(R.layout.submit_comment, null, false)

        val inputsContainer: LinearLayout =
            commentLayout.findViewById(R.id.submitCommentInputsContainer)
        nameView = General().addInputItem(
            this, "نام شما", R.drawable.ic_account_2, true
        )
        emailMobileView = General().addInputItem(
            this,
            "ایمیل یا تلفن همراه",
            R.drawable.ic_mobile,
            false,
            gravity = Enums.InputGravity.RIGHT
        )
        commentView = General().addInputItem(
            this, "نظر", R.drawable.ic_message, true,
            gravity = Enums.InputGravity.RIGHT,
            inputMethod = Enums.InputMethod.MULTILINE
        )
        // The multiline comment gets a height on both its row and its EditText (see below) so the
        // larger text area is not clipped by the row.
        commentView.layoutParams.height = General().getSdp(baseContext, 100)

        val submitComment = AnimatedButton().addButton(
            this,
            "ارسال",
            Enums.ButtonColor.BLUE,
            Enums.ButtonSize.LARGE
        )



        inputsContainer.addView(nameView)
        inputsContainer.addView(emailMobileView)
        inputsContainer.addView(commentView)
        commentLayout.findViewById<CardView>(R.id.commentButtonContainer).addView(submitComment)
        nameEditText = nameView.findViewById(R.id.inputItemEditText)
        emailMobileEditText = emailMobileView.findViewById(R.id.inputItemEditText)
        commentEditText = commentView.findViewById(R.id.inputItemEditText)
        commentEditText.layoutParams.height = General().getSdp(baseContext, 100)
        // This must come after the EditTexts are assigned above, because reading an unassigned
        // lateinit field throws UninitializedPropertyAccessException.
        fillUserForm()
        nameView.requestFocus()

        submitComment.setOnClickListener(View.OnClickListener {
            // A new Errors is made on every tap, bound to the form's root container, and it shows
            // or hides the message for each row.
            val errors: Errors =
                Errors(
                    this,
                    commentLayout.findViewById(R.id.submitCommentInputsRootContainer)
                )
            // The checks run in the order name, email or mobile, comment. firstInvalidView keeps
            // the first that failed, and isValid gathers the outcome of every callback.
            var firstInvalidView: View? = null
            val isValid: ArrayList<Boolean> = arrayListOf()

            // Limits are 1–30 characters for the name, 1–100 for email or mobile, and 1–1000 for
            // the comment. If both the name and the comment are blank, focus goes to the name.
            nameEditText.validator().nonEmpty().maxLength(30)
                .addErrorCallback { msg: String ->
                    errors.showError(nameView, msg)
                    isValid.add(false)
                    if (firstInvalidView == null)
                        firstInvalidView = nameEditText
                }
                .addSuccessCallback { errors.hideError(nameView); isValid.add(true) }
                .check()

            emailMobileEditText.validator().nonEmpty().maxLength(100)
                .addErrorCallback { msg: String ->
                    errors.showError(emailMobileView, msg)
                    isValid.add(false)
                    if (firstInvalidView == null)
                        firstInvalidView = emailMobileEditText
                }
                .addSuccessCallback { errors.hideError(emailMobileView); isValid.add(true) }
                .check()

            commentEditText.validator().nonEmpty().maxLength(1000)
                .addErrorCallback { msg: String ->
                    errors.showError(commentView, msg)
                    isValid.add(false)
                    if (firstInvalidView == null)
                        firstInvalidView = commentEditText
                }
                .addSuccessCallback { errors.hideError(commentView); isValid.add(true) }
                .check()
            // Any failed check stops the submit and moves focus to the first bad field. The holder
            // is then cleared for the next tap.
            if (isValid.contains(false)) {
                firstInvalidView?.requestFocus()
                firstInvalidView = null
                return@OnClickListener
            }

            // A false result from handleConnectionErrors ends the submit before the button starts
            // animating.
            if (!General().handleConnectionErrors(this, null, 2)) {
                return@OnClickListener
            }
            // Once started, the animation is ended on every response path, by endSuccessAnim or
            // endErrorAnim.
            AnimatedButton().startAnim(submitComment)
            // "0" is sent when no account is signed in. Otherwise the account's "id" user data
            // from AccountManager is used.
            var userId: String = "0"
            if (General().getAccount(baseContext) != null) {
                userId = AccountManager.get(baseContext).getUserData(General().getAccount(baseContext), "id")
            }
            // The request is sent only after a token arrives. The token goes out as the
            // X-XSRF-TOKEN header and the cookie as the cookie header. The same request code 2 has
            // its own branch in onActivityResult.
            ServerToken(this, 2).setOnTokenReceivedListener(object :
                Interfaces.Token {
                override fun tokenReceived(token: String, cookie: String) {
                    AndroidNetworking.post(Network().mainUrl + "mobile/post/submit/blog/comment")
                        .addBodyParameter("blog_id", blogId.toString())
                        .addBodyParameter("users_id", userId)
                        .addBodyParameter("name", nameEditText.text.toString())
                        .addBodyParameter("email_or_mobile", emailMobileEditText.text.toString())
                        .addBodyParameter("comment", commentEditText.text.toString())
                        .addHeaders("X-XSRF-TOKEN", token)
                        .addHeaders("cookie", cookie)
                        .build().getAsJSONObject(object : JSONObjectRequestListener {
                            // On a network failure the connection error is reported, an error
                            // toast is shown and the button is reset. The dialog stays open with
                            // its text kept for a retry.
                            override fun onError(anError: ANError?) {
                                General().handleConnectionErrors(
                                    this@BlogViewComments,
                                    anError,
                                    2
                                )
                                General().makeToast(
                                    this@BlogViewComments,
                                    "نظر شما ثبت نشد!",
                                    Enums.ToastType.ERROR,
                                    true
                                )
                                AnimatedButton().endErrorAnim(submitComment)
                            }

                            override fun onResponse(response: JSONObject?) {
                                // The server's "result" flag picks success or error, and its
                                // "message" is shown either way. On success the dialog closes 750
                                // ms later so the success animation can be seen.
                                if (response!!.getBoolean("result")) {
                                    General().makeToast(
                                        this@BlogViewComments,
                                        response.getString("message"),
                                        Enums.ToastType.SUCCESS,
                                        true
                                    )
                                    AnimatedButton().endSuccessAnim(submitComment)
                                    Handler().postDelayed({
                                        commentDialog.dismiss()
                                    }, 750)
                                } else {
                                    General().makeToast(
                                        this@BlogViewComments,
                                        response.getString("message"),
                                        Enums.ToastType.ERROR,
                                        true
                                    )
                                    AnimatedButton().endErrorAnim(submitComment)
                                }
                            }
                        })
                }
            })
        })

        return commentLayout
    }

    /**
     * Runs only when an account exists. The name and family are joined by a space and trimmed, so
     * an empty family gives "A" rather than "A ". The email or mobile field is filled with the
     * account's name.
     */
    private fun fillUserForm() {
        if (General().getAccount(baseContext) != null) {
            val accData: AccountDetails = General().getAccountData(baseContext)
            val accountName: String = "${accData.name} ${accData.family}".trim()
            val accountEmail: String =
                General().getAccount(baseContext)!!.name
            nameEditText.setText(accountName)
            emailMobileEditText.setText(accountEmail)
        }
    }

    /**
     * Writes the text into the noItems view inside scrollParent and shows it. hideError below
     * hides that view again.
     */
    fun showError(err: String) {
        findViewById<RelativeLayout>(R.id.scrollParent).findViewById<TextView>(R.id.noItems).text =
            err
        findViewById<RelativeLayout>(R.id.scrollParent).findViewById<TextView>(R.id.noItems).visibility =
            View.VISIBLE
    }

    fun hideError() {
        findViewById<RelativeLayout>(R.id.scrollParent).findViewById<TextView>(R.id.noItems).visibility =
            View.GONE
    }

    /**
     * Wrapping the base context with ViewPumpContextWrapper lets ViewPump intercept view inflation
     * for this activity.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * For code 1, an OK result restarts the activity and any other result finishes it. Code 2 ends
     * the error animation on Calvinor.lastButtonActive whatever the result. Other request codes
     * are ignored.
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
