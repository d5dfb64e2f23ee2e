/*
 * Drives the sponsor-card, monthly-aid and donations screens under Robolectric, then checks what
 * `server.state` received and which activity, dialog or toast followed. Each test signs a member
 * in, or starts as a guest. It walks from the home or account tab to the screen by tapping visible
 * text, fills inputs found by their row titles and waits for the server-side effect. The helpers
 * at the end hold this navigation: `myAccount`, `openSponsorCard`, `openAid` and `guestAid` each
 * build an activity from the intent the previous screen fired. Because reading a started intent
 * removes it, `nextStarted` is called once per launch and in launch order. Failure cases add a
 * request path to `server.failing`, and several tests wrap the request in `afterClosing` around
 * the screen's controller.
 */
package ir.calvinor.apl

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.naver.android.helloyako.imagecrop.view.ImageCropView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.LineDataSet
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.rakshakhegde.stepperindicator.StepperIndicator
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.server.Deposit
import ir.calvinor.apl.server.Donation
import ir.calvinor.apl.server.User
import ir.calvinor.apl.server.now
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import java.time.Duration
import javax.imageio.ImageIO

/** Jobs 31-34: the sponsor card, monthly aid online and offline, and the member's donations. */
class CardAidTest : AppTest() {

    // ------------------------------------------------------------ 31. sponsor card

    @Test
    fun sponsorCardIsFilledFromTheServerSavedAndPaid() {
        val sara = member()
        val card = openSponsorCard(sara)
        // The form is filled from the member's server profile: the name lands on `frag2`, and the
        // field of study arrives prefilled on `frag3` while staying editable.
        assertEquals(sara.name, card.frag2.nameEditText.text.toString())
        assertEquals("زیست شناسی", card.frag3.fieldStudyEditText.text.toString())
        assertTrue(card.frag3.fieldStudyEditText.isEnabled)

        // step 1: the national card goes up as picked, the personal photo after the crop
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // Storage permissions are granted just above, so the upload button can start the picker
        // activity that `pickImage` expects to answer.
        pickImage(card, "ارسال تصویر کارت ملی")
        // The national card is uploaded as soon as it is picked, with no crop step. The wait ends
        // once the member's `nationalCard` path starts with `uploads/`.
        waitFor("the national card upload") { sara.nationalCard.startsWith("uploads/") }
        pickImage(card, "ارسال تصویر پرسنلی")
        // The personal photo is not sent on pick. It first appears in the crop view, and only
        // `sendImageButton` uploads it, so the test waits for a bitmap before clicking.
        val crop = card.findViewById<ImageCropView>(R.id.sponsorCardCropAvatar)
        waitFor("the picked photo in the crop view") { crop.viewBitmap != null }
        card.sendImageButton.performClick()
        // The wait needs both the stored avatar path and `card.step1`. Waiting only on the server
        // value could move on before the screen has taken in the upload.
        waitFor("the photo upload") { sara.avatar.startsWith("uploads/") && card.step1 }

        // Two next-step taps reach the page of `frag3`, where the job is typed. One more tap
        // reaches `frag4`, which holds the pledge amount and the consent view.
        repeat(2) { click(card, "مرحله بعد") }
        card.frag3.jobEditText.setText("دامپزشک")
        click(card, "مرحله بعد")
        card.frag4.monthlyAidAmountEditText.setText("70000")
        // The draft-save button stores the pledge and profile without paying. The wait keys on
        // `aidAmount` turning 70000, and the job and toast are checked only after it.
        click(card, "ذخیره موقت مشخصات")
        waitFor("the draft") { sara.aidAmount == 70000L }
        assertEquals("دامپزشک", sara.profile["job"])
        assertEquals("اطلاعات شما ذخیره شد.", ShadowToast.getTextOfLatestToast())

        card.frag4.consentView.performClick()
        click(card, "پرداخت و ارسال درخواست صدور کارت")
        // Paying creates exactly one card record and opens the bank page for it. For example, a
        // record with id 42 gives an ACTION_VIEW on `server.url + "mobile/card/42"`.
        waitFor("the card fee") { server.state.cards.isNotEmpty() }
        val fee = server.state.cards.single()
        val bank = nextStarted(card)
        assertEquals(Intent.ACTION_VIEW, bank.action)
        assertEquals(server.url + "mobile/card/" + fee.id, bank.dataString)
        // Starting the bank intent alone leaves the fee record with `paid` false.
        assertFalse(fee.paid)
    }

