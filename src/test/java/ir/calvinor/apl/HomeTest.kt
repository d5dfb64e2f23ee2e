/*
 * Exercises the home screen and the screens it leads to under Robolectric against the test server:
 * project lists, banners, the invite share, category and search paging, project details with
 * comments, and menu pages. Navigation is checked through `started`, which takes the next launched
 * intent and asserts its target class, and `open`, which builds that screen from the intent.
 * Paging tests add twelve items, expect ten on the first page and the rest after `scrollToEnd`.
 * Several make the next-page path fail once through `failNextPageThenScrollAgain` and then expect
 * the missing rows after the first ten. Lifecycle tests destroy a screen and then advance the
 * clock to show its timers no longer change views.
 */
package ir.calvinor.apl

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.github.lzyzsd.circleprogress.ArcProgress
import com.google.android.material.bottomnavigation.BottomNavigationView
import ir.calvinor.apl.Adapters.ActiveProjectsAdapter
import ir.calvinor.apl.server.Comment
import ir.calvinor.apl.server.DAY
import ir.calvinor.apl.server.Project
import ir.calvinor.apl.server.Registration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/** The home page and what it leads to: projects, categories, comments, search and static pages. */
class HomeTest : AppTest() {

    @Test
    fun homeShowsProjectsReportsFeeButtonsAndTheTripsBanner() {
        val user = member()
        val trip = server.state.events.first()
        // A registration for the first event ties this member to that trip, which the home buttons
        // then offer to pay for.
        val registration = Registration().apply { id = server.state.nextId(); eventId = trip.id; this.userId = user.id }
        server.state.registrations.add(registration)
        signIn(user)
        val app = startApp().get()
        val shown = texts(app)
        for (p in server.state.projects) assertTrue("${p.title} in $shown", shown.contains(p.title))
        val buttons = app.findViewById<ViewGroup>(R.id.startupButtons)
        // The fee button is found by partial text. Its intent carries the registration's id under
        // `eventId`, not the event's id, plus the event title.
        tap(rowWith(buttons, "پرداخت هزینه ${trip.title}", exact = false))
        val pay = started(app, EventPay::class.java)
        assertEquals(registration.id, pay.getIntExtra("eventId", 0))
        assertEquals(trip.title, pay.getStringExtra("eventTitle"))
        // The last child of the home buttons opens the events list.
        tap(buttons.getChildAt(buttons.childCount - 1))
        started(app, Events::class.java)
    }

    @Test
    fun eachBannerOpensWhatItsModelNames() {
        val app = startApp().get()
        val pager = app.findViewById<ViewPager>(R.id.startupImages)
        server.state.banners.forEachIndexed { i, banner ->
            (pager.adapter!!.instantiateItem(pager, i) as View).performClick()
            val id = banner.get("model_id").asInt
            // Each model leads somewhere different. PROJECT_UPDATE opens the project, which then
            // opens its details with `detailType` set to updates. SHOP switches the bottom tab
            // instead of starting a screen.
            when (banner.get("model").asString) {
                "PROJECT" -> assertEquals(id, started(app, ProjectView::class.java).getIntExtra("projectId", 0))
                "PROJECT_UPDATE" -> {
                    val project = open(ProjectView::class.java, started(app, ProjectView::class.java))
                    waitFor("the project's reports") { shadowOf(project).peekNextStartedActivity() != null }
                    started(project, ProjectViewDetails::class.java)
                    assertEquals("updates", ProjectView.detailType)
                    assertEquals(id, ProjectView.getProject()!!.id)
                }
                "EVENT" -> assertEquals(id, started(app, EventView::class.java).getIntExtra("eventId", 0))
                "PRODUCT" -> assertEquals(id, started(app, ProductView::class.java).getIntExtra("productId", 0))
                "BLOG" -> assertEquals(id, started(app, BlogView::class.java).getIntExtra("id", 0))
                "SHOP" -> assertEquals(R.id.navShop, app.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId)
            }
        }
    }

    @Test
    fun theBannersStopSlidingOnceTheHomeScreenIsClosed() {
        val controller = startApp()
        val pager = controller.get().findViewById<ViewPager>(R.id.startupImages)
        // The home screen is destroyed first. Advancing the clock by 6.5 seconds must then leave
        // the shown banner unchanged.
        controller.pause().stop().destroy()
        waitFor { true }
        val shown = pager.currentItem
        idleFor(6500)
        assertEquals(shown, pager.currentItem)
    }

