/*
 * Shows the messages of one ticket, received as the "ticket" intent extra, in a list, and lets the
 * user send a reply through a dialog. onCreate reads the ticket, sets up the toolbar, and stops
 * early on a connection error; otherwise it fills the list and adds the reply button. A successful
 * send rebuilds the message list from the server response and writes it back into the ticket,
 * which onPause then publishes to Calvinor.ticket. The dialog's attach button depends on this
 * screen's permission callback to open its file picker.
 */
package ir.calvinor.apl

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import com.github.angads25.filepicker.view.FilePickerDialog
import com.github.library.EasyItemDecoration

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import ir.calvinor.apl.Adapters.TicketsMessagesAdapter
import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Models.Tickets.Messages

import kotlinx.android.synthetic.main.tickets_messages.*

import org.json.JSONArray
import org.json.JSONObject

class TicketsMessages : AppCompatActivity() {
    lateinit var adapter: TicketsMessagesAdapter
    lateinit var fileDialog: FilePickerDialog
    lateinit var ticket: ir.calvinor.apl.Models.Tickets
    /**
     * Holds the same list object as ticket.messages, and the adapter is built over it, so
     * replacing it means rebuilding the adapter.
     */
    internal lateinit var messageItems: ArrayList<Messages>
    lateinit var messageDialog: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        General().initCalligraphy()
        General().forceRTL(window)
        setContentView(R.layout.tickets_messages)

        if (Preferences().isReportsEnabled(this)) {
            Answers.getInstance().logContentView(ContentViewEvent().putContentName("Message View"))
        }

        // The cast throws if the extra is missing or is not this ticket type.
        ticket = intent.getSerializableExtra("ticket") as ir.calvinor.apl.Models.Tickets
        General().setupToolbar(this, ticketMessagesToolbar)
        setSupportActionBar(ticketMessagesToolbar)
        ticketMessagesToolbar.setNavigationOnClickListener { finish() }
        supportActionBar!!.title = ticket.subject
        // On a connection error the screen returns here, so messageItems, adapter and
        // messageDialog stay uninitialized and no reply button is added.
        if (!General().handleConnectionErrors(this)) {
            return
        }

        messageItems = ticket.messages

        setupList()
        loadList()

        val addNewItemButton = General().addButton(this@TicketsMessages, "ارسال پاسخ جدید", Enums.ButtonSize.LARGE, Enums.ButtonColor.BLUE, true)
        ticketMessagesButtonContainer.addView(addNewItemButton)
        initDialog()
        addNewItemButton.setOnClickListener { messageDialog.show() }
    }

    private fun initDialog() {
        val tickets = Tickets()
        // Each dialog handles one send: onSent dismisses it and calls initDialog again, so
        // messageDialog and fileDialog are replaced by fresh ones before the next reply.
        messageDialog = tickets.loadDialog(this, "ارسال پاسخ جدید", ticket.id, object : Tickets.OnTicketListener {
            override fun onSent(response: JSONObject?, attachButton: android.view.View) {
                messageDialog.dismiss()
                initDialog()
                // Throws if the response is null or has no "ticket" object.
                val ticketJson = response!!.getJSONObject("ticket")
                val jsonArray = JSONArray()
                jsonArray.put(ticketJson)
                // loadMessageItems reads from an array by index, so the single ticket is wrapped
                // in a one-element array and read at index 0.
                val ticket = Tickets().loadMessageItems(jsonArray, 0)
                messageItems = ticket.messages
                // Updates the screen's own ticket, not the local copy, so onPause publishes the
                // new messages.
                this@TicketsMessages.ticket.messages = messageItems
                if (this@TicketsMessages::adapter.isInitialized) adapter.removeAll()

                if (this@TicketsMessages::adapter.isInitialized) adapter.notifyItemChanged(messageItems.size - 1)
                loadList()
            }
        })
        // The dialog's attach button asks this screen for storage access, so the picker it built is
        // kept here to open once access is granted.
        fileDialog = tickets.fileDialog
    }

    private fun setupList() {
        val decoration = EasyItemDecoration.Builder().setDrawDivider_2(false).setDividerWidth(5f).setDrawStartDivider_2(false).setDrawEndDivider_2(false).build()
        ticketMessagesList.addItemDecoration(decoration)

        ticketMessagesList.layoutManager = LinearLayoutManager(baseContext)
        // Keeps up to 12 off-screen item views, and turning off nested scrolling lets an enclosing
        // scroll view do the scrolling.
        ticketMessagesList.setItemViewCacheSize(12)
        ticketMessagesList.isNestedScrollingEnabled = false
    }

    private fun loadList() {
        // A new adapter is built on every call, so the list always shows the current messageItems,
        // not the list an earlier adapter was given.
        adapter = TicketsMessagesAdapter(this, messageItems)
        ticketMessagesList.adapter = adapter
    }

    /**
     * Code 1 restarts on success and finishes otherwise. Code 2 ends the error animation whatever
     * the result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                1 -> General().restartActivity(this)
                2 -> {
                    AnimatedButton().endErrorAnim(Calvinor.lastButtonActive)
                }
            }
        } else if (requestCode == 2) {
            AnimatedButton().endErrorAnim(Calvinor.lastButtonActive)
        } else if (requestCode == 1) this.finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Opens the picker only for request 100 when the first result is a grant; a denial or any
        // other code does nothing.
        if (requestCode == 100 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) fileDialog.show()
    }

    /**
     * Publishes the ticket, with any replies sent here, to the shared Calvinor field.
     */
    override fun onPause() {
        super.onPause()
        Calvinor.ticket = ticket
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context so that inflation goes through ViewPump, which the font setup in
        // onCreate relies on.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }
}
