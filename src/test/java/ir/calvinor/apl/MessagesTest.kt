/*
 * Drives the member's ticket screens and the guests' contact form in Robolectric against the
 * in-process test server, then checks both the views and the server's stored state. Each test
 * signs in (or stays a guest), builds the next activity from the intent the previous screen
 * started, and waits with settle until a view or server condition holds. The private helpers know
 * the dialog layout. Inputs sit in submitCommentInputsContainer, with the attach button second to
 * last and the upload indicator last. The send button is the first child of
 * commentButtonContainer.
 */
package ir.calvinor.apl

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.github.angads25.filepicker.model.FileListItem
import com.github.angads25.filepicker.view.FilePickerDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import ir.calvinor.apl.Adapters.TicketsAdapter
import ir.calvinor.apl.server.Ticket
import ir.calvinor.apl.server.TicketMessage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Messages: the member's tickets (list, paging, new ticket with an attachment, thread, reply) and the guests' contact form. */
class MessagesTest : AppTest() {

    @Test
    fun memberSendsANewTicketWithAnAttachmentFromTheToolbar() {
        // The menu item only records an intent, so the Tickets activity has to be built from
        // nextStartedActivity before it runs.
        signIn(member())
        val app = startApp().get()
        shadowOf(app).clickMenuItem(R.id.action_contact)
        val tickets = Robolectric.buildActivity(Tickets::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // The signed-in member already owns exactly one ticket, so single() both fetches it and
        // checks the starting count.
        val seeded = server.state.tickets.single()
        settle("the list") { texts(tickets).contains(seeded.subject) }

        // The toolbar opens the new-message dialog at once.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val fields = fields(dialog)
        field(fields, 0).setText("رسید واریز")
        field(fields, 1).setText("رسید واریز ماه پیش پیوست است.")

        // attach has to finish before send, because it waits for the upload indicator; sending
        // earlier could post the ticket without its file.
        val receipt = attach(tickets, fields, "receipt.pdf")
        send(dialog)
        // Both conditions are needed: the server count going from 1 to 2 shows the post arrived,
        // and the subject in the list shows the screen reloaded.
        settle("the new ticket in the list") { server.state.tickets.size == 2 && texts(tickets).contains("رسید واریز") }
        val sent = server.state.tickets.last()
        assertEquals("رسید واریز", sent.subject)
        assertEquals("رسید واریز ماه پیش پیوست است.", sent.messages.single().message)
        val attach = sent.messages.single().attachs.single()
        assertEquals("receipt.pdf", attach.name)
        // The attachment link ends in the server's storage key after "uploads/"; the stored bytes
        // must match the 3000 bytes attach wrote.
        assertArrayEquals(receipt.readBytes(), server.state.files[attach.link.substringAfterLast("uploads/")]!!.bytes)
        assertEquals("پیام شما ارسال شد.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theThreadFromMyAccountShowsTheStaffReplyAndTakesTheMembersReply() {
        val sara = member()
        signIn(sara)
        val ticket = server.state.tickets.first { it.userId == sara.id }
        // The staff reply is added before the app starts, so the thread already holds it when
        // first loaded.
        server.replyToTicket(ticket.id, "مدارک شما رسید، کارت در حال صدور است.")
        val app = startApp().get()
        app.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.navLogin
        // My Account fills its rows after loading, so the wait is on the messages row's title; the
        // safe call covers the container not yet existing.
        settle("My Account") { app.findViewById<LinearLayout>(R.id.myAccountDetails)?.let { texts(it).contains("پیام ها") } == true }
        val details = app.findViewById<LinearLayout>(R.id.myAccountDetails)
        (0 until details.childCount).map { details.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.detailTitle)?.text == "پیام ها" }
            .findViewById<CardView>(R.id.detailCardView).performClick()
        val tickets = Robolectric.buildActivity(Tickets::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // This member has only the seeded ticket, so position 0 is the ticket that was replied to.
        settle("the list") { rows(tickets) == 1 }
        (tickets.findViewById<RecyclerView>(R.id.ticketsList).findViewHolderForAdapterPosition(0) as TicketsAdapter.ViewHolder)
            .ticketsItemDetailsButton.performClick()

        val thread = Robolectric.buildActivity(TicketsMessages::class.java, shadowOf(tickets).nextStartedActivity).setup().get()
        settle("the thread") { texts(thread).contains("مدارک شما رسید، کارت در حال صدور است.") }
        // The first child of the button container opens the reply dialog, which reuses the same
        // input layout as a new ticket.
        thread.findViewById<ViewGroup>(R.id.ticketMessagesButtonContainer).getChildAt(0).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        field(fields(dialog), 0).setText("ممنون، منتظر می مانم.")
        attach(thread, fields(dialog), "card.png")
        send(dialog)
        // Both the reply text and the attachment name have to show before the server state below
        // is read.
        settle("the reply in the thread") { texts(thread).containsAll(listOf("ممنون، منتظر می مانم.", "card.png")) }
        val reply = ticket.messages.last()
        // The thread must end with the staff reply followed by the member's, so the reply was
        // appended, not inserted.
        assertEquals(listOf("REPLIER", "USER"), ticket.messages.takeLast(2).map { it.writer })
        assertEquals("ممنون، منتظر می مانم.", reply.message)
        assertEquals("card.png", reply.attachs.single().name)
    }

    @Test
    fun theListLoadsTheNextPageAtTheBottom() {
        val tickets = ticketsOfTen()
        val scroll = tickets.findViewById<NestedScrollView>(R.id.ticketsContent)
        // Scrolling to the content's full measured height reaches the bottom, which is what asks
        // for the next page.
        scroll.scrollTo(0, scroll.getChildAt(0).measuredHeight)
        // 10 seeded tickets plus the member's own make 11, so the second page adds exactly one
        // row.
        settle("the second page") { rows(tickets) == 11 }
        // The member's pre-existing ticket is checked once the eleventh row has arrived.
        assertTrue(texts(tickets).contains(server.state.tickets.first().subject))
    }

    @Test
    fun pagingOutlastsAFailedPageAndASendAndTheNextTicketCarriesNoEarlierAttachment() {
        val tickets = ticketsOfTen()
        val scroll = tickets.findViewById<NestedScrollView>(R.id.ticketsContent)
        // The first request for the next page fails; the list must still load it when the user
        // scrolls again.
        failNextPageThenScrollAgain(scroll, "mobile/post/user/messages")
        settle("the second page") { rows(tickets) == 11 }

        tickets.findViewById<View>(R.id.ticketsAddMessage).performClick()
        val first = ShadowDialog.getLatestDialog() as AlertDialog
        field(fields(first), 0).setText("رسید واریز")
        field(fields(first), 1).setText("رسید واریز پیوست است.")
        attach(tickets, fields(first), "receipt.pdf")
        send(first)
        // Sending resets the list to its first page: the server now holds 12 tickets, but only 10
        // rows show.
        settle("the list from its start") { server.state.tickets.size == 12 && rows(tickets) == 10 }
        scroll.scrollTo(0, 0)
        scrollToEnd(scroll)
        // The reset must have cleared the paging state, so the second page loads again and brings
        // the list to 12.
        settle("the second page again") { rows(tickets) == 12 }

        tickets.findViewById<View>(R.id.ticketsAddMessage).performClick()
        val second = ShadowDialog.getLatestDialog() as AlertDialog
        field(fields(second), 0).setText("پرسش")
        field(fields(second), 1).setText("پیامی بی پیوست")
        send(second)
        settle("the second ticket") { server.state.tickets.size == 13 }
        // The second ticket is sent without attaching anything, so an empty list shows the first
        // ticket's upload was not carried over.
        assertEquals(emptyList<Any>(), server.state.tickets.last().messages.single().attachs)
    }

    @Test
    fun messagesOpenedWithoutASignedInMemberShowNoList() {
        val tickets = Robolectric.buildActivity(Tickets::class.java, Intent(RuntimeEnvironment.getApplication(), Tickets::class.java)).setup().get()
        idleFor(1500)
        // -1 is what rows returns when no adapter was ever set; without a member the list is never
        // filled.
        assertEquals(-1, rows(tickets))
    }

    @Test
    fun anEmptySubjectShowsItsErrorAndSendsNothing() {
        signIn(member())
        val tickets = Robolectric.buildActivity(Tickets::class.java, Intent(RuntimeEnvironment.getApplication(), Tickets::class.java)).setup().get()
        settle("the list") { rows(tickets) == 1 }
        tickets.findViewById<View>(R.id.ticketsAddMessage).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val fields = fields(dialog)
        field(fields, 1).setText("متن بدون موضوع")
        send(dialog)
        // The error is stored as a view tag under R.string.error_text on the subject's row, not on
        // the EditText itself.
        assertEquals("Can't be empty!", fields.getChildAt(0).getTag(R.string.error_text))
        // The idle time gives any request a chance to reach the server; the count staying at 1
        // shows none was sent.
        idleFor(1500)
        assertEquals(1, server.state.tickets.size)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun guestSendsTheContactFormAndItIsCleared() {
        val app = startApp().get()
        shadowOf(app).clickMenuItem(R.id.action_contact)
        val contact = Robolectric.buildActivity(Contact::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val info = contact.findViewById<TextView>(R.id.contactText).text.toString()
        // Each contact entry in the server settings must have both its title and its value in the
        // info text; info is the failure message.
        server.state.settings.getAsJsonArray("contact").forEach {
            assertTrue(info, info.contains(it.asJsonObject["title"].asString) && info.contains(it.asJsonObject["value"].asString))
        }
        val inputs = contact.findViewById<LinearLayout>(R.id.contactInputsContainer)
        listOf("مریم کاظمی", "maryam@example.org", "09351234567", "بازدید مدرسه", "می خواهیم با دانش آموزان به بازدید بیاییم.")
            .forEachIndexed { i, v -> field(inputs, i).setText(v) }
        // Children 0 to 4 are the five inputs and child 5 is the send button.
        inputs.getChildAt(5).performClick()
        settle("the answer") { ShadowToast.getTextOfLatestToast() == "پیام شما ارسال شد." }
        val stored = server.state.contacts.single()
        // A guest's contact is stored with userId 0 and platform "ANDROID"; the message text is
        // not compared here.
        assertEquals(listOf("مریم کاظمی", "maryam@example.org", "09351234567", "بازدید مدرسه", 0, "ANDROID"),
            listOf(stored.name, stored.email, stored.mobile, stored.subject, stored.userId, stored.platform))
        // After a successful send, all five inputs are cleared.
        assertEquals(List(5) { "" }, (0 until 5).map { field(inputs, it).text.toString() })
    }

    @Test
    fun guestSendsTheContactFormWithoutTheOptionalEmail() {
        val app = startApp().get()
        shadowOf(app).clickMenuItem(R.id.action_contact)
        val contact = Robolectric.buildActivity(Contact::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val inputs = contact.findViewById<LinearLayout>(R.id.contactInputsContainer)
        // The email and mobile inputs are left empty; the email must be stored as an empty string
        // rather than rejected.
        listOf("مریم کاظمی", "", "", "بازدید مدرسه", "متن پیام").forEachIndexed { i, v -> field(inputs, i).setText(v) }
        inputs.getChildAt(5).performClick()
        settle("the answer") { ShadowToast.getTextOfLatestToast() == "پیام شما ارسال شد." }
        assertEquals("", server.state.contacts.single().email)
    }

    @Test
    fun aTooShortNameShowsItsErrorAndSendsNothing() {
        val app = startApp().get()
        shadowOf(app).clickMenuItem(R.id.action_contact)
        val contact = Robolectric.buildActivity(Contact::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val inputs = contact.findViewById<LinearLayout>(R.id.contactInputsContainer)
        listOf("مر", "maryam@example.org", "", "بازدید مدرسه", "متن پیام").forEachIndexed { i, v -> field(inputs, i).setText(v) }
        inputs.getChildAt(5).performClick()
        // A two-letter name fails the minimum of 3 characters, and the error tag appears at once,
        // with no waiting.
        assertEquals("Should be at least 3 characters long!", inputs.getChildAt(0).getTag(R.string.error_text))
        idleFor(1500)
        assertTrue(server.state.contacts.isEmpty())
    }

    /**
     * The !! makes the test fail at this point if the dialog has no inputs container.
     */
    private fun fields(dialog: AlertDialog) = dialog.findViewById<LinearLayout>(R.id.submitCommentInputsContainer)!!

    /**
     * Each child of the container is a row wrapping one EditText; i counts rows, so index 0 is the
     * first input.
     */
    private fun field(container: ViewGroup, i: Int) = container.getChildAt(i).findViewById<EditText>(R.id.inputItemEditText)

    private fun send(dialog: AlertDialog) = dialog.findViewById<ViewGroup>(R.id.commentButtonContainer)!!.getChildAt(0).performClick()

    /** A member signed in with ten more tickets, the list open at its first page. */
    private fun ticketsOfTen(): Tickets {
        val sara = member()
        signIn(sara)
        // Tickets get ids 101 to 110, each one minute older than the last, so ticket 1 is the
        // newest.
        for (i in 1..10) server.state.tickets.add(Ticket().apply {
            id = 100 + i; userId = sara.id; subject = "پیام $i"
            messages.add(TicketMessage().apply { id = 100 + i; fullName = sara.fullName; message = "متن $i"; at = System.currentTimeMillis() - i * 60_000L })
        })
        val tickets = Robolectric.buildActivity(Tickets::class.java, Intent(RuntimeEnvironment.getApplication(), Tickets::class.java)).setup().get()
        // Ten rows is a full first page, although the member now has 11 tickets.
        settle("the first page") { rows(tickets) == 10 }
        return tickets
    }

    /**
     * Uses -1 rather than 0 so that a missing adapter and an empty list can be told apart.
     */
    private fun rows(tickets: Activity) = tickets.findViewById<RecyclerView>(R.id.ticketsList).adapter?.itemCount ?: -1

    /**
     * Presses the dialog's attach button: the screen asks for storage access, and once it is granted
     * the picker opens; picks a new file [name] there and waits for its upload.
     */
    private fun attach(screen: Activity, fields: ViewGroup, name: String): File {
        // The content is 3000 bytes of i.toByte(), wrapping every 256; callers compare these same
        // bytes with what the server stored.
        val file = File(Environment.getExternalStorageDirectory(), name).apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        // The attach button is the second to last child; the last child is the indicator that
        // attach waits on below.
        fields.getChildAt(fields.childCount - 2).performClick()
        val asked = shadowOf(screen).lastRequestedPermission
        // The screen must ask with request code 100; any other code fails here before the picker
        // is reached.
        assertEquals(100, asked.requestCode)
        shadowOf(screen.application).grantPermissions(*asked.requestedPermissions)
        // Robolectric does not deliver the permission result by itself, so the callback is called
        // directly with every permission granted.
        screen.onRequestPermissionsResult(100, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        pick(ShadowDialog.getLatestDialog() as FilePickerDialog, name)
        // The upload counts as done when the last child, hidden until then, becomes visible.
        settle("the upload") { fields.getChildAt(fields.childCount - 1).visibility == View.VISIBLE }
        return file
    }

    /** Marks [name] in the picker's list and presses its select button, as a user would. */
    private fun pick(picker: FilePickerDialog, name: String) {
        assertTrue(picker.isShowing)
        val list = picker.findViewById<ListView>(com.github.angads25.filepicker.R.id.fileList)
        // first() fails the test if the picker's current directory does not list the file that was
        // just written.
        val at = (0 until list.adapter.count).first { (list.adapter.getItem(it) as FileListItem).filename == name }
        // The row view has to be built through getView, because performItemClick needs a view for
        // that position.
        list.performItemClick(list.adapter.getView(at, null, list), at, list.adapter.getItemId(at))
        picker.findViewById<Button>(com.github.angads25.filepicker.R.id.select).performClick()
    }
}