    @Test
    fun inviteSharesTheShareTextWithTheMembersReferralCode() {
        val user = member()
        signIn(user)
        val app = startApp().get()
        tap(rowWith(app.findViewById(R.id.startupButtons), "معرفی به دوستان", exact = false))
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val text = server.state.settings.getAsJsonObject("messages").get("share_text").asString
        // The share text's `[code]` placeholder becomes a slash plus the member's referral code.
        // For example, code AB12 gives `/AB12` in its place.
        assertEquals(text.replace("[code]", "/${user.reagentCode}"), send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aCategoryListsItsProjectsAndLoadsTheNextPageOnScroll() {
        // The category has no seeded projects, so exactly the twelve added ones page through it.
        val category = server.state.categories.first { c -> server.state.projects.none { it.categoryId == c.id } }
        addProjects(12, category.id, "آموزش محیط بانی")
        val app = startApp().get()
        app.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.navCategories
        val categories = app.findViewById<RecyclerView>(R.id.projects)
        waitFor("the categories") { texts(categories).contains(category.name) }
        tap(rowWith(categories, category.name, exact = false))
        val intent = started(app, CategoryProjects::class.java)
        assertEquals(category.id, intent.getIntExtra("id", 0))
        val screen = open(CategoryProjects::class.java, intent)
        waitFor("the first page") { texts(screen).contains("آموزش محیط بانی 10") }
        // Ten per page: item 10 is on the first page and item 11 is not. Item 12 arrives only
        // after scrolling.
        assertFalse(texts(screen).contains("آموزش محیط بانی 11"))
        scrollToEnd(screen.findViewById(R.id.categoryProjectsContent))
        waitFor("the second page") { texts(screen).contains("آموزش محیط بانی 12") }
    }

    @Test
    fun aCategoryPageThatFailsIsAskedForAgainAndAddedAtTheEnd() {
        val category = server.state.categories.first { c -> server.state.projects.none { it.categoryId == c.id } }
        addProjects(12, category.id, "آموزش محیط بانی")
        val screen = open(CategoryProjects::class.java, Intent().putExtra("id", category.id))
        waitFor("the first page") { texts(screen).contains("آموزش محیط بانی 10") }
        // After one failed and one repeated request, the two new rows must be reported at 10 and
        // 11, right after the first page.
        val inserted = insertions(screen.findViewById(R.id.categoryProjects))
        val scroll = screen.findViewById<NestedScrollView>(R.id.categoryProjectsContent)
        // Page index 1 of the category path is the second page; index 0 was the first.
        failNextPageThenScrollAgain(scroll, "mobile/get/projects/${category.id}/1")
        waitFor("the second page") { texts(screen).contains("آموزش محیط بانی 12") }
        assertEquals(listOf(10, 11), inserted)
    }

    @Test
    fun aProjectsCountdownStopsWithItsScreen() {
        // A project that is not finalized has a live countdown.
        val p = server.state.projects.first { !server.state.isFinalized(it) }
        val screen = Robolectric.buildActivity(ProjectView::class.java, Intent().putExtra("projectId", p.id)).setup()
        waitFor("the project") { screen.get().findViewById<TextView>(R.id.projectTitle).text.isNotEmpty() }
        val seconds = screen.get().findViewById<ArcProgress>(R.id.endSeconds)
        screen.pause().stop().destroy()
        val left = seconds.progress
        idleFor(2500)
        // The seconds arc is read right after destroy and again after 2.5 seconds of clock. Equal
        // values mean the countdown stopped with the screen.
        assertEquals(left, seconds.progress)
    }

    @Test
    fun aDonateButtonBoundAgainServesItsNewProject() {
        val app = startApp().get()
        val active = ir.calvinor.apl.Models.Project().apply { id = 1; percentage = "10" }
        // Two model projects: id 1 active at 10 percent, id 2 finalized at 100.
        val done = ir.calvinor.apl.Models.Project().apply { id = 2; percentage = "100"; finalized = true }
        val donated = ArrayList<Int?>()
        val adapter = ActiveProjectsAdapter(app, arrayListOf(active, done), 160, object : ActiveProjectsAdapter.OnItemClickListener {
            override fun onItemClick(item: ir.calvinor.apl.Models.Project) {}
            override fun onDonateButtonClick(item: ir.calvinor.apl.Models.Project) { donated.add(item.id) }
        })
        val holder = adapter.onCreateViewHolder(app.findViewById(R.id.startupActiveProjects), 0)
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1)
        holder.button.performClick()
        // One holder is bound to the active project and then reused for the finished one. Its
        // click then reports nothing.
        assertEquals(emptyList<Int>(), donated)
        adapter.onBindViewHolder(holder, 0)
        assertEquals("حمایت می کنم", holder.button.findViewById<TextView>(R.id.buttonText).text.toString())
        assertEquals(app.getColor(R.color.button1), (holder.button.findViewById<View>(R.id.buttonContainer).background as ColorDrawable).color)
        holder.button.performClick()
        // Binding back to the active project must restore the label and the `button1` colour. The
        // click must report id 1 only, not the stale id 2.
        assertEquals(listOf(1), donated)
    }

    @Test
    fun aProjectShowsItsDescriptionReportsCommentsAndDonors() {
        val p = server.state.projects.first { it.updates.isNotEmpty() && it.comments.isNotEmpty() }
        val project = openProject(p.id)
        assertTrue(texts(project).containsAll(listOf(p.title, p.shortDesc)))

        val description = details(project, R.id.descriptionTabItem)
        val web = description.findViewById<WebView>(R.id.webView)
        // The description is loaded as HTML data. The WebView shadow records the last
        // `loadDataWithBaseURL` call, so the wait ends once it is set.
        waitFor("the description") { shadowOf(web).lastLoadDataWithBaseURL != null }
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains(p.description))

        // The reports tab shows the newest update, picked by the largest `at`.
        assertTrue(texts(details(project, R.id.updatesTabItem)).contains(p.updates.maxByOrNull { it.at }!!.description))
        assertTrue(texts(details(project, R.id.commentsTabItem)).contains(p.comments.first().comment))
        val donors = texts(details(project, R.id.donationsTabItem))
        val paid = server.state.paidDonations(server.state.project(p.id)!!)
        // The donors header counts the paid donations: for example, 4 paid gives 4 in parentheses.
        // The first paid donor's name must also appear.
        assertTrue(donors.toString(), donors.contains("حامیان (${paid.size})") && donors.contains(paid.first().fullname))
    }

