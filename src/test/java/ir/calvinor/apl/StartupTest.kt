/*
 * Robolectric tests of the launch screen. Each test first sets up the test server's state or the
 * signed-in account, then starts the app. It then checks the screen's views, the intents it
 * started, the stored account or the records on the server. The server is changed before start
 * because the screen reads everything it shows during startup.
 */
package ir.calvinor.apl

import android.Manifest
import android.accounts.AccountManager
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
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
        // The first project that is not finalized is the one the home screen is expected to show.
        val active = server.state.projects.first { !server.state.isFinalized(it) }
        assertTrue(shown.toString(), shown.any { it.contains(active.title) })
        assertEquals(server.state.banners.size, app.findViewById<ViewPager>(R.id.startupImages).adapter!!.count)
    }

    @Test
    fun memberStartRefreshesTheStoredAccount() {
        val user = member()
        signIn(user)
        // The name changes on the server after sign-in, so the stored account can only hold it if
        // the start fetched the user again.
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
        // A content pager with no adapter shows the home data was never set up once the update
        // screen took over.
        assertNull(app.findViewById<ViewPager>(R.id.startupContent).adapter)
        // The first button in the update container must open the address stored in the server's
        // android_download setting.
        app.findViewById<LinearLayout>(R.id.startupUpdateNeededButtonContainer).getChildAt(0).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(server.state.settings.get("android_download").asString, opened.dataString)
    }

    @Test
    fun withTheShopTabTheMenuOffersTripsAndTheShopTabShowsTheToolbar() {
        signIn(member())
        val app = startApp().get()
        val toolbar = app.findViewById<Toolbar>(R.id.startupToolbar)
        // The app opens on the shop tab, where the trips item is visible. Switching to the login
        // tab must hide the whole toolbar, and switching back must show it again.
        assertTrue(toolbar.menu.findItem(R.id.action_events).isVisible)
        val nav = app.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        nav.selectedItemId = R.id.navLogin
        assertEquals(View.GONE, toolbar.visibility)
        nav.selectedItemId = R.id.navShop
        assertEquals(View.VISIBLE, toolbar.visibility)
    }

    @Test
    fun theSmsPermissionAnswerResumesTheRegistrationOnTheShownForm() {
        val app = startApp().get()
        app.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.navLogin
        // The condition is already true, so this is only one pass through waitFor before the login
        // buttons are read.
        waitFor { true }
        // The second login button opens the registration form, whose rows are then filled by
        // position with the fourth left empty.
        app.findViewById<LinearLayout>(R.id.loginButtonsContainer).getChildAt(1).performClick()
        val fields = app.findViewById<LinearLayout>(R.id.registerInputsContainer)
        listOf("نگار", "رحیمی", "09121112233", "", "negar123").forEachIndexed { i, v ->
            fields.getChildAt(i).findViewById<EditText>(R.id.inputItemEditText).setText(v)
        }
        val before = server.state.users.size
        // The permission result is handed to the activity directly instead of through a dialog.
        // Granting it must resume the sign-up, which the next line checks by the server's user
        // count growing by exactly one.
        app.onRequestPermissionsResult(118, arrayOf(Manifest.permission.RECEIVE_SMS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        settle("the registration") { server.state.users.size == before + 1 }
    }
}
