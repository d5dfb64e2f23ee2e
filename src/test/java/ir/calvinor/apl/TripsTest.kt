/*
 * Robolectric tests of the trip screens: the list, a trip, its description, the reservation form
 * and fee payment, all run against the test server. The tests seed the server with events and
 * registrations, then read its state back to check what the screens sent. Most steps open the next
 * screen from the intent the previous one started, so the navigation is checked as well. Helpers
 * at the end find views by their visible text or by a form row's title. They also write
 * registrations straight into server state and return a generated PNG as a picked photo.
 */
package ir.calvinor.apl

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.github.lzyzsd.circleprogress.ArcProgress
import com.naver.android.helloyako.imagecrop.view.ImageCropView
import ir.calvinor.apl.Adapters.EventAdapter
import ir.calvinor.apl.server.Event
import ir.calvinor.apl.server.Registration
import ir.calvinor.apl.server.User
import ir.calvinor.apl.server.newResNum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO

class TripsTest : AppTest() {
    /**
     * The Robolectric application, used as the Context for hand-built intents and for granting
     * permissions.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The home event banner opens the trips list, which pages as it scrolls; a guest opens a trip and its description. */
    @Test
    fun guestBrowsesTripsAndViewsOne() {
        // Adds ten trips with ids 100 to 109, departing 30 to 39 days ahead at 86,400,000 ms a day
        // (i = 0 gives now + 30 days). That makes more trips than the 10 rows the test expects on
        // the first page.
        repeat(10) { i -> server.state.events.add(Event().apply { id = 100 + i; title = "سفر آزمایشی $i"; image = "img/event-1.png"; departAt = System.currentTimeMillis() + (30 + i) * 86_400_000L }) }
        val home = startApp().get()
        val buttons = home.findViewById<LinearLayout>(R.id.startupButtons)
        // The last button in the home button row is taken to be the one that opens the trips list.
        buttons.getChildAt(buttons.childCount - 1).performClick()
        val events = open(Events::class.java, shadowOf(home).nextStartedActivity)
        val list = events.findViewById<RecyclerView>(R.id.eventsList)
        waitFor("the first page") { list.adapter?.itemCount == 10 }
        // Scrolling far past the end (100,000 px) is what the test expects to load the next page,
        // until the row count equals every event on the server.
        events.findViewById<NestedScrollView>(R.id.eventsContainer).scrollTo(0, 100_000)
        waitFor("the next page") { list.adapter!!.itemCount == server.state.events.size }

        val trip = server.state.event(1)!!
        // Trip 1 comes from the server's own seed, not from the ten added above, so the test waits
        // until its title is among the list's texts before clicking its row.
        waitFor("the trip's row") { texts(list).contains(trip.title) }
        rowWith(list, trip.title).performClick()
        val view = trip(shadowOf(events).nextStartedActivity)
        val shown = texts(view)
        // The price must match exactly, with Arabic commas and a U+2008 punctuation space before
        // the currency, so any change in the app's number formatting breaks this check.
        assertTrue(shown.toString(), shown.containsAll(listOf("در حال ثبت نام", "1،200،000\u2008تومان", "تبریز، میدان ساعت", "کوله پشتی",
            "برای ثبت نام در سفر وارد حساب کاربری خود شوید.")))
        // A guest must find no clickable view anywhere under the register container.
        assertTrue(descendants(view.findViewById(R.id.donateButtonContainer)).none { it.hasOnClickListeners() })

        view.findViewById<View>(R.id.descriptionTabItem).performClick()
        val details = open(EventViewDetails::class.java, shadowOf(view).nextStartedActivity)
        // single() fails unless the description screen holds exactly one WebView.
        val web = descendants(details.window.decorView).filterIsInstance<WebView>().single()
        // lastLoadDataWithBaseURL is Robolectric's record of the last loadDataWithBaseURL call and
        // stays null until one is made.
        waitFor("the description") { shadowOf(web).lastLoadDataWithBaseURL?.data?.contains(trip.description) == true }
    }