    @Test
    fun aMembersCommentIsStoredOnTheProject() {
        val user = member()
        signIn(user)
        val p = server.state.projects.first()
        val before = p.comments.size
        val dialog = commentDialog(p.id)
        // The dialog holds three inputs in order. The signed-in member's name and mobile come
        // prefilled.
        val (name, contact, comment) = inputs(dialog)
        assertEquals(user.fullName, name.text.toString())
        assertEquals(user.mobile, contact.text.toString())
        comment.setText("کاش آبشخور سوم هم ساخته شود.")
        send(dialog)
        waitFor("the stored comment") { p.comments.size == before + 1 }
        assertEquals(listOf(user.id, user.fullName, "کاش آبشخور سوم هم ساخته شود."), p.comments.last().let { listOf(it.userId, it.name, it.comment) })
        waitFor("the answer") { ShadowToast.getTextOfLatestToast() == "نظر شما ثبت شد." }
        // Reopening the project loads comments again, so the new comment must come back from the
        // server.
        assertTrue(texts(details(openProject(p.id), R.id.commentsTabItem)).contains("کاش آبشخور سوم هم ساخته شود."))
    }

    @Test
    fun anEmptyCommentShowsItsErrorAndSendsNothing() {
        val p = server.state.projects.first()
        val before = p.comments.size
        val dialog = commentDialog(p.id)
        val (name, contact, _) = inputs(dialog)
        name.setText("مینا")
        contact.setText("mina@example.org")
        send(dialog)
        // Child 2 is the comment row, which is left empty while the other two are filled.
        val commentInput = dialog.findViewById<ViewGroup>(R.id.submitCommentInputsContainer).getChildAt(2)
        waitFor("the error") { dialog.findViewById<TextView>(R.id.errorText)?.text?.isNotEmpty() == true }
        assertEquals(View.VISIBLE, commentInput.findViewById<View>(R.id.inputItemErrorIcon).visibility)
        // The dialog's error text repeats the message stored as a tag on the comment row.
        assertEquals(commentInput.getTag(R.string.error_text), dialog.findViewById<TextView>(R.id.errorText).text.toString())
        // The pause gives any wrongly sent comment time to reach the server before the count is
        // compared.
        Thread.sleep(300)
        waitFor { true }
        assertEquals(before, p.comments.size)
    }

