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
    lateinit var server: Backend

    @Before
    fun startServer() {
        server = Backend.start(0)
        System.setProperty("apl.mainUrl", server.url)
    }

    @After
    fun stopServer() = server.stop()

    /** Lets the main looper run until [done] holds, or fails after [ms]. */
    fun waitFor(what: String = "the app", ms: Long = 60000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** Stores [user] as LoginFragment.finishLogin does after a sign-in. */
    fun signIn(user: User) {
        val data = Bundle()
        for ((k, v) in listOf("id" to user.id.toString(), "unique_id" to user.uniqueId.toString(), "email" to user.email,
                "mobile" to user.mobile, "gender" to user.gender, "name" to user.name, "family" to user.family,
                "aid_obligation" to user.aidObligation.toString(), "reagent_code" to user.reagentCode)) data.putString(k, v)
        AccountManager.get(RuntimeEnvironment.getApplication())
            .addAccountExplicitly(Account(user.mobile, "ir.calvinor.apl"), server.issuedSecret(user), data)
    }

    fun member(): User = server.state.users.first { it.status == "active" }

    /** Launches the launcher; the home data comes back after the first frame, which builds the toolbar's menu, as on a device. */
    fun launch(intent: Intent? = null): ActivityController<Startup> {
        server.gate = CountDownLatch(1)
        val controller = Robolectric.buildActivity(Startup::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        server.gate.countDown()
        return controller
    }

    /** Launches the launcher and waits until Splash has loaded the home data. */
    fun startApp(intent: Intent? = null): ActivityController<Startup> {
        val controller = launch(intent)
        waitFor("the home screen") { controller.get().findViewById<View>(R.id.startupSplashLoading).visibility != View.VISIBLE }
        return controller
    }

    /** The texts of the visible TextViews under [root], in order. */
    fun texts(root: View): List<String> = when {
        root.visibility != View.VISIBLE -> emptyList()
        root is TextView -> listOf(root.text.toString()).filter { it.isNotBlank() }
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(activity: Activity) = texts(activity.window.decorView)
}