    /** The register button follows the server's user.allow: shown and opening the form when allowed, the reason when not. */
    @Test
    fun memberGetsTheRegisterButtonAsTheServerAllows() {
        val user = member()
        signIn(user)
        startApp()
        val view = trip(1)
        button(view, "ثبت نام").performClick()
        val reserve = shadowOf(view).nextStartedActivity
        // The reserve form is checked only through its intent (target class and eventId 1),
        // without opening it.
        assertEquals(EventReserve::class.java.name, reserve.component!!.className)
        assertEquals(1, reserve.getIntExtra("eventId", 0))

        val others = server.state.users.filter { it.id != user.id }
        // Fills trip 2 to its capacity, handing registrations round-robin to the other users. For
        // example, a capacity of 5 with 2 other users gives users 0, 1, 0, 1, 0. There must be at
        // least one other user, or the modulo divides by zero.
        repeat(server.state.event(2)!!.capacity) { registration(others[it % others.size], 2) }
        // The trip is opened only after the registrations exist, so it reads the full count.
        val full = trip(2)
        assertTrue(texts(full).contains("ظرفیت این سفر تکمیل شده است."))
        assertTrue(descendants(full.findViewById(R.id.donateButtonContainer)).none { it.hasOnClickListeners() })
    }

    /** The form comes filled from user_data, both photos go up (the personal one through the crop), the place is reserved. */
    @Test
    fun memberReservesAPlace() {
        val user = member()
        signIn(user)
        startApp()
        val trip = trip(1)
        button(trip, "ثبت نام").performClick()
        val reserve = open(EventReserve::class.java, shadowOf(trip).nextStartedActivity)
        // The loading view going to GONE is taken as the form having been filled.
        waitFor("the form") { reserve.findViewById<View>(R.id.eventReserveLoading).visibility == View.GONE }
        val form = reserve.findViewById<LinearLayout>(R.id.eventReserveInputsContainer)
        assertEquals(user.name, edit(form, "نام").text.toString())
        assertEquals("04133334444", edit(form, "تلفن ثابت اضطراری").text.toString())
        // The gender row shows its label, and the saved registration is later expected to carry
        // the code "2" for this untouched choice.
        assertEquals("زن", form.spinner("جنسیت"))

        // Both storage permissions are granted up front, so the photo buttons are expected to go
        // straight to the picker.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // The old avatar is kept so the wait below can tell when the upload replaced it.
        val oldAvatar = user.avatar
        pickPhoto(reserve, button(reserve, "ارسال تصویر پرسنلی"))
        val crop = reserve.findViewById<View>(R.id.eventReserveAvatarCropLayout)
        // The crop view has a bitmap only once the picked image has loaded, and only then is its
        // send button pressed.
        waitFor("the crop view") { crop.findViewById<ImageCropView>(R.id.sponsorCardCropAvatar).viewBitmap != null }
        button(crop, "ارسال تصویر").performClick()
        waitFor("the avatar upload") { user.avatar != oldAvatar }
        pickPhoto(reserve, button(reserve, "ارسال تصویر کارت ملی"))
        waitFor("the national card upload") { user.nationalCard.isNotEmpty() }

        edit(form, "نام پدر").setText("علی")
        edit(form, "تلفن همراه").setText("09121112233")
        edit(form, "تلفن همراه اضطراری").setText("09124445566")
        button(reserve, "رزرو موقت").performClick()
        // Waits for both the stored registration and a showing dialog before reading either.
        waitFor("the reservation") { server.state.registrations.isNotEmpty() && ShadowDialog.getLatestDialog()?.isShowing == true }
        val r = server.state.registrations.single()
        // The national code was never typed, so "1234567890" must come from the prefilled form,
        // while father and emergency mobile are the values typed above.
        assertEquals(listOf(1, user.id, "علی", "2", "1", "1234567890", "09124445566"),
            listOf(r.eventId, r.userId, r.father, r.gender, r.marital, r.nationalCode, r.mobileEmergency))
        // The form is expected to finish only after this dialog is dismissed.
        ShadowDialog.getLatestDialog().dismiss()
        waitFor("the form to close") { reserve.isFinishing }
        // A freshly opened trip 1 must now show the registered state.
        assertTrue(texts(trip(1)).contains("ثبت نام شده"))
    }

