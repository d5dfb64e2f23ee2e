/*
 * Tests the reserve fund list, settings, analytics switch and no-connection recovery against the
 * in-process test server. Each test opens a screen from the home toolbar through open, which
 * builds the activity that the menu item started. It then waits with waitFor on list counts,
 * layout or started intents. Fund data is topped up in server.state before the screen loads, so
 * page sizes and counts follow from the seeded totals.
 */
package ir.calvinor.apl

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.server.DAY
import ir.calvinor.apl.server.FundEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.ServerSocket

/**
 * Inherits the server, the home activity starter and the waiting helpers from AppTest.
 */
class MiscScreensTest : AppTest() {
    @Test
    fun theReserveFundPagesItsListAndOpensAProject() {
        val now = System.currentTimeMillis()
        // Tops the funds up to 13, each half a DAY older than the one before, so the newest comes
        // first and the last added is the oldest.
        for (i in 1..13 - server.state.funds.size) server.state.funds.add(FundEntry().apply {
            projectId = 2; amount = 10000L * i; statusString = "پرداخت شده"; at = now - i * DAY / 2
        })
        val fund = open(startApp().get(), R.id.action_fund) as Fund
        val list = fund.findViewById<RecyclerView>(R.id.fundList)
        waitFor("the first page") { list.adapter?.itemCount == 10 }
        // The toolbar subtitle must show the fund credit, formatted by the server's money
        // function.
        assertEquals(server.state.money(server.state.fundCredit), fund.findViewById<TextView>(R.id.fundToolbarSubtitle).text.toString())

        val scroll = fund.findViewById<NestedScrollView>(R.id.fundContent)
        // The content has to be taller than its viewport before scrolling can reach a bottom that
        // asks for more.
        waitFor("the list's layout") { scroll.getChildAt(0).height > scroll.height }
        scroll.scrollTo(0, scroll.getChildAt(0).height)
        // With 13 funds and pages of 10, the second page brings the 3 remaining rows.
        waitFor("the second page") { list.adapter?.itemCount == server.state.funds.size }
        val oldest = server.state.funds.minByOrNull { it.at }!!
        // The oldest entry has the largest amount seeded, and it is checked on the second page.
        waitFor("its row") { texts(list).contains(server.state.money(oldest.amount)) }

        // The first click expands the top row; the project button is found inside it by its label.
        list.getChildAt(0).performClick()
        click(list.getChildAt(0), "مشاهده پروژه")
        val project = shadowOf(fund).nextStartedActivity
        assertEquals(ProjectView::class.java.name, project.component!!.className)
        // The top row is the newest entry, so its projectId must be passed as the "projectId"
        // extra.
        assertEquals(server.state.funds.maxByOrNull { it.at }!!.projectId, project.getIntExtra("projectId", 0))
    }

    @Test
    fun aFundPageThatFailsIsAskedForAgainAndAddedAtTheEnd() {
        // Tops the funds up to 12, so the second page holds just two entries.
        for (i in 1..12 - server.state.funds.size) server.state.funds.add(FundEntry().apply {
            projectId = 2; amount = 10000L * i; statusString = "پرداخت شده"; at = System.currentTimeMillis() - i * DAY / 2
        })
        val fund = open(startApp().get(), R.id.action_fund) as Fund
        val list = fund.findViewById<RecyclerView>(R.id.fundList)
        waitFor("the first page") { list.adapter?.itemCount == 10 }
        val inserted = insertions(list)
        val scroll = fund.findViewById<NestedScrollView>(R.id.fundContent)
        failNextPageThenScrollAgain(scroll, "mobile/get/funds/1")
        waitFor("the second page") { list.adapter?.itemCount == 12 }
        // After the failed request is repeated, the two new rows are inserted at positions 10 and
        // 11, after the existing ten.
        assertEquals(listOf(10, 11), inserted)
    }

    @Test
    fun theReportsSwitchIsStoredAndGatesTheAnalytics() {
        val home = startApp().get()
        ShadowLog.clear()
        // The log is cleared first, so only events logged by opening Settings are counted here.
        val settings = open(home, R.id.action_settings)
        assertTrue(analytics().any { it.contains("Settings") })
        val switch = settings.findViewById<Switch>(R.id.settingsSendReports)
        assertTrue(switch.isChecked)
        // Clicking the container, not the switch, must turn the switch off and store that in
        // Preferences.
        settings.findViewById<View>(R.id.settingsSendReportsContainer).performClick()
        assertFalse(Preferences().isReportsEnabled(settings))

        ShadowLog.clear()
        open(home, R.id.action_fund)
        val again = open(home, R.id.action_settings)
        assertFalse(again.findViewById<Switch>(R.id.settingsSendReports).isChecked)
        // With reports off, opening Fund and then Settings again logs nothing under the Answers
        // tag.
        assertEquals(emptyList<String>(), analytics())
    }

    @Test
    fun noConnectionWaitsForTheNetworkThenReloadsTheScreen() {
        val home = startApp().get()
        // The socket is bound to a free port and closed at once, so nothing listens there and
        // requests to the app's base URL fail.
        System.setProperty("apl.mainUrl", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        val fund = open(home, R.id.action_fund)
        waitFor("the no-connection screen") {
            // NoConnection is started for a result; peek leaves the intent in place so the next
            // line can take it.
            shadowOf(fund).peekNextStartedActivityForResult()?.intent?.component?.className == NoConnection::class.java.name
        }
        val request = shadowOf(fund).nextStartedActivityForResult
        assertEquals(NoConnection::class.java.name, request.intent.component!!.className)
        val screen = Robolectric.buildActivity(NoConnection::class.java, request.intent).setup().get()

        val connectivity = shadowOf(home.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val network = (home.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        // With no active network, retry must keep the screen open.
        connectivity.setActiveNetworkInfo(null)
        click(screen.window.decorView, "تلاش مجدد")
        assertFalse("retry stays while the network is down", screen.isFinishing)

        connectivity.setActiveNetworkInfo(network)
        // Restoring both the network and the server URL lets the second retry finish the screen
        // with RESULT_OK.
        System.setProperty("apl.mainUrl", server.url)
        click(screen.window.decorView, "تلاش مجدد")
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)

        // Robolectric does not route the result itself, so it is handed to Fund, which finishes
        // and starts a fresh Fund.
        shadowOf(fund).receiveResult(request.intent, shadowOf(screen).resultCode, null)
        assertTrue(fund.isFinishing)
        val reloaded = shadowOf(fund).nextStartedActivity
        assertEquals(Fund::class.java.name, reloaded.component!!.className)
        val again = Robolectric.buildActivity(Fund::class.java, reloaded).setup().get()
        waitFor("the fund list") { again.findViewById<RecyclerView>(R.id.fundList).adapter?.itemCount == server.state.funds.size }
    }

    /** Picks [item] in the home toolbar's menu and opens the screen it starts. */
    private fun open(home: Startup, item: Int): Activity {
        shadowOf(home).clickMenuItem(item)
        val intent = shadowOf(home).nextStartedActivity
        // The activity class is looked up from the intent's component name, so the caller casts to
        // the screen it expects.
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Analytics events are read as log messages under the Answers tag; callers clear ShadowLog
     * first so that only new events are counted.
     */
    private fun analytics() = ShadowLog.getLogsForTag("Answers").map { it.msg }
}
