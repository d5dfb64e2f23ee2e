/*
 * Robolectric tests of the blog: its list in the launcher's third bottom-navigation tab, paging
 * and categories there, the post screen BlogView and its comments screen BlogViewComments. Each
 * test first changes server.state (posts, categories, comments), then opens screens and checks
 * them against that state. Paths in server.failing make requests fail, and server.gate holds
 * answers back while a screen is closed. The private helpers chain: openTenMoreComments calls
 * openComments, which calls openPost, and each step waits for its screen to load.
 */
package ir.calvinor.apl

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import ir.calvinor.apl.server.BlogCategory
import ir.calvinor.apl.server.Comment
import ir.calvinor.apl.server.Post
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CountDownLatch

class BlogTest : AppTest() {
    @Test
    fun browseTheBlogPageByPageAndByCategory() {
        // Twelve posts added to the server's own posts make more than the 10 rows of a first page.
        addPosts(12)
        val app = startApp().get()
        val tab = openBlogTab(app)
        val list = tab.findViewById<RecyclerView>(R.id.blog)
        // Newest first, the order the list is expected to show.
        val all = server.state.posts.sortedByDescending { it.at }
        waitFor("the first page") { list.childCount == 10 }
        assertTrue(texts(list).contains(all[0].title))

        scrollToEnd(tab)
        // An item count equal to the total shows that the second page brought the rest. The next
        // wait is for those rows to be bound.
        waitFor("the next page") { list.adapter!!.itemCount == all.size }
        waitFor("the next page's rows") { texts(list).contains(all.last().title) }

        rowWith(tab.findViewById(R.id.blogCats), "آموزش").performClick()
        // Only one post is expected in this category, and it is one of the server's own, not an
        // added one.
        waitFor("the category") { list.adapter!!.itemCount == 1 && list.childCount == 1 }
        // Dates, authors and other texts in the rows are filtered out, leaving only post titles.
        assertEquals(listOf("زمستان و پرندگان مهاجر"), texts(list).filter { t -> all.any { it.title == t } })
        list.getChildAt(0).performClick()
        // Robolectric records the started intent without running it, so the test reads the extras
        // that the row click put there.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(BlogView::class.java.name, opened.component!!.className)
        assertEquals(2, opened.getIntExtra("id", 0))
    }

    @Test
    fun aFailedNextPageIsAskedForAgain() {
        addPosts(12)
        val tab = openBlogTab(startApp().get())
        val list = tab.findViewById<RecyclerView>(R.id.blog)
        waitFor("the first page") { list.childCount == 10 }
        // The trailing number is a page index that starts at 0, as the category path in
        // leavingWhileABlogReplyIsDueDoesNotCrash shows, so 1 asks for the second page.
        failNextPageThenScrollAgain(tab, "mobile/get/blog/1")
        waitFor("the next page") { list.adapter!!.itemCount == server.state.posts.size }
    }

    @Test
    fun leavingWhileABlogReplyIsDueDoesNotCrash() {
        addPosts(12)
        val controller = startApp()
        val tab = openBlogTab(controller.get())
        val list = tab.findViewById<RecyclerView>(R.id.blog)
        waitFor("the first page") { list.childCount == 10 }
        // The gate is set after the first page, so the next page and both category requests wait
        // for it.
        server.gate = CountDownLatch(1)
        scrollToEnd(tab)
        // Once released, this category's first page fails.
        server.failing.add("mobile/get/blog/cat/${server.state.blogCategories.first { it.name == "آموزش" }.id}/0")
        // Switching category and back before any answer arrives leaves several requests pending
        // together.
        rowWith(tab.findViewById(R.id.blogCats), "آموزش").performClick()
        rowWith(tab.findViewById(R.id.blogCats), "همه مطالب").performClick()
        controller.pause().stop().destroy()
        server.gate.countDown()
        // The test passes if handling the late answers on a destroyed screen throws nothing.
        idleFor(1000)
    }