    /** The reserve form's own checks: an empty father's name and a short national code show its errors and nothing is sent. */
    @Test
    fun reserveFormShowsItsErrorsAndSendsNothing() {
        signIn(member())
        startApp()
        // Opened directly by intent, skipping the trip view.
        val reserve = open(EventReserve::class.java, Intent(app, EventReserve::class.java).putExtra("eventId", 1).putExtra("eventTitle", "سفر"))
        waitFor("the form") { reserve.findViewById<View>(R.id.eventReserveLoading).visibility == View.GONE }
        val form = reserve.findViewById<LinearLayout>(R.id.eventReserveInputsContainer)
        edit(form, "کد ملی").setText("12345")
        edit(form, "تلفن همراه").setText("09121112233")
        edit(form, "تلفن همراه اضطراری").setText("09124445566")
        button(reserve, "رزرو موقت").performClick()
        // Nothing is expected to happen, so this only waits out one second and swallows the
        // timeout.
        runCatching { waitFor("nothing", 1000) { false } }
        assertEquals("Can't be empty!", form.item("نام پدر").getTag(R.string.error_text))
        assertEquals("Should be at least 10 characters long!", form.item("کد ملی").getTag(R.string.error_text))
        assertEquals("", form.item("نام").getTag(R.string.error_text))
        assertTrue(server.state.registrations.isEmpty())
    }

