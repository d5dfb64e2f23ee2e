package ir.calvinor.apl

import android.accounts.AccountManager
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import ir.calvinor.apl.Helpers.General
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartupTest : AppTest() {
    @Test
    fun guestSeesTheHomeData() {
        val app = startApp().get()
        val shown = texts(app)
        val active = server.state.projects.first { !server.state.isFinalized(it) }
        assertTrue(shown.toString(), shown.any { it.contains(active.title) })
        assertEquals(server.state.banners.size, app.findViewById<ViewPager>(R.id.startupImages).adapter!!.count)
    }

    @Test
    fun memberStartRefreshesTheStoredAccount() {
        val user = member()
        signIn(user)
        user.name = "سارا"
        val app = startApp().get()
        val accounts = AccountManager.get(app)
        assertEquals("سارا", accounts.getUserData(General().getAccount(app), "name"))
    }

    @Test
    fun aNewerRequiredVersionStopsTheAppOnTheUpdateScreen() {
        server.requiredVersion = 2
        val app = launch().get()
        waitFor("the update screen") { app.findViewById<View>(R.id.startupUpdateNeeded).visibility == View.VISIBLE }
        assertNull(app.findViewById<ViewPager>(R.id.startupContent).adapter)
        app.findViewById<LinearLayout>(R.id.startupUpdateNeededButtonContainer).getChildAt(0).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(server.state.settings.get("android_download").asString, opened.dataString)
    }
}