    @Test
    fun theCommentsOfAProjectLoadTheNextPageOnScroll() {
        val p = server.state.projects.first()
        (1..12).forEach { i -> p.comments.add(Comment().apply { name = "حامی $i"; comment = "نظر شماره $i"; at = i.toLong() }) }
        // Setting `at = i` makes comment 12 the newest. It shows on the first page, while comment
        // 1 arrives only with the next page.
        val comments = details(openProject(p.id), R.id.commentsTabItem)
        waitFor("the first page") { texts(comments).contains("نظر شماره 12") }
        assertFalse(texts(comments).contains("نظر شماره 1"))
        scrollToEnd(comments.findViewById(R.id.projectViewDetailsContainer))
        waitFor("the next page") { texts(comments).contains("نظر شماره 1") }
    }

    @Test
    fun aCommentsPageThatFailsIsAskedForAgainAndAddedAtTheEnd() {
        val p = server.state.projects.first()
        (1..12).forEach { i -> p.comments.add(Comment().apply { name = "حامی $i"; comment = "نظر شماره $i"; at = i.toLong() }) }
        val comments = details(openProject(p.id), R.id.commentsTabItem)
        waitFor("the first page") { texts(comments).contains("نظر شماره 12") }
        val scroll = comments.findViewById<NestedScrollView>(R.id.projectViewDetailsContainer)
        // Page 1 of the comments path fails once; the next scroll must still bring the oldest
        // comment.
        failNextPageThenScrollAgain(scroll, "mobile/get/comments/${p.id}/1")
        waitFor("the next page") { texts(comments).contains("نظر شماره 1") }
    }

    @Test
    fun searchFromTheToolbarPagesAndFromTheHomeBoxSearchesAtOnce() {
        addProjects(12, server.state.categories.first().id, "پرچین")
        val app = startApp().get()
        shadowOf(app).clickMenuItem(R.id.action_search)
        val search = open(SearchResults::class.java, started(app, SearchResults::class.java))
        val box = search.findViewById<EditText>(R.id.searchResultsText)
        box.setText("زرافه")
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // An unknown word shows the no-result text rather than an empty list.
        waitFor("no result") { texts(search).contains("نتیجه ای یافت نشد") }
        box.setText("پرچین")
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor("the first page") { texts(search).contains("پرچین 10") }
        assertFalse(texts(search).contains("پرچین 11"))
        scrollToEnd(search.findViewById(R.id.searchResultsContainer))
        waitFor("the second page") { texts(search).contains("پرچین 12") }

        val post = server.state.posts.first()
        // The home box starts the search screen with the typed text, which searches at once.
        // Tapping the post row then opens `BlogView` with the post's id.
        app.findViewById<EditText>(R.id.startupSearch).apply { setText(post.title) }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val fromHome = open(SearchResults::class.java, started(app, SearchResults::class.java))
        val list = fromHome.findViewById<RecyclerView>(R.id.searchResultsList)
        waitFor("the results") { texts(list).contains(post.title) }
        tap(rowWith(list, post.title, exact = false))
        assertEquals(post.id, started(fromHome, BlogView::class.java).getIntExtra("id", 0))
    }

    @Test
    fun aFailedSearchOrAOnePageSearchLeavesTheNextSearchWorkingAndPaging() {
        addProjects(12, server.state.categories.first().id, "پرچین")
        val search = open(SearchResults::class.java, Intent())
        val box = search.findViewById<EditText>(R.id.searchResultsText)
        // The search path holds the encoded query and the searched types. The trailing number is
        // the page index.
        val path = "mobile/get/global_search/${Uri.encode("پرچین")}/PROJECTS,BLOG,EVENT/"
        // Page 0 fails, so the first search ends with loading hidden and no list. The later
        // searches must still work.
        server.failing.add(path + "0")
        box.setText("پرچین")
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor("the failed search to end") { search.findViewById<View>(R.id.searchResultsLoading).visibility == View.GONE }
        server.failing.clear()
        val post = server.state.posts.first()
        box.setText(post.title)
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // A one-page result in between must not leave paging stuck for the next query's second
        // page.
        waitFor("the one-page result") { texts(search.findViewById<RecyclerView>(R.id.searchResultsList)).contains(post.title) }
        box.setText("پرچین")
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor("the first page") { texts(search).contains("پرچین 10") }
        val container = search.findViewById<NestedScrollView>(R.id.searchResultsContainer)
        failNextPageThenScrollAgain(container, path + "1")
        waitFor("the second page") { texts(search).contains("پرچین 12") }
    }