    /** Online: a home fee button opens the trip's payment, the bank page stays unpaid until paid, and the return closes it. */
    @Test
    fun memberPaysATripFeeOnline() {
        val user = member()
        signIn(user)
        // The registration exists before start, so the home screen can offer its fee button.
        val r = registration(user, 1)
        val trip = server.state.event(1)!!
        val home = startApp().get()
        // The fee button is found by its text, "پرداخت هزینه" followed by the trip title.
        button(home, "پرداخت هزینه ${trip.title}").performClick()
        val intent = shadowOf(home).nextStartedActivity
        val pay = payScreen(intent)
        assertTrue(texts(pay.get()).containsAll(listOf(trip.title, r.name, r.father, r.nationalCode)))
        button(pay.get(), "ورود به صفحه بانک").performClick()
        val bank = shadowOf(pay.get()).nextStartedActivity
        // The bank address is the server's mobile/event/ page for this registration's id.
        assertEquals(server.url + "mobile/event/${r.id}", bank.dataString)
        assertTrue(URL(bank.dataString).readText().contains("calvinor://event/0/"))
        assertFalse(r.paid)

        // Payment is launched with the VIEW address from server.markPaid, as a bank's return would
        // open it.
        Robolectric.buildActivity(Payment::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(server.markPaid("event", r.id)))).setup()
        // Pausing and resuming the pay screen must make it notice the payment and finish.
        pay.pause().resume()
        assertTrue(pay.get().isFinishing)
        // Reopening the pay screen with the same intent must be refused at once with the "already
        // paid" toast.
        val again = Robolectric.buildActivity(EventPay::class.java, intent).setup().get()
        waitFor("the refusal") { again.isFinishing }
        assertEquals("هزینه این سفر پرداخت شده است.", ShadowToast.getTextOfLatestToast())
    }

    /** Deposit: the amount, tracking code, picked date and transfer type reach the server, which records the deposit. */
    @Test
    fun memberReportsATripFeeDeposit() {
        val user = member()
        signIn(user)
        val r = registration(user, 2)
        val home = startApp().get()
        button(home, "پرداخت هزینه ${server.state.event(2)!!.title}").performClick()
        val pay = payScreen(shadowOf(home).nextStartedActivity).get()
        // The deposit instructions shown must be the trip's depositDetails from the server.
        assertTrue(texts(pay).contains(server.state.event(2)!!.depositDetails))
        val form = pay.findViewById<LinearLayout>(R.id.eventPayOfflineInputsContainer)
        edit(form, "مبلغ واریزی").setText("300000")
        edit(form, "کد پیگیری").setText("778899")
        // Tapping the date row opens a dialog whose neutral button picks the day.
        form.item("تاریخ واریز").performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // Runs pending main-looper tasks so the picked date reaches the row before the next dialog
        // opens.
        shadowOf(Looper.getMainLooper()).idle()
        // The transfer-type dialog opens next, and its item at position 1 is picked.
        form.item("نحوه انتقال").performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val date = form.spinner("تاریخ واریز")
        // Only the date's length (10) is checked, because the day picked depends on when the test
        // runs. The same text must then reach the server unchanged.
        assertEquals(listOf(10, "انتقال به حساب"), listOf(date.length, form.spinner("نحوه انتقال")))
        button(pay, "ارسال مشخصات واریز").performClick()
        // depositId turns non-zero once the server links a deposit to this registration.
        waitFor("the deposit") { r.depositId != 0 && ShadowDialog.getLatestDialog()?.isShowing == true }
        val d = server.state.deposits.single { it.id == r.depositId }
        // The amount arrives as a Long, and the second transfer choice is stored as "account" with
        // purpose "event".
        assertEquals(listOf(300000L, "778899", date, "account", "event"), listOf(d.amount, d.trackingCode, d.date, d.transferType, d.purpose))
        ShadowDialog.getLatestDialog().dismiss()
        waitFor("the form to close") { pay.isFinishing }
    }

    /** The deposit form's own checks: an empty tracking code and no date show its errors and nothing is sent. */
    @Test
    fun depositFormShowsItsErrorsAndSendsNothing() {
        val user = member()
        signIn(user)
        val r = registration(user, 2)
        startApp()
        // The registration's id is passed under eventId, the key the pay screen reads.
        val pay = payScreen(Intent(app, EventPay::class.java).putExtra("eventId", r.id).putExtra("eventTitle", "سفر")).get()
        val form = pay.findViewById<LinearLayout>(R.id.eventPayOfflineInputsContainer)
        val deposits = server.state.deposits.size
        edit(form, "مبلغ واریزی").setText("300000")
        button(pay, "ارسال مشخصات واریز").performClick()
        runCatching { waitFor("nothing", 1000) { false } }
        assertEquals("Can't be empty!", form.item("کد پیگیری").getTag(R.string.error_text))
        assertEquals("Can't be empty!", form.item("تاریخ واریز").getTag(R.string.error_text))
        // The filled amount row must show no error icon.
        assertNotEquals(View.VISIBLE, form.item("مبلغ واریزی").findViewById<View>(R.id.inputItemErrorIcon).visibility)
        // A depositId still at 0 and an unchanged deposit count show that nothing reached the
        // server.
        assertEquals(0, r.depositId)
        assertEquals(deposits, server.state.deposits.size)
    }

    /** A row that showed an open trip and is reused for a past one shows no register button. */
    @Test
    fun aReusedRowShowsTheRegisterButtonOnlyForAnOpenTrip() {
        startApp()
        val events = open(Events::class.java, Intent(app, Events::class.java))
        val list = events.findViewById<RecyclerView>(R.id.eventsList)
        waitFor("the first page") { (list.adapter?.itemCount ?: 0) > 0 }
        val adapter = list.adapter as EventAdapter
        // One holder is bound twice, first to an active trip and then to a past one, as
        // RecyclerView does when it recycles a row. indexOfFirst returns -1 when no item matches,
        // so the first page must contain both kinds.
        val holder = adapter.createViewHolder(list, 0)
        adapter.bindViewHolder(holder, adapter.items.indexOfFirst { it.active!! })
        adapter.bindViewHolder(holder, adapter.items.indexOfFirst { !it.active!! })
        assertEquals(View.GONE, holder.eventItemButtonContainer.visibility)
    }

    /** Leaving the trips before their first page arrives is quiet. */
    @Test
    fun leavingTheTripsBeforeTheyArriveIsQuiet() {
        startApp()
        // The gate is swapped for a fresh latch before the screen starts, and it is released only
        // after the activity is destroyed. idleFor then lets any late answer run, and the test
        // passes if nothing throws.
        server.gate = CountDownLatch(1)
        Robolectric.buildActivity(Events::class.java, Intent(app, Events::class.java)).setup().pause().stop().destroy()
        server.gate.countDown()
        idleFor(1500)
    }

    /** A trip's countdown stops when its screen closes. */
    @Test
    fun theCountdownStopsWhenTheTripCloses() {
        startApp()
        val view = Robolectric.buildActivity(EventView::class.java, Intent(app, EventView::class.java).putExtra("eventId", 1)).setup()
        waitFor("the trip") { view.get().findViewById<TextView>(R.id.eventTitle).text.isNotEmpty() }
        val seconds = view.get().findViewById<ArcProgress>(R.id.endSeconds)
        view.pause().stop().destroy()
        // The progress is read after destroy and must not move during three more seconds of
        // main-looper time.
        val left = seconds.progress
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(left, seconds.progress)
    }

    /** A permission dialog that is cancelled (no results) opens no picker and keeps the form. */
    @Test
    fun aCancelledPermissionRequestOpensNoPicker() {
        signIn(member())
        startApp()
        val reserve = open(EventReserve::class.java, Intent(app, EventReserve::class.java).putExtra("eventId", 1).putExtra("eventTitle", "سفر"))
        waitFor("the form") { reserve.findViewById<View>(R.id.eventReserveLoading).visibility == View.GONE }
        // Empty permission and result arrays are what Android delivers when the request dialog is
        // cancelled.
        reserve.onRequestPermissionsResult(100, arrayOf(), IntArray(0))
        assertNull(shadowOf(reserve).nextStartedActivityForResult)
        assertFalse(reserve.isFinishing)
    }

    // ------------------------------------------------------------ helpers

    private fun trip(intent: Intent): EventView {
        // A filled title is taken as the trip having loaded.
        val view = open(EventView::class.java, intent)
        waitFor("the trip") { view.findViewById<TextView>(R.id.eventTitle).text.isNotEmpty() }
        return view
    }

    /**
     * The title is taken from server state and passed along with the id.
     */
    private fun trip(id: Int) = trip(Intent(app, EventView::class.java).putExtra("eventId", id).putExtra("eventTitle", server.state.event(id)!!.title))

    /**
     * Returns the controller, not the activity, so tests can drive its lifecycle. The registrant
     * block turning visible is taken as loaded.
     */
    private fun payScreen(intent: Intent): ActivityController<EventPay> {
        val pay = Robolectric.buildActivity(EventPay::class.java, intent).setup()
        waitFor("the registrant") { pay.get().findViewById<View>(R.id.eventPayInputsRootContainer).visibility == View.VISIBLE }
        return pay
    }

    /**
     * Writes a registration straight into server state with a fresh id and resNum. Name, family,
     * gender and mobile are copied from the user. Father, marital status, national code and the
     * emergency numbers are fixed values that the assertions compare against.
     */
    private fun registration(user: User, eventId: Int) = Registration().apply {
        id = server.state.nextId(); this.eventId = eventId; userId = user.id; name = user.name; family = user.family; father = "علی"
        gender = user.gender; marital = "1"; nationalCode = "1234567890"; mobile = user.mobile; mobileEmergency = "09124445566"
        telephoneEmergency = "04133334444"; resNum = newResNum(); at = System.currentTimeMillis()
    }.also { server.state.registrations.add(it) }

    /** The innermost clickable view that shows [text]. */
    private fun button(root: View, text: String): View = descendants(root).last { it.hasOnClickListeners() && texts(it).contains(text) }

    private fun button(activity: Activity, text: String) = button(activity.window.decorView, text)

    /** The form row (input_item) titled [title]. */
    private fun ViewGroup.item(title: String): View =
        (0 until childCount).map { getChildAt(it) }.first { it.findViewById<TextView>(R.id.inputItemTitle)?.text == title }

    /**
     * Goes through item(), whose first throws NoSuchElementException when no row has this title.
     */
    private fun edit(form: ViewGroup, title: String): EditText = form.item(title).findViewById(R.id.inputItemEditText)

    /**
     * Choice rows show their value in a TextView instead of an EditText.
     */
    private fun ViewGroup.spinner(title: String) = item(title).findViewById<TextView>(R.id.inputItemTextView).text.toString()

    /**
     * Writes a black 300×400 PNG to a temp file, clicks the button, and answers the
     * started-for-result intent with RESULT_OK and the file's URI, as a gallery would.
     */
    private fun pickPhoto(screen: Activity, button: View) {
        val file = File.createTempFile("photo", ".png").apply { deleteOnExit() }
        ImageIO.write(BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "png", file)
        button.performClick()
        // If the click started no activity for result, for example while a permission is still
        // missing, pick is null and the next line fails.
        val pick = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
}