    @Test
    fun returnedCardShowsItsReasonsAndIsSentAgain() {
        // A returned card with a national card already on file, so it can be resent without
        // picking any image.
        val sara = member().apply {
            cardStatus = "returned"; returnedReasons = "تصویر کارت ملی خوانا نیست."; nationalCard = "img/card-1.png"
        }
        val card = openSponsorCard(sara)
        // The returned reasons appear in a dialog on opening. It is dismissed so the later taps
        // reach the form beneath it.
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(sara.returnedReasons))
        ShadowDialog.getLatestDialog().dismiss()

        repeat(3) { click(card, "مرحله بعد") }
        card.frag4.consentView.performClick()
        // For a returned card the submit button carries the resend label. Sending sets
        // `cardStatus` to queued and finishes the screen. No fee record is created, unlike the
        // first-time request.
        click(card, "رفع نقص و درخواست صدور کارت")
        waitFor("the card request sent again") { card.isFinishing }
        assertEquals("queued", sara.cardStatus)
        assertTrue(server.state.cards.isEmpty())
    }

    @Test
    fun cardWithoutAPledgeSendsNothing() {
        val sara = member().apply { nationalCard = "img/card-1.png" }
        val card = openSponsorCard(sara)
        repeat(3) { click(card, "مرحله بعد") }
        // Clearing the pledge is the only invalid input; consent is still ticked, so the rejection
        // comes from the empty amount alone.
        card.frag4.monthlyAidAmountEditText.setText("")
        card.frag4.consentView.performClick()
        click(card, "پرداخت و ارسال درخواست صدور کارت")
        // Only the looper is run, since there is no server effect to wait for; the check is that
        // none happened.
        idle()
        // Validation stores its message as a tag under `R.string.error_text` on the amount row.
        // `aidAmount` still reads 50000 and no card record exists, so nothing reached the server.
        assertEquals("Can't be empty!", card.frag4.monthlyAidAmountView.getTag(R.string.error_text))
        assertEquals(50000L, sara.aidAmount)
        assertTrue(server.state.cards.isEmpty())
    }

    @Test
    fun cardRecreatedAfterLoadingStillStepsOn() {
        val sara = member().apply { nationalCard = "img/card-1.png" }
        val app = myAccount(sara)
        click(app, "حامی طبیعت")
        // The card is built from a controller rather than through `openSponsorCard` so it can be
        // recreated. After `recreate()` the controller holds a new instance, which is why `card`
        // is read again.
        val controller = Robolectric.buildActivity(SponsorCard::class.java, nextStarted(app)).setup()
        waitFor("the card form") { controller.get().findViewById<View>(R.id.sponsorCardContent).visibility == View.VISIBLE }
        // Recreation after the form has loaded must reload the data. The stepper must keep
        // working: two next-step taps give `currentStep` 2.
        controller.recreate()
        val card = controller.get()
        waitFor("the card form again") { card.findViewById<View>(R.id.sponsorCardContent).visibility == View.VISIBLE }
        idle()
        assertEquals(sara.name, card.frag2.nameEditText.text.toString())
        repeat(2) { click(card, "مرحله بعد") }
        assertEquals(2, card.findViewById<StepperIndicator>(R.id.sponsorCardStepper).currentStep)
    }

    /** A sponsor with no saved place gets the default state's first city. */
    @Test
    fun cardWithoutAPlaceTakesTheStatesFirstCity() {
        val card = openSponsorCard(member().apply { profile["state"] = ""; profile["city"] = "" })
        assertEquals("تبریز", card.frag2.cityTextView.text.toString())
    }

    /** A cancelled permission dialog (no results) opens no picker. */
    @Test
    fun cardPermissionDialogCancelledOpensNoPicker() {
        val card = openSponsorCard(member())
        // The handler of `frag1` is called directly with request code 100 and empty permission and
        // result arrays. The toast is the only visible outcome checked.
        card.frag1.onRequestPermissionsResult(100, arrayOf(), IntArray(0))
        assertEquals("بدون اجازه دسترسی امکان ارسال تصویر وجود ندارد!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFailedCardCheckAfterLeavingIsQuiet() {
        signIn(member())
        val controller = startApp()
        val app = controller.get()
        app.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.navLogin
        waitFor("my account") { findText(app.window.decorView, "حامی طبیعت") != null }
        // The check request is made to fail, and the tap happens inside `afterClosing` on the home
        // controller. Afterwards no activity has been started, so the late failure opens no card
        // screen.
        server.failing.add("mobile/post/check_sponsor_card")
        afterClosing(controller) { click(app, "حامی طبیعت") }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    // ------------------------------------------------------------ 32. aid online

    @Test
    fun memberSavesTheObligationAndPaysOnline() {
        // The member is taken from the seeded users with no aid obligation, so saving visibly
        // turns `aidObligation` true.
        val reza = server.state.users.first { !it.aidObligation }
        val aid = openAid(myAccount(reza), "پرداخت ماهیانه")
        val online = aid.supportFragmentManager.fragments.filterIsInstance<AidOnline>().single()
        // Each input row keeps its EditText under the shared id `inputItemEditText`, so the row
        // view is searched for that id.
        online.aidPriceView.findViewById<EditText>(R.id.inputItemEditText).setText("70000")
        // This `aidObligation` is the fragment's clickable view; the one checked in the wait below
        // is the user field of the same name.
        online.aidObligation.performClick()
        click(aid, "ذخیره تغییرات")
        // Saving updates both the flag and the amount on the server user: the typed 70000 becomes
        // `aidAmount` 70000L.
        waitFor("the obligation saved") { reza.aidObligation }
        assertEquals(70000L, reza.aidAmount)
        assertEquals("تغییرات ذخیره شد.", ShadowToast.getTextOfLatestToast())

        // The online payment adds one aid record with `paid` false and opens `mobile/aid/<id>` in
        // the browser.
        click(aid, "پرداخت آنلاین")
        waitFor("the aid payment") { server.state.aids.isNotEmpty() }
        val bank = nextStarted(aid)
        assertEquals(server.url + "mobile/aid/" + server.state.aids.single().id, bank.dataString)
        assertFalse(server.state.aids.single().paid)
    }

    @Test
    fun guestPaysFromTheToolbar() {
        // A guest reaches the same screen from the toolbar pay item. The guest must type a mobile
        // number, which the member flow never fills.
        val aid = guestAid()
        val online = aid.supportFragmentManager.fragments.filterIsInstance<AidOnline>().single()
        online.aidMobileView.findViewById<EditText>(R.id.inputItemEditText).setText("09121234567")
        online.aidPriceView.findViewById<EditText>(R.id.inputItemEditText).setText("20000")
        click(aid, "پرداخت آنلاین")
        waitFor("the aid payment") { server.state.aids.isNotEmpty() }
        val paid = server.state.aids.single()
        // Mobile and amount are compared as one pair, both as typed.
        assertEquals("09121234567" to 20000L, paid.mobile to paid.amount)
        assertEquals(server.url + "mobile/aid/" + paid.id, nextStarted(aid).dataString)
    }

    @Test
    fun guestWithAShortMobileSendsNothing() {
        val aid = guestAid()
        val online = aid.supportFragmentManager.fragments.filterIsInstance<AidOnline>().single()
        // Four digits against the eleven-character minimum set the mobile row's error tag, and no
        // aid record is created.
        online.aidMobileView.findViewById<EditText>(R.id.inputItemEditText).setText("0912")
        online.aidPriceView.findViewById<EditText>(R.id.inputItemEditText).setText("20000")
        click(aid, "پرداخت آنلاین")
        idle()
        assertEquals("Should be at least 11 characters long!", online.aidMobileView.getTag(R.string.error_text))
        assertTrue(server.state.aids.isEmpty())
    }

    @Test
    fun aGuestsAidPaymentFailingAfterTheScreenClosedIsDropped() {
        val app = startApp().get()
        shadowOf(app).clickMenuItem(R.id.action_pay)
        val screen = Robolectric.buildActivity(Aid::class.java, nextStarted(app)).setup()
        idle()
        val online = screen.get().supportFragmentManager.fragments.filterIsInstance<AidOnline>().single()
        online.aidMobileView.findViewById<EditText>(R.id.inputItemEditText).setText("09121234567")
        online.aidPriceView.findViewById<EditText>(R.id.inputItemEditText).setText("20000")
        // Only the submit path fails, and the tap runs inside `afterClosing` on this screen's
        // controller. The test asserts nothing after that block.
        server.failing.add("mobile/post/submit/aid")
        afterClosing(screen) { click(screen.get(), "پرداخت آنلاین") }
    }

    // ------------------------------------------------------------ 33. offline deposit

    @Test
    fun memberReportsAnOfflineDeposit() {
        val sara = member()
        val aid = openAid(myAccount(sara), "پرداخت ماهیانه")
        // Pager page 1 is the offline tab. `idle(600)` advances the clock so the page switch, and
        // the guide shown on a first visit, are in place before fragments are read.
        aid.findViewById<ViewPager>(R.id.aidViewPager).currentItem = 1
        idle(600)
        val offline = aid.supportFragmentManager.fragments.filterIsInstance<AidOffline>().single()
        val root = offline.view
        // the first visit shows the guide
        assertTrue(descendants(aid.window.decorView).any { it.javaClass.simpleName == "TapTargetView" })

        // The bank details come from stored preferences. The test reads the same `aid` settings to
        // compare the card, account, sheba and USSD texts shown.
        val settings = Preferences().getPrefs(aid).aid
        assertTrue(texts(root).containsAll(listOf(settings.cardNumber, settings.accountNumber, settings.sheba, settings.ussd)))
        root.findViewById<View>(R.id.aidOfflineAccountNumberContainer).performClick()
        val clipboard = aid.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Tapping the account row copies the account number with every non-digit removed. For
        // example, 12-34 5 becomes 12345.
        assertEquals(settings.accountNumber.filter { it.isDigit() }, clipboard.primaryClip!!.getItemAt(0).text.toString())
        root.findViewById<View>(R.id.aidOfflineUssdContainer).performClick()
        val dial = nextStarted(aid)
        // The USSD row starts ACTION_DIAL. The dial URI's scheme-specific part is compared after
        // `Uri.decode`.
        assertEquals(Intent.ACTION_DIAL to settings.ussd, dial.action to Uri.decode(dial.data!!.schemeSpecificPart))

        input(root, "مبلغ واریزی").setText("120000")
        input(root, "کد پیگیری").setText("556677")
        // The date dialog's neutral button sets a date. The value is later read back from the row
        // rather than predicted, so the check holds on any day.
        pickFirst(root, "تاریخ واریز") { (it as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick() }
        // List item 0 of the transfer dialog is stored on the server as transferType `card`.
        pickFirst(root, "نحوه انتقال") { (it as AlertDialog).listView.performItemClick(null, 0, 0) }
        val before = server.state.deposits.size
        click(aid, "ارسال مشخصات واریز")
        // The count is taken before sending, because the seed already holds deposits.
        waitFor("the deposit") { server.state.deposits.size > before }
        val d = server.state.deposits.last()
        val shown = row(root, "تاریخ واریز").findViewById<TextView>(R.id.inputItemTextView).text.toString()
        // The stored deposit is compared field by field as strings: user id, amount, tracking
        // code, the date as shown in the row, and the transfer type.
        assertEquals(listOf(sara.id.toString(), "120000", "556677", shown, "card"),
            listOf(d.userId.toString(), d.amount.toString(), d.trackingCode, d.date, d.transferType))
        // The answer arrives as a dialog whose text starts with the registered message.
        waitFor("the answer") { texts(ShadowDialog.getLatestDialog().window!!.decorView).any { it.startsWith("اطلاعات واریز شما ثبت شد") } }
    }

    @Test
    fun depositWithoutADateSendsNothing() {
        // A guest is used, so the mobile row is filled as well. Only the date is left out.
        val aid = guestAid()
        aid.findViewById<ViewPager>(R.id.aidViewPager).currentItem = 1
        idle()
        val root = aid.supportFragmentManager.fragments.filterIsInstance<AidOffline>().single().view
        input(root, "تلفن همراه").setText("09121234567")
        input(root, "مبلغ واریزی").setText("120000")
        input(root, "کد پیگیری").setText("556677")
        pickFirst(root, "نحوه انتقال") { (it as AlertDialog).listView.performItemClick(null, 0, 0) }
        val before = server.state.deposits.size
        click(aid, "ارسال مشخصات واریز")
        idle()
        // The error tag sits on the date row itself, since that row is a picker without an
        // EditText value.
        assertEquals("Can't be empty!", row(root, "تاریخ واریز").getTag(R.string.error_text))
        assertEquals(before, server.state.deposits.size)
    }

    @Test
    fun aMembersAidAnswersAfterTheScreenClosedAreDropped() {
        val app = myAccount(member())
        click(app, "پرداخت ماهیانه")
        val screen = Robolectric.buildActivity(Aid::class.java, nextStarted(app)).setup()
        val aid = screen.get()
        idle()
        aid.supportFragmentManager.fragments.filterIsInstance<AidOnline>().single()
            .aidPriceView.findViewById<EditText>(R.id.inputItemEditText).setText("70000")
        // The aid submit fails while the deposit path does not. Both run inside the closed-screen
        // block, and exactly one deposit still lands after the screen is gone.
        server.failing.add("mobile/post/submit/aid")
        val before = server.state.deposits.size
        afterClosing(screen) {
            click(aid, "پرداخت آنلاین")
            aid.findViewById<ViewPager>(R.id.aidViewPager).currentItem = 1
            idle(600)
            val root = aid.supportFragmentManager.fragments.filterIsInstance<AidOffline>().single().view
            input(root, "مبلغ واریزی").setText("120000")
            input(root, "کد پیگیری").setText("556677")
            pickFirst(root, "تاریخ واریز") { (it as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick() }
            pickFirst(root, "نحوه انتقال") { (it as AlertDialog).listView.performItemClick(null, 0, 0) }
            click(aid, "ارسال مشخصات واریز")
        }
        assertEquals(before + 1, server.state.deposits.size)
    }

    // ------------------------------------------------------------ 34. donations and deposits

    @Test
    fun donationsShowTheFiguresChartAndPagedTabs() {
        val sara = member()
        // eleven more deposits than one page holds
        repeat(11) { i ->
            server.state.deposits.add(Deposit().apply {
                // Each extra deposit is approved (status 2) and dated i+1 minutes ago. The seed's
                // card-to-card deposit therefore stays the oldest and falls onto the second page.
                id = server.state.nextId(); userId = sara.id; amount = 10000; trackingCode = "T$i"; transferType = "account"
                status = 2; at = now() - (i + 1) * 60_000L
            })
        }
        val app = myAccount(sara)
        click(app, "حمایت ها")
        val donations = Robolectric.buildActivity(Donations::class.java, nextStarted(app)).setup().get()
        // The first load is done once `loadingView` is GONE. `idle(1200)` then advances the clock
        // so the header, chart and tabs are filled before reading.
        waitFor("the payments") { donations.findViewById<View>(R.id.loadingView).visibility == View.GONE }
        idle(1200)
        // The header text list is passed as the assertion message, so a failure prints what was
        // shown.
        val header = texts(donations.findViewById<View>(R.id.donationsAppBarContent))
        // paid: two project donations and the seed deposit that was approved
        assertTrue(header.toString(), header.containsAll(listOf("3", server.state.money(100000 + 500000 + 5000000))))
        val chart = donations.findViewById<LineChart>(R.id.donationsChart)
        val months = (chart.data.dataSets[0] as LineDataSet).values
        // The chart holds six monthly points whose values add up to 3.0, matching the 3 in the
        // header.
        assertEquals(6 to 3.0, months.size to months.sumOf { it.y.toDouble() })

        val tabs = donations.findViewById<TabLayout>(R.id.donationsTabLayout)
        assertEquals(listOf("پرداخت های آنلاین", "واریزها"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val pages = donations.supportFragmentManager.fragments
        val online = pages.filterIsInstance<DonationsTab1>().single().view
        assertTrue(texts(online).contains(server.state.project(3)!!.title))
        val deposits = pages.filterIsInstance<DonationsTab2>().single().view
        val list = deposits.findViewById<RecyclerView>(R.id.donationsList)
        // Twelve deposits exist (eleven added plus the seed's), but the first page holds ten.
        assertEquals(10, list.adapter!!.itemCount)
        donations.findViewById<ViewPager>(R.id.donationsViewPager).currentItem = 1
        idle()
        val scroll = deposits.findViewById<NestedScrollView>(R.id.ordersContent)
        // Scrolling far past the end asks for the next page, which brings the remaining two rows
        // and a total of 12.
        scroll.scrollTo(0, 100000)
        // the second page brings the oldest deposit, the seed's card-to-card one
        waitFor("the second page of deposits") { texts(deposits).contains("کارت به کارت") }
        assertEquals(12, list.adapter!!.itemCount)
    }

    @Test
    fun aFailedPageOfPaymentsOrDepositsIsAskedForAgainAndAddedAtTheEnd() {
        val screen = openDonations(twelveOfEach(member()))
        // Each tab is selected in the pager before its list is used, with index 0 for online
        // payments and 1 for deposits.
        for ((i, tab) in tabs(screen.get()).withIndex()) {
            screen.get().findViewById<ViewPager>(R.id.donationsViewPager).currentItem = i
            idle()
            val list = tab.findViewById<RecyclerView>(R.id.donationsList)
            val inserted = insertions(list)
            val scroll = tab.findViewById<NestedScrollView>(R.id.ordersContent)
            // Both paging paths are failed, whichever tab the loop is on. The progress bar hiding
            // marks the end of the failed attempt while the list still has 10 rows.
            server.failing.addAll(listOf("mobile/post/user/donations", "mobile/post/user/deposits"))
            scroll.scrollTo(0, 100000)
            waitFor("the failed page") { tab.findViewById<View>(R.id.loadMorePB).visibility == View.GONE }
            server.failing.clear()
            // Scrolling back to the top before scrolling to the end again makes the end a fresh
            // scroll, which asks for page two once more.
            scroll.scrollTo(0, 0)
            scroll.scrollTo(0, 100000)
            waitFor("the second page") { list.adapter!!.itemCount == 12 }
            // The two rows of page two must be inserted at positions 10 and 11, right after the
            // first page. That means the retry neither reorders nor repeats rows.
            assertEquals(listOf(10, 11), inserted)
        }
    }

    @Test
    fun paymentPagesFailingAfterTheScreenClosedAreDropped() {
        val screen = openDonations(twelveOfEach(member()))
        // Both paging paths fail before `afterClosing`. Each tab is then scrolled to its end
        // inside the block, so the page requests are out when the screen closes.
        server.failing.addAll(listOf("mobile/post/user/donations", "mobile/post/user/deposits"))
        afterClosing(screen) {
            for ((i, tab) in tabs(screen.get()).withIndex()) {
                screen.get().findViewById<ViewPager>(R.id.donationsViewPager).currentItem = i
                idle()
                tab.findViewById<NestedScrollView>(R.id.ordersContent).scrollTo(0, 100000)
            }
        }
    }

    // ------------------------------------------------------------ helpers

    private fun idle(ms: Long = 0) {
        // Advances the main looper's clock by `ms` and runs what has come due. The second call
        // runs whatever those tasks queued, so with the default 0 it only runs tasks already
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the nearest clickable holder of the visible text [text]. */
    private fun click(activity: Activity, text: String) {
        waitFor("'$text'") { findText(activity.window.decorView, text) != null }
        var v: View = findText(activity.window.decorView, text)!!
        // Climbs from the matched text to the first ancestor with a click listener. If no ancestor
        // has one, the climb reaches the window root, which is not a View, and the cast throws.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        idle()
    }

    /** The input row (General.addInputItem and friends) titled [title]. */
    private fun row(root: View, title: String): View {
        var v: View = descendants(root).first { it.id == R.id.inputItemTitle && (it as TextView).text.toString() == title }
        // Climbs while the parent holds only this one input title. It stops below the first
        // ancestor holding two titles, such as the container of all rows, so the result is the
        // whole row with its error tag and EditText.
        while (descendants(v.parent as View).count { it.id == R.id.inputItemTitle } == 1) v = v.parent as View
        return v
    }

    private fun input(root: View, title: String): EditText = row(root, title).findViewById(R.id.inputItemEditText)

    /** Opens the picker row [title] and acts on the dialog it shows. */
    private fun pickFirst(root: View, title: String, act: (android.app.Dialog) -> Unit) {
        // The click opens the row's picker dialog. `act` gets the latest dialog, and the looper
        // runs again so the choice shows up in the row before the caller reads it.
        row(root, title).performClick()
        idle()
        act(ShadowDialog.getLatestDialog())
        idle()
    }

    private fun nextStarted(activity: Activity): Intent {
        var intent: Intent? = null
        // `nextStartedActivity` removes the intent it returns, so each call yields the next
        // launch. The wait loops until one is there.
        waitFor("an activity started from ${activity.javaClass.simpleName}") { intent = shadowOf(activity).nextStartedActivity; intent != null }
        return intent!!
    }

    /** Signs [user] in, starts the app and opens the account tab. */
    private fun myAccount(user: User): Startup {
        signIn(user)
        val app = startApp().get()
        app.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.navLogin
        // The account tab is ready once the sponsor-card entry is shown; the callers go on to tap
        // it or other entries beside it.
        waitFor("my account") { findText(app.window.decorView, "حامی طبیعت") != null }
        return app
    }

    /** Gives [user] twelve online payments and twelve deposits, two more than a page holds. */
    private fun twelveOfEach(user: User): User {
        // Online payments count both donations and aids of the user. Only the shortfall to 12 is
        // added: for example, 2 existing payments give 10 new paid donations to project 3. A count
        // of zero or below adds none.
        val payments = server.state.donations.count { it.userId == user.id } + server.state.aids.count { it.userId == user.id }
        repeat(12 - payments) { i ->
            server.state.donations.add(Donation().apply {
                id = server.state.nextId(); projectId = 3; userId = user.id; amount = 10000; paid = true; at = now() - (i + 1) * 60_000L
            })
        }
        // Deposits are topped up the same way, approved and dated one minute apart going back.
        repeat(12 - server.state.deposits.count { it.userId == user.id }) { i ->
            server.state.deposits.add(Deposit().apply {
                id = server.state.nextId(); userId = user.id; amount = 10000; trackingCode = "T$i"; transferType = "account"
                status = 2; at = now() - (i + 1) * 60_000L
            })
        }
        return user
    }

    private fun openDonations(user: User): ActivityController<Donations> {
        val app = myAccount(user)
        click(app, "حمایت ها")
        val screen = Robolectric.buildActivity(Donations::class.java, nextStarted(app)).setup()
        // This uses the same readiness waits as `donationsShowTheFiguresChartAndPagedTabs`:
        // `loadingView` GONE, then 1.2 seconds of clock.
        waitFor("the payments") { screen.get().findViewById<View>(R.id.loadingView).visibility == View.GONE }
        idle(1200)
        return screen
    }

    /**
     * Returns the online tab's view first and the deposits tab's view second, matching pager items
     * 0 and 1.
     */
    private fun tabs(donations: Donations): List<View> = donations.supportFragmentManager.fragments.let { pages ->
        listOf(pages.filterIsInstance<DonationsTab1>().single().view, pages.filterIsInstance<DonationsTab2>().single().view)
    }

    private fun openSponsorCard(user: User): SponsorCard {
        val app = myAccount(user)
        click(app, "حامی طبیعت")
        val card = Robolectric.buildActivity(SponsorCard::class.java, nextStarted(app)).setup().get()
        // The form is ready once `sponsorCardContent` is visible, so tests may read the prefilled
        // fields right after.
        waitFor("the card form") { card.findViewById<View>(R.id.sponsorCardContent).visibility == View.VISIBLE }
        idle()
        return card
    }

    private fun openAid(app: Activity, button: String): Aid {
        click(app, button)
        val aid = Robolectric.buildActivity(Aid::class.java, nextStarted(app)).setup().get()
        idle()
        return aid
    }

    private fun guestAid(): Aid {
        val app = startApp().get()
        // Guests reach the aid screen only through the toolbar pay item, not the account tab.
        shadowOf(app).clickMenuItem(R.id.action_pay)
        val aid = Robolectric.buildActivity(Aid::class.java, nextStarted(app)).setup().get()
        idle()
        return aid
    }

    /** Picks a fresh image file for the upload button [button], as the gallery would hand it back. */
    private fun pickImage(card: SponsorCard, button: String) {
        click(card, button)
        // The upload button must have started an activity for result. This fails if it asked for
        // permission instead.
        val pick = shadowOf(card).nextStartedActivityForResult
        assertNotNull(pick)
        val file = File(card.cacheDir, "pick-${System.nanoTime()}.png")
        // A fresh 300×400 black PNG under `cacheDir`, named with `nanoTime` so two picks never
        // share a file.
        ImageIO.write(BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "png", file)
        // The result goes back with the original request intent, so the activity's result handler
        // sees RESULT_OK and the file's Uri.
        shadowOf(card).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }
}
