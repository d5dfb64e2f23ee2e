/*
 * Base class for the app's Robolectric tests: before each test it starts a new Backend, points the
 * apl.mainUrl system property at it, and stops it afterwards. Tests change server.state and
 * server.failing, and they set server.gate to a CountDownLatch that holds the server's answers
 * until it is counted down. A gate must be in place before the action whose answers it holds, and
 * it must be released afterwards. Waiting helpers poll the main looper against the wall clock,
 * because answers arrive in real time. The other helpers read and act on the view tree.
 */
package ir.calvinor.apl

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import ir.calvinor.apl.server.Backend
import ir.calvinor.apl.server.User
import org.junit.After
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs each test against a fresh backend stand-in, which the app reaches through apl.mainUrl. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Assigned in startServer before each test, so touching it in a field initializer would throw.
     */
    lateinit var server: Backend

    @Before
    fun startServer() {
        // A new server per test keeps the posts, comments and failing paths that one test adds
        // from reaching the next.
        server = Backend.start(0)
        System.setProperty("apl.mainUrl", server.url)
    }

    /**
     * JUnit runs this even when the test fails, so the server never outlives its test.
     */
    @After
    fun stopServer() = server.stop()

    /** Lets the main looper run until [done] holds, or fails after [ms]. */
    fun waitFor(what: String = "the app", ms: Long = 60000, done: () -> Boolean) {
        // The deadline is checked only after done(), so done() is tried at least once, even when
        // ms is 0.
        val end = System.currentTimeMillis() + ms
        while (true) {
            // idle() runs only the tasks that are already due and does not move the looper's
            // clock, so delayed posts wait for settle or idleFor.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            // Real time passes between polls so that answers from outside the main thread can
            // arrive.
            Thread.sleep(10)
        }
    }

    /** Stores [user] as LoginFragment.finishLogin does after a sign-in. */
    fun signIn(user: User) {
        val data = Bundle()
        // Every value is stored as a string, so numeric fields go through toString.
        for ((k, v) in listOf("id" to user.id.toString(), "unique_id" to user.uniqueId.toString(), "email" to user.email,
                "mobile" to user.mobile, "gender" to user.gender, "name" to user.name, "family" to user.family,
                "aid_obligation" to user.aidObligation.toString(), "reagent_code" to user.reagentCode)) data.putString(k, v)
        // The account's name is the user's mobile, and its password is whatever
        // server.issuedSecret returns for that user.
        AccountManager.get(RuntimeEnvironment.getApplication())
            .addAccountExplicitly(Account(user.mobile, "ir.calvinor.apl"), server.issuedSecret(user), data)
    }

    /**
     * Throws NoSuchElementException if the server state has no active user.
     */
    fun member(): User = server.state.users.first { it.status == "active" }

    /** Launches the launcher; the home data comes back after the first frame, which builds the toolbar's menu, as on a device. */
    fun launch(intent: Intent? = null): ActivityController<Startup> {
        // A new gate is set before the activity is built, so the requests made during setup wait
        // for it.
        server.gate = CountDownLatch(1)
        val controller = Robolectric.buildActivity(Startup::class.java, intent).setup()
        // 50 ms of looper time lets the first frame run before any answer is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        server.gate.countDown()
        return controller
    }

    /** Launches the launcher and waits until Splash has loaded the home data. */
    fun startApp(intent: Intent? = null): ActivityController<Startup> {
        val controller = launch(intent)
        // The wait ends once the loading view is INVISIBLE or GONE.
        waitFor("the home screen") { controller.get().findViewById<View>(R.id.startupSplashLoading).visibility != View.VISIBLE }
        return controller
    }

    /** The texts of the visible TextViews under [root], in order. */
    fun texts(root: View): List<String> = when {
        // A hidden view drops its whole subtree. Ancestors above root are not checked.
        root.visibility != View.VISIBLE -> emptyList()
        root is TextView -> listOf(root.text.toString()).filter { it.isNotBlank() }
        // The walk is depth-first in child order, so texts come out in tree order.
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Starting at the decor view includes everything in the window, not only the content view.
     */
    fun texts(activity: Activity) = texts(activity.window.decorView)

    /** Like waitFor, but lets the app's clock run too (its delayed steps and countdowns). */
    fun settle(what: String, done: () -> Boolean) =
        waitFor(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }

    /** Lets [ms] pass, in the app's clock and on the wire, for anything that would be sent. */
    fun idleFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        // Each pass moves the looper 100 ms but sleeps only 20 ms of real time, so idleFor(2000)
        // can run up to 100 passes, about 10 s of app time.
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
    }

    /** [v] and every view under it, each parent before its children. */
    fun descendants(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { descendants(v.getChildAt(it)) } else emptyList()

    /** The first TextView under [root] that reads [text] and is shown on the screen, or null. */
    fun findText(root: View, text: String): TextView? =
        descendants(root).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text && it.isShown }

    /** The first TextView under [root] that reads [text], looking only into visible views, or null. */
    fun find(root: View, text: String): View? = when {
        root.visibility != View.VISIBLE -> null
        root is TextView && root.text.toString() == text -> root
        // The sequence stops the search at the first match. Unlike findText, visibility is checked
        // level by level, from root down.
        root is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { find(root.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    /** Clicks the first visible text [text] under [root], through the nearest view that takes clicks. */
    fun click(root: View, text: String) {
        // Declared nullable so that the loop below can walk up through the parents.
        var v: View? = find(root, text) ?: throw AssertionError("\"$text\" is not on the screen")
        // Climbs to the nearest ancestor with a click listener, for example the row that holds a
        // label. If none is found, the !! below fails the test.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
    }

    /** The child of [list] with a text that is [text] (or, when not [exact], holds it). */
    fun rowWith(list: ViewGroup, text: String, exact: Boolean = true): View =
        (0 until list.childCount).map { list.getChildAt(it) }.first { v -> texts(v).any { if (exact) it == text else it.contains(text) } }

    /** Scrolls [scroll] to the end of its content once that is laid out taller than it (where a list asks for its next page). */
    fun scrollToEnd(scroll: NestedScrollView) {
        // Before layout both heights are 0 and the scroll would do nothing. A NestedScrollView has
        // a single child, which is the content measured here.
        waitFor("the list to be laid out") { scroll.getChildAt(0).measuredHeight > scroll.measuredHeight }
        // The offset is the full content height. The scroll view clamps it to its largest offset.
        scroll.scrollTo(0, scroll.getChildAt(0).measuredHeight)
    }

    /** Lets the next page at [path] fail at the end of [scroll], then scrolls up and down again to ask for it once more. */
    fun failNextPageThenScrollAgain(scroll: NestedScrollView, path: String) {
        // The path is added before scrolling, so the request for the next page fails.
        server.failing.add(path)
        scrollToEnd(scroll)
        // loadMorePB going GONE shows that the failed request has been handled.
        waitFor("the failed page") { scroll.findViewById<View>(R.id.loadMorePB).visibility == View.GONE }
        server.failing.clear()
        // Scrolling to the same offset reports no scroll change, so the view goes to the top first
        // to make the second scroll to the end count.
        scroll.scrollTo(0, 0)
        scrollToEnd(scroll)
    }

    /** Holds the server's answers while [act] runs, closes [screen], then lets them come. */
    fun afterClosing(screen: ActivityController<out Activity>, act: () -> Unit) {
        server.gate = CountDownLatch(1)
        // The answers to what act sends wait on the gate.
        act()
        screen.pause().stop().destroy()
        // The answers are released only after the screen is destroyed. idleFor then lets them be
        // handled, so a crash on a dead screen would surface here.
        server.gate.countDown()
        idleFor(2000)
    }

    /** The positions that [list]'s adapter reports as inserted, as they come. */
    fun insertions(list: RecyclerView) = ArrayList<Int>().also { inserted ->
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // Each position in the range is recorded, so start 10 with count 3 adds 10, 11 and 12.
            // Changes and removals are not recorded.
            override fun onItemRangeInserted(start: Int, count: Int) { (start until start + count).forEach { inserted.add(it) } }
        })
    }

    /** Builds and shows the screen [type] for [intent]. */
    fun <T : Activity> open(type: Class<T>, intent: Intent): T = Robolectric.buildActivity(type, intent).setup().get()
}