    @Test
    fun anEmptyHomeSearchOpensTheSearchScreenAndSendsNothing() {
        val app = startApp().get()
        // An empty query still opens the search screen. Loading, the no-result view and the list
        // adapter all stay untouched there.
        app.findViewById<EditText>(R.id.startupSearch).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val search = open(SearchResults::class.java, started(app, SearchResults::class.java))
        Thread.sleep(300)
        waitFor { true }
        assertEquals(View.GONE, search.findViewById<View>(R.id.searchResultsLoading).visibility)
        assertEquals(View.GONE, search.findViewById<View>(R.id.searchResultsNoResultContainer).visibility)
        assertEquals(null, search.findViewById<RecyclerView>(R.id.searchResultsList).adapter)
    }

    @Test
    fun aPageItemOfTheMenuOpensThatPage() {
        val page = server.state.pages.last()
        val app = startApp().get()
        val menu = app.findViewById<Toolbar>(R.id.startupToolbar).menu.findItem(R.id.action_menu).subMenu!!
        val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == page.title }
        // The page is picked by title from the menu's submenu and passed straight to
        // `onOptionsItemSelected`.
        app.onOptionsItemSelected(item)
        val screen = open(Page::class.java, started(app, Page::class.java))
        val web = screen.findViewById<WebView>(R.id.webView)
        waitFor("the page") { shadowOf(web).lastLoadDataWithBaseURL != null }
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains(page.content))
        assertEquals(page.title, screen.supportActionBar!!.title)
    }

    @Test
    fun aWindowAPageOpensWithoutALinkIsIgnored() {
        val page = server.state.pages.last()
        val screen = open(Page::class.java, Intent().putExtra("id", page.id).putExtra("title", page.title))
        val web = screen.findViewById<WebView>(R.id.webView)
        waitFor("the page") { shadowOf(web).webChromeClient != null }
        // An UNKNOWN_TYPE hit result with no extra means no link is under the touch.
        // `onCreateWindow` must return false and start nothing.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null))
        assertFalse(shadowOf(web).webChromeClient.onCreateWindow(web, false, false, Message()))
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    // ------------------------------------------------------------ helpers

    private fun addProjects(n: Int, categoryId: Int, title: String) = (1..n).forEach { i ->
        server.state.projects.add(Project().apply {
            // Ids come from `nextId`. Each project starts a day ago and ends in 30 days, so it is
            // current. Titles end in the index so paging checks can find rows 10, 11 and 12.
            id = server.state.nextId(); this.categoryId = categoryId; this.title = "$title $i"; shortDesc = "$title $i"
            description = "<p>$title $i</p>"; image = "img/project-$i.png"; goal = 1_000_000
            startAt = System.currentTimeMillis() - DAY; endAt = System.currentTimeMillis() + 30 * DAY
        })
    }

    /** The screen [from] has just started, which must be of [type]. */
    private fun started(from: Activity, type: Class<*>): Intent {
        // `nextStartedActivity` removes the intent it returns. When nothing was started, the class
        // name is null and the assertion fails.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent?.component?.className)
        return intent
    }

    private fun tap(view: View) {
        // `performClick` returns true only when a click listener ran, so a button with no listener
        // fails here.
        assertTrue(view.performClick())
        waitFor { true }
    }

    private fun openProject(id: Int): ProjectView {
        val project = open(ProjectView::class.java, Intent().putExtra("projectId", id))
        // The static `ProjectView.getProject()` must hold this id as well, not only a filled
        // title, since an earlier project may still be held there.
        waitFor("the project") { ProjectView.getProject()?.id == id && project.findViewById<TextView>(R.id.projectTitle).text.isNotEmpty() }
        return project
    }

    /** Opens a tab of the project as its details screen. */
    private fun details(project: ProjectView, tab: Int): ProjectViewDetails {
        // Each tab click starts a details screen, which is built from the started intent.
        tap(project.findViewById(tab))
        return open(ProjectViewDetails::class.java, started(project, ProjectViewDetails::class.java))
    }

    private fun commentDialog(projectId: Int): Dialog {
        val comments = details(openProject(projectId), R.id.commentsTabItem)
        tap(comments.findViewById(R.id.projectViewDetailsAddMessage))
        // The comment form is a dialog opened from the comments tab's add button and must be
        // showing.
        return ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
    }

    /** Name, e-mail or mobile, and comment inputs of the comment dialog. */
    private fun inputs(dialog: Dialog): List<EditText> = dialog.findViewById<ViewGroup>(R.id.submitCommentInputsContainer).let { c ->
        (0 until c.childCount).map { c.getChildAt(it).findViewById<EditText>(R.id.inputItemEditText) }
    }

    /**
     * The first child of the button container is the send button.
     */
    private fun send(dialog: Dialog) = tap(dialog.findViewById<ViewGroup>(R.id.commentButtonContainer).getChildAt(0))
}