    @Test
    fun aCategoryWithoutPostsSaysSoAndAllPostsComeBack() {
        // A category that no post uses.
        server.state.blogCategories.add(BlogCategory().apply { id = 3; name = "رویداد"; color = "#FF9800" })
        val tab = openBlogTab(startApp().get())
        val list = tab.findViewById<RecyclerView>(R.id.blog)
        val none = tab.findViewById<TextView>(R.id.noItems)
        rowWith(tab.findViewById(R.id.blogCats), "رویداد").performClick()
        // Both conditions are needed: the empty message is visible and the adapter holds nothing.
        waitFor("the empty category") { none.visibility == View.VISIBLE && list.adapter!!.itemCount == 0 }
        assertEquals("مطلبی یافت نشد", none.text.toString())
        rowWith(tab.findViewById(R.id.blogCats), "همه مطالب").performClick()
        waitFor("all posts") { list.adapter!!.itemCount == server.state.posts.size }
        // The message hides again once posts come back.
        assertEquals(View.GONE, none.visibility)
    }

    @Test
    fun readAPost() {
        // A post with a source name is chosen, so its source link should appear in the page.
        val post = server.state.posts.first { it.sourceName.isNotEmpty() }
        val view = openPost(post.id, post.title)
        assertEquals(post.title, view.findViewById<TextView>(R.id.blogViewTitle).text.toString())
        // contains is used because the author line holds more than the name.
        assertTrue(view.findViewById<TextView>(R.id.blogViewAuthor).text.contains(post.author))
        val category = view.findViewById<TextView>(R.id.blogViewCategory)
        assertEquals("آموزش", category.text.toString())
        // The category badge's background is filled with the category's colour.
        assertEquals(Color.parseColor("#4CAF50"), (category.background as GradientDrawable).color!!.defaultColor)
        waitFor("the picture") { view.findViewById<ImageView>(R.id.blogViewImage).drawable is BitmapDrawable }
        // The HTML that the screen passed to the WebView.
        val page = shadowOf(view.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data
        assertTrue(page.contains(post.content))
        assertTrue(page.contains(post.sourceLink))
        // the badge's colour stays on this screen: the tag shape the trip and shop screens share keeps its own
        val shared = view.resources.getDrawable(R.drawable.tag_background, view.theme) as GradientDrawable
        // Drawables from resources share one constant state, so a colour set on the badge without
        // mutating it first would show on this copy too.
        assertFalse(Color.parseColor("#4CAF50") == shared.color!!.defaultColor)
    }

    @Test
    fun sharingBeforeThePostArrivesAndAWindowWithoutALinkAreIgnored() {
        // The post fails to load, so the screen never gets its data.
        server.failing.add("mobile/get/blog_view/1")
        val intent = Intent(RuntimeEnvironment.getApplication(), BlogView::class.java).putExtra("id", 1).putExtra("title", "t")
        val failed = Robolectric.buildActivity(BlogView::class.java, intent).setup().get()
        failed.findViewById<View>(R.id.blogViewShareButton).performClick()
        failed.findViewById<View>(R.id.blogViewCommentsButton).performClick()
        // Neither share nor comments may start anything while there is no post.
        assertNull(shadowOf(failed).nextStartedActivity)
        server.failing.clear()
        val post = server.state.posts.first()
        val view = openPost(post.id, post.title)
        val web = view.findViewById<WebView>(R.id.webView)
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null))
        // A hit test of UNKNOWN_TYPE with no extra gives no link, so no window is created and
        // nothing is started.
        assertFalse(shadowOf(web).webChromeClient.onCreateWindow(web, false, false, Message()))
        assertNull(shadowOf(view).nextStartedActivity)
    }

    @Test
    fun aFailedPageOfCommentsIsAskedForAgain() {
        // Post 1 starts with one comment. Ten more make the 11 expected below.
        val post = server.state.posts.first { it.id == 1 }
        val comments = openTenMoreComments(post)
        val list = comments.findViewById<RecyclerView>(R.id.commentsList)
        val scroll = comments.findViewById<NestedScrollView>(R.id.projectViewDetailsContainer)
        // Page 1 of the comments for post 1, the second page.
        failNextPageThenScrollAgain(scroll, "mobile/get/blog/comments/1/1")
        waitFor("the older comments") { list.adapter!!.itemCount == 11 }
    }

    @Test
    fun readMoreCommentsAndPostOne() {
        val post = server.state.posts.first { it.id == 1 }
        val comments = openTenMoreComments(post)
        val list = comments.findViewById<RecyclerView>(R.id.commentsList)
        scrollToEnd(comments.findViewById(R.id.projectViewDetailsContainer))
        waitFor("the older comments") { list.adapter!!.itemCount == 11 }

        comments.findViewById<View>(R.id.projectViewDetailsAddMessage).performClick()
        comments.nameEditText.setText("مینا")
        comments.emailMobileEditText.setText("mina@example.org")
        comments.commentEditText.setText("چه خبر خوبی")
        sendButton().performClick()
        // 11 comments plus the one just sent make 12.
        waitFor("the comment to be stored") { post.comments.size == 12 }
        assertEquals("mina@example.org", post.comments.last().contact)
        waitFor("the answer") { ShadowToast.getTextOfLatestToast() == "نظر شما ثبت شد." }

        // A new screen fetches the list again, so the new comment has to come back from the
        // server.
        val again = openComments(post.id, post.title)
        waitFor("the list") { texts(again.findViewById<RecyclerView>(R.id.commentsList)).contains("چه خبر خوبی") }
    }

    @Test
    fun anEmptyNameShowsTheFormsErrorAndSendsNothing() {
        val post = server.state.posts.first { it.id == 1 }
        val comments = openComments(post.id, post.title)
        comments.findViewById<View>(R.id.projectViewDetailsAddMessage).performClick()
        comments.emailMobileEditText.setText("mina@example.org")
        comments.commentEditText.setText("چه خبر خوبی")
        sendButton().performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The error view may not exist yet, so the null from ?.let is compared with true.
        waitFor("the error") { dialog.findViewById<TextView>(R.id.errorText)?.let { it.isShown && it.text == "Can't be empty!" } == true }
        // The timeout is swallowed. The second it waits gives any request time to reach the
        // server.
        runCatching { waitFor("nothing", 1000) { false } }
        // Post 1 still has only its original comment.
        assertEquals(1, post.comments.size)
    }

    private fun addPosts(n: Int) = repeat(n) { i ->
        server.state.posts.add(Post().apply {
            // Ids start at 100, and all added posts use category 1.
            id = 100 + i; categoryId = 1; title = "گزارش شماره $i"; image = "img/post-x$i.png"; summary = "خلاصه $i"
            // Post i is dated 20 + i days ago, so post 0 is the newest added and post 11 is 31
            // days old.
            author = "تحریریه"; content = "<p>متن $i</p>"; at = System.currentTimeMillis() - (20 + i) * 86_400_000L
        })
    }

    /** Taps the blog item of the bottom navigation; returns the tab's scrolling container. */
    private fun openBlogTab(app: Startup): NestedScrollView {
        val nav = app.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        (nav.getChildAt(0) as ViewGroup).getChildAt(2).performClick()
        waitFor("the blog tab") { app.findViewById<ViewPager>(R.id.startupContent).currentItem == 2 }
        // The tab's scroll container is returned, to be scrolled for paging and searched for
        // categories.
        return app.findViewById(R.id.blogContainer)
    }

    private fun openPost(id: Int, title: String): BlogView {
        val intent = Intent(RuntimeEnvironment.getApplication(), BlogView::class.java)
            .putExtra("id", id).putExtra("title", title)
        val view = Robolectric.buildActivity(BlogView::class.java, intent).setup().get()
        // A non-empty title shows that the post has arrived.
        waitFor("the post") { view.findViewById<TextView>(R.id.blogViewTitle).text.isNotEmpty() }
        return view
    }

    private fun openComments(id: Int, title: String): BlogViewComments {
        val view = openPost(id, title)
        view.findViewById<View>(R.id.blogViewCommentsButton).performClick()
        // The comments button only records an intent, so that intent is built into a screen here.
        val next = shadowOf(view).nextStartedActivity
        return Robolectric.buildActivity(BlogViewComments::class.java, next).setup().get()
    }

    /** Ten older comments on [post], whose comments screen is open at its first page. */
    private fun openTenMoreComments(post: Post): BlogViewComments {
        // The comments are dated 10 to 19 days ago.
        repeat(10) { i ->
            post.comments.add(Comment().apply { name = "خواننده $i"; comment = "نظر شماره $i"; at = System.currentTimeMillis() - (10 + i) * 86_400_000L })
        }
        val comments = openComments(post.id, post.title)
        // Ten rows fill the first page, leaving the older comments for the next one.
        waitFor("the first comments") { comments.findViewById<RecyclerView>(R.id.commentsList).childCount == 10 }
        return comments
    }

    /**
     * The send button is the child of the latest dialog's button row that holds the text "ارسال".
     */
    private fun sendButton(): View =
        rowWith(ShadowDialog.getLatestDialog().findViewById(R.id.commentButtonContainer), "ارسال")
}
