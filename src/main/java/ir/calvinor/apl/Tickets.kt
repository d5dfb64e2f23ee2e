/*
 * Shows the signed-in user's support tickets and lets them send a new one. Each server call first
 * gets a token, cookie, username and key from a ServerTokenTime callback, then posts to the
 * messages, submit or upload endpoint. The first page fills ticketItems, and loadList builds a
 * TicketsAdapter over that same list, adding a load-more listener that fetches later pages by
 * ticketsCurrentPage. The compose dialog from initNewTicket can upload one file first, which sets
 * attach; a successful send then rebuilds the dialog, clears the list, resets paging and reloads
 * page one. The view fields hold whichever dialog was built last, so setupList and initDialog must
 * run before the list loads or the add button is pressed.
 */
package ir.calvinor.apl

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import com.github.angads25.filepicker.model.DialogConfigs
import com.github.angads25.filepicker.model.DialogProperties
import com.github.angads25.filepicker.view.FilePickerDialog
import com.github.library.EasyItemDecoration
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.wajahatkarim3.easyvalidation.core.view_ktx.validator

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import ir.calvinor.apl.Adapters.TicketsAdapter
import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.Errors
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Interfaces.OnLoadMoreListener
import ir.calvinor.apl.Interfaces.TokenTime
import ir.calvinor.apl.Models.Tickets as TicketModel

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

class Tickets : AppCompatActivity() {
    /**
     * Holds ticketsTotal from the first-page response; loadList compares it with ticketItems.size
     * to decide whether paging is needed.
     */
    var totalTickets: Int = 0
    /**
     * Sent as currentPage only by load-more requests, and set back to 0 when a new ticket is sent
     * so the reload starts again.
     */
    var ticketsCurrentPage: Int = 0

    /**
     * The same list instance is handed to TicketsAdapter, so items appended here show up once the
     * adapter is notified. It is only assigned in onCreate after the connection check passes.
     */
    internal lateinit var ticketItems: ArrayList<TicketModel>
    /**
     * Replaced by a fresh dialog after every successful send, so a new message never starts with
     * the old inputs or attachment.
     */
    lateinit var messageDialog: AlertDialog
    /**
     * These view fields are overwritten by each initNewTicket call. The submit, upload and
     * permission paths read them, so they always refer to the dialog built last.
     */
    lateinit var subjectView: View
    lateinit var messageView: View
    lateinit var attachView: View
    lateinit var attachLabelView: TextView

    lateinit var subjectEditText: EditText
    lateinit var messageEditText: EditText
    lateinit var fileDialog: FilePickerDialog
    lateinit var adapter: TicketsAdapter
    /**
     * Holds the server's name for the file uploaded last, from the upload response's file key. It
     * is null until an upload succeeds, and the submit body only includes attachs when it is set.
     */
    var attach : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        General().initCalligraphy()
        General().forceRTL(window)
        setContentView(R.layout.tickets)
        // The content-view event is logged only when reports are enabled in Preferences.
        if (Preferences().isReportsEnabled(this)) {
            Answers.getInstance().logContentView(ContentViewEvent().putContentName("Messages"))
        }
        val activity = this
        General().setupToolbar(activity, findViewById(R.id.ticketsToolbar))
        setSupportActionBar(findViewById(R.id.ticketsToolbar))
        // The toolbar's navigation icon closes the activity.
        findViewById<Toolbar>(R.id.ticketsToolbar).setNavigationOnClickListener { finish() }
        supportActionBar!!.title = "پیام ها"

        // When the connection check fails, onCreate stops here, so ticketItems, the adapter and
        // messageDialog are never set; onResume checks ticketItems for this reason.
        if (!General().handleConnectionErrors(activity))
            return

        ticketItems = ArrayList()
        // The RecyclerView is configured before loadMessages starts, because its response may call
        // loadList and attach the adapter right away.
        setupList()
        loadMessages()
        // initDialog has to run before the add button can be clicked, since the click handler
        // shows messageDialog.
        initDialog()
        findViewById<FloatingActionButton>(R.id.ticketsAddMessage).setOnClickListener {
            messageDialog.show()
        }

        // With the showAddMessage extra, the compose dialog opens at once by simulating a click on
        // the add button. This only works because initDialog has already run.
        if (intent.hasExtra("showAddMessage"))
            findViewById<FloatingActionButton>(R.id.ticketsAddMessage).performClick()
    }

    /**
     * Builds the new-ticket dialog with ticketId left at 0, so the subject input is shown. Its
     * listener dismisses it, builds a fresh dialog, empties the adapter, resets paging, shows the
     * loader and fetches page one again.
     */
    private fun initDialog() {
        messageDialog = loadDialog(this, "ارسال پیام جدید", ticketSentListener = object : OnTicketListener {
            override fun onSent(response: JSONObject?, attachButton: View) {
                messageDialog.dismiss()
                initDialog()
                // The adapter exists only if an earlier load returned ticketsTotal above 0;
                // otherwise there is nothing to clear.
                if (::adapter.isInitialized)
                    adapter.removeAll()
                ticketsCurrentPage = 0
                showLoading()
                loadMessages()
            }
        })
    }

    /**
     * Wraps the view from initNewTicket in an AlertDialog with a custom title view. A ticketId of
     * 0 means a new ticket with a subject. Any other value means a reply to that ticket: the
     * subject input is left out and no subject is sent.
     */
    fun loadDialog(activity: AppCompatActivity, dialogTitle: String, ticketId: Long = 0, ticketSentListener: OnTicketListener? = null): AlertDialog {
        val dialogView = initNewTicket(activity, ticketId, ticketSentListener)
        val builder = AlertDialog.Builder(activity)
        builder.setCustomTitle(LayoutInflater.from(activity).inflate(R.layout.dialog_title, null).apply {
            findViewById<TextView>(R.id.dialogTitleText).text = dialogTitle
        })
        builder.setView(dialogView)
        return builder.create()
    }

    /**
     * Fetches the first page of tickets. There is no currentPage parameter, and ticket_id asks the
     * server for one ticket to be returned in ticketSingle.
     */
    private fun loadMessages() {
        ServerTokenTime(this).setOnTokenTimeReceivedListener(object : TokenTime {
            override fun tokenTimeReceived(token: String, cookie: String, username: String, security: String, toolsKey: String) {
                // The ticketId extra is read as an Int and sent as text; for example, an extra of
                // 42 is sent as "42", and "0" is sent when the extra is absent.
                val ticketIdString = if (intent.hasExtra("ticketId")) intent.getIntExtra("ticketId", 0).toString() else "0"
                AndroidNetworking.post(Network().mainUrl + "mobile/post/user/messages")
                        .addBodyParameter("username", username)
                        .addBodyParameter("key", security)
                        .addBodyParameter("ticket_id", ticketIdString)
                        .setPriority(Priority.HIGH)
                        .addHeaders("X-XSRF-TOKEN", token)
                        .addHeaders("cookie", cookie)
                        .build()
                        .getAsJSONObject(object : JSONObjectRequestListener {
                            override fun onResponse(response: JSONObject?) {
                                hideLoading()
                                // The tickets, ticketSingle and ticketsTotal keys are all read
                                // with get calls, so a response missing any of them throws
                                // JSONException inside this callback.
                                val tickets = response!!.getJSONArray("tickets")
                                val ticketSingle = response.getJSONArray("ticketSingle")
                                totalTickets = response.getInt("ticketsTotal")

                                for (i in 0 until tickets.length()) {
                                    ticketItems.add(loadMessageItems(tickets, i))
                                    if (::adapter.isInitialized)
                                        adapter.notifyItemChanged(ticketItems.size - 1)
                                }
                                // With tickets on the server, a new adapter is built over
                                // ticketItems, the add button is anchored to the footer and the
                                // content fades in. With none, only the noItems label is shown.
                                if (response.getInt("ticketsTotal") > 0) {
                                    loadList()
                                    (findViewById<FloatingActionButton>(R.id.ticketsAddMessage).layoutParams as CoordinatorLayout.LayoutParams).anchorId = R.id.ticketsFooter
                                    General().showWithFade(findViewById<NestedScrollView>(R.id.ticketsContent))
                                } else {
                                    findViewById<TextView>(R.id.noItems).visibility = View.VISIBLE
                                }
                                // When opened with a ticketId, the first entry of ticketSingle is
                                // parsed and opened in TicketsMessages with no transition
                                // animation. The extra stays on the intent, so any later call to
                                // loadMessages opens it again.
                                if (intent.hasExtra("ticketId")) {
                                    val ticket = loadMessageItems(ticketSingle, 0)
                                    val intent = Intent(this@Tickets, TicketsMessages::class.java)
                                    intent.putExtra("ticket", ticket)
                                    startActivity(intent)
                                    overridePendingTransition(0, 0)
                                }
                            }

                            override fun onError(anError: ANError?) {
                                General().handleConnectionErrors(this@Tickets, anError)
                            }
                        })
            }
        })
    }

    /**
     * Sets up the list with spacing but no drawn dividers, a vertical LinearLayoutManager and a
     * cache of 12 item views. Nested scrolling is turned off, and the load-more handler scrolls
     * ticketsContent instead.
     */
    private fun setupList() {
        val decor = EasyItemDecoration.Builder()
                .setDrawDivider_2(false)
                .setDividerWidth(5F)
                .setDrawStartDivider_2(false)
                .setDrawEndDivider_2(false)
                .build()
        findViewById<RecyclerView>(R.id.ticketsList).addItemDecoration(decor)
        findViewById<RecyclerView>(R.id.ticketsList).layoutManager = LinearLayoutManager(baseContext)
        findViewById<RecyclerView>(R.id.ticketsList).setItemViewCacheSize(12)
        findViewById<RecyclerView>(R.id.ticketsList).isNestedScrollingEnabled = false
    }

    /**
     * Builds a new TicketsAdapter over the shared ticketItems list. A details click opens
     * TicketsMessages with that ticket as an extra.
     */
    fun loadList() {
        val activity = this@Tickets
        adapter = TicketsAdapter(activity, findViewById(R.id.ticketsContent), ticketItems, 0, object : TicketsAdapter.OnDetailsButtonListener {
            override fun onButtonClick(ticket: TicketModel) {
                val intent = Intent(activity, TicketsMessages::class.java)
                intent.putExtra("ticket", ticket)
                startActivity(intent)
            }
        })

        // Load-more is set up only when the server holds more tickets than are loaded. For
        // example, a total of 25 with 10 loaded sets the listener, while a total of 8 with 8
        // loaded does not.
        if (totalTickets > ticketItems.size) {
            adapter.setOnLoadMoreListener(object : OnLoadMoreListener {
                override fun onLoadMore() {
                    // The page counter is incremented before the request. The first request sends
                    // no currentPage, so the first load-more sends 1. The counter is rolled back
                    // if the request fails, so the next scroll asks for the same page.
                    ticketsCurrentPage++
                    findViewById<View>(R.id.loadMorePB).visibility = View.VISIBLE
                    ServerTokenTime(activity).setOnTokenTimeReceivedListener(object : TokenTime {
                        override fun tokenTimeReceived(token: String, cookie: String, username: String, security: String, toolsKey: String) {
                            // The same endpoint as the first load, but with currentPage and
                            // without ticket_id.
                            AndroidNetworking.post(Network().mainUrl + "mobile/post/user/messages")
                                    .addBodyParameter("username", username)
                                    .addBodyParameter("key", security)
                                    .addBodyParameter("currentPage", ticketsCurrentPage.toString())
                                    .setPriority(Priority.HIGH)
                                    .addHeaders("X-XSRF-TOKEN", token)
                                    .addHeaders("cookie", cookie)
                                    .build()
                                    .getAsJSONObject(object : JSONObjectRequestListener {
                                        override fun onResponse(response: JSONObject?) {
                                            findViewById<View>(R.id.loadMorePB).visibility = View.GONE
                                            val tickets = response!!.getJSONArray("tickets")
                                            // An empty page calls setLoadCompleted, which tells
                                            // the adapter this is the end. setLoaded still runs
                                            // below in both cases.
                                            if (tickets.length() == 0) {
                                                adapter.setLoadCompleted()
                                            }
                                            for (i in 0 until tickets.length()) {
                                                ticketItems.add(loadMessageItems(tickets, i))
                                                // Each parsed ticket is appended to the shared list,
                                                // and the adapter is told the index of the new item.
                                                adapter.notifyItemInserted(ticketItems.size - 1)
                                            }
                                            adapter.setLoaded()
                                            // 200 ms after the page is added, ticketsContent
                                            // scrolls down by getSdp's value for 75, bringing the
                                            // new items into view.
                                            Handler().postDelayed(Runnable {
                                                findViewById<NestedScrollView>(R.id.ticketsContent).smoothScrollBy(0, General().getSdp(baseContext, 75))
                                            }, 200)
                                        }

                                        // On failure the spinner is hidden, and setLoaded lets the
                                        // next scroll try again; the comment above explains the
                                        // page rollback.
                                        override fun onError(anError: ANError?) {
                                            findViewById<View>(R.id.loadMorePB).visibility = View.GONE
                                            ticketsCurrentPage--
                                            adapter.setLoaded()
                                            General().handleConnectionErrors(activity, anError)
                                        }
                                    })
                        }
                    })
                }
            })
        }
        findViewById<RecyclerView>(R.id.ticketsList).adapter = adapter
    }

    /**
     * Every key read here is required. A missing key or a wrong type throws JSONException from the
     * get calls.
     */
    fun loadMessageItems(item: JSONArray, i: Int): TicketModel {
        // Each array element must be a JSON object. Its messages array is turned into Messages
        // entries, each holding its own Attachs list built from name and link pairs.
        val singleItem = item.getJSONObject(i)
        val id = singleItem.getLong("id")
        val subject = singleItem.getString("subject")
        val status = singleItem.getInt("status")
        val statusString = singleItem.getString("statusString")
        val dateString = singleItem.getString("dateString")
        val date = singleItem.getString("date")

        val messages = singleItem.getJSONArray("messages")
        val messagesResult = ArrayList<TicketModel.Messages>()
        for (j in 0 until messages.length()) {
            // Elements are cast with as, so a message or attachment that is not a JSON object
            // throws ClassCastException rather than JSONException.
            val singleMessage = messages[j] as JSONObject
            val attachs = singleMessage.getJSONArray("attachs")
            val attachsResult = ArrayList<TicketModel.Attachs>()
            for (k in 0 until attachs.length()) {
                val singleAttach = attachs[k] as JSONObject
                val name = singleAttach.getString("name")
                val link = singleAttach.getString("link")
                attachsResult.add(TicketModel.Attachs(name, link))
            }
            val messageId = singleMessage.getInt("id")
            val writer = singleMessage.getString("writer")
            val fullName = singleMessage.getString("full_name")
            val pureMessage = singleMessage.getString("message")
            val messageDate = singleMessage.getString("date")
            messagesResult.add(TicketModel.Messages(messageId, writer, fullName, pureMessage, attachsResult, messageDate))
        }

        // The TicketModel constructor takes the messages list third, between subject and status.
        return TicketModel(id, subject, messagesResult, status, statusString, dateString, date)
    }

    /**
     * Inflates the compose layout, creates the subject and message inputs plus the attach and send
     * buttons, and stores them in the fields. It also builds a new file picker and clears attach,
     * then wires the attach and submit handlers.
     */
    private fun initNewTicket(activity: AppCompatActivity, ticketId: Long, ticketSentListener: OnTicketListener? = null): View {
        val newTicketView = activity.layoutInflater.inflate(R.layout.submit_comment, null, false)
        val inputContainer = newTicketView.findViewById<LinearLayout>(R.id.submitCommentInputsContainer)
        subjectView = General().addInputItem(activity, "موضوع", R.drawable.ic_subject, isRtl = true)
        // The message input is multiline and right-aligned; the remaining arguments go to
        // General's addInputItem as given.
        messageView = General().addInputItem(activity, "متن پیام", R.drawable.ic_message, true, Enums.InputGravity.RIGHT, Enums.InputMethod.MULTILINE, 0, false, false, 130)
        attachView = AnimatedButton().addButton(activity, "ضمیمه کردن فایل", Enums.ButtonColor.RED, Enums.ButtonSize.MEDIUM, true, false, General.viewMargins(3, 3, 10, 0), General().resToBitmap(activity, R.drawable.ic_attachment, -1, 16, 0))
        val submitButton = AnimatedButton().addButton(activity, "ارسال", Enums.ButtonColor.BLUE, Enums.ButtonSize.LARGE)
        // This label stays hidden until an upload succeeds, when uploadFile makes it visible.
        attachLabelView = TextView(activity).apply {
            typeface = General().getLightTypeface(activity)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, General().getSdp(activity, 11).toFloat())
            setTextColor(Color.DKGRAY)
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, General().getSdp(activity, 10), 0, 0)
            visibility = View.GONE
            text = "فایل مورد نظر با موفقیت ضمیمه شد!"
        }
        fileDialog = setupFileDialog(activity, attachView)
        // A new dialog starts without an attachment.
        attach = null

        // The subject input is added only for a new ticket, which matches the subject check and
        // body field in the submit handler.
        if (ticketId == 0L)
            inputContainer.addView(subjectView)
        inputContainer.addView(messageView)
        inputContainer.addView(attachView)
        inputContainer.addView(attachLabelView)
        newTicketView.findViewById<CardView>(R.id.commentButtonContainer).addView(submitButton)

        subjectEditText = subjectView.findViewById(R.id.inputItemEditText)
        messageEditText = messageView.findViewById(R.id.inputItemEditText)
        // From Android M on, both storage permissions are checked at runtime, and any that are
        // missing are requested with code 100. onRequestPermissionsResult then opens the picker.
        // On older versions the picker opens directly.
        attachView.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                if (ContextCompat.checkSelfPermission(activity, permissions[0]) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(activity, permissions[1]) == PackageManager.PERMISSION_GRANTED) {
                    fileDialog.show()
                } else ActivityCompat.requestPermissions(activity, permissions, 100)
            } else fileDialog.show()
        }

        subjectView.requestFocus()

        submitButton.setOnClickListener {
            val errors = Errors(activity, newTicketView.findViewById<RelativeLayout>(
                    R.id.submitCommentInputsRootContainer))
            var viewToFocus: View? = null
            // Each validator that runs adds one Boolean here, and any false stops the send.
            // viewToFocus keeps the first field that failed, with subject checked before message.
            val validateResult = ArrayList<Boolean>()

            /** Check for subject **/
            if (ticketId == 0L) {
                // For a new ticket, the subject must be non-empty and at most 30 characters. Its
                // error is shown on subjectView by the Errors helper built over the dialog's root
                // container.
                subjectEditText.validator()
                        .nonEmpty()
                        .maxLength(30)
                        .addErrorCallback {
                            errors.showError(subjectView, it)
                            validateResult.add(false)
                            if (viewToFocus == null) viewToFocus = subjectEditText
                        }.addSuccessCallback {
                            errors.hideError(subjectView)
                            validateResult.add(true)
                        }
                        .check()
            }

            /** Check for Message text **/
            messageEditText.validator()
                    .nonEmpty()
                    .maxLength(1000)
                    .addErrorCallback {
                        // The message must be non-empty and at most 1000 characters. It only takes
                        // focus when the subject passed or was not checked.
                        errors.showError(messageView, it)
                        validateResult.add(false)
                        if (viewToFocus == null) viewToFocus = messageEditText
                    }.addSuccessCallback {
                        errors.hideError(messageView)
                        validateResult.add(true)
                    }
                    .check()

            /** Showing errors **/
            if (validateResult.contains(false)) {
                // Focus moves to the first field that failed, and the dialog stays open with what
                // was typed.
                viewToFocus?.requestFocus()
                viewToFocus = null
                return@setOnClickListener
            }

            // A false result from the connection check stops the send before the button animation
            // starts.
            if (!General().handleConnectionErrors(activity, null, 2))
                return@setOnClickListener
            AnimatedButton().startAnim(submitButton)
            ServerTokenTime(activity, 2).setOnTokenTimeReceivedListener(object : TokenTime {
                override fun tokenTimeReceived(token: String, cookie: String, username: String, security: String, toolsKey: String) {
                    // The body is JSON rather than form fields. ticket_id is always included as
                    // text, so a new ticket sends "0".
                    val jsonBody = JSONObject()
                    jsonBody.put("username", username)
                    jsonBody.put("key", security)
                    jsonBody.put("ticket_id", ticketId.toString())
                    if (ticketId == 0L) jsonBody.put("subject", subjectEditText.text.toString())
                    jsonBody.put("message", messageEditText.text.toString())
                    // attachs is sent as a string that holds a one-element JSON array, for example
                    // ["x.png"], not as a nested JSON array. It is only added once an upload for
                    // this dialog has succeeded and set attach.
                    if (attach != null) jsonBody.put("attachs", "[\"" + attach + "\"]")
                    AndroidNetworking.post(Network().mainUrl + "mobile/post/submit/message")
                            .addJSONObjectBody(jsonBody)
                            .addHeaders("X-XSRF-TOKEN", token)
                            .addHeaders("cookie", cookie)
                            .build()
                            .getAsJSONObject(object : JSONObjectRequestListener {
                                override fun onResponse(response: JSONObject?) {
                                    // The result flag picks a success or error toast, and both
                                    // show the server's message.
                                    if (response!!.getBoolean("result")) {
                                        General().makeToast(activity, response.getString("message"), Enums.ToastType.SUCCESS, true)
                                        AnimatedButton().endSuccessAnim(submitButton)
                                        // The sent listener runs 750 ms after the success
                                        // animation starts, and only when one was given. For
                                        // initDialog's listener this dismisses the dialog and
                                        // reloads the list.
                                        Handler().postDelayed({
                                            if (ticketSentListener != null) bindTicketSent(response, attachView, ticketSentListener)
                                        }, 750)
                                    } else {
                                        General().makeToast(activity, response.getString("message"), Enums.ToastType.ERROR, true)
                                        AnimatedButton().endErrorAnim(submitButton)
                                    }
                                }

                                // On a network failure the button returns to its error state and
                                // the dialog stays open, so the same input can be sent again.
                                override fun onError(anError: ANError?) {
                                    General().handleConnectionErrors(activity, anError, 2)
                                    General().makeToast(activity, "پیام شما ثبت نشد!", Enums.ToastType.ERROR, true)
                                    AnimatedButton().endErrorAnim(submitButton)
                                }
                            })
                }
            })
        }
        return newTicketView
    }

    /**
     * Sets up a single-file picker rooted at external storage that lists only the given
     * extensions. It assigns the fileDialog field and also returns the picker, and initNewTicket
     * assigns the return value again.
     */
    fun setupFileDialog(activity: AppCompatActivity, attachButton: View): FilePickerDialog {
        val properties = DialogProperties().apply {
            selection_mode = DialogConfigs.SINGLE_MODE
            selection_type = DialogConfigs.FILE_SELECT
            root = File(Environment.getExternalStorageDirectory().path)
            error_dir = File("mnt")
            offset = File("mnt")
            extensions = arrayOf("jpg", "jpeg", "png", "gif", "zip", "pdf")
        }
        fileDialog = FilePickerDialog(activity, properties)
        fileDialog.setTitle("انتخاب فایل")
        fileDialog.setPositiveBtnName("انتخاب")
        fileDialog.setNegativeBtnName("لغو")
        fileDialog.setDialogSelectionListener {
            for (file in it) {
                // The length is divided by 1024.0 to get KB, and anything above 10240 KB is
                // rejected. For example, 11,000,000 bytes is about 10742 KB, which shows the size
                // toast and uploads nothing.
                if (File(file).length() / 1024.0 > 10240) {
                    General().makeToast(activity, "حجم فایل انتخاب شده نباید بیشتر از 10 مگابایت باشد!", Enums.ToastType.ERROR, false)
                    return@setDialogSelectionListener
                }
            }
            AnimatedButton().startAnim(attachButton)
            // In single mode only the first selected path is uploaded, and the attach button
            // starts its progress animation first.
            uploadFile(activity, File(it[0]))
        }
        return fileDialog
    }

    /**
     * Only RESULT_OK results are handled. Code 1 restarts this activity, and code 2 puts the
     * button in Calvinor.lastButtonActive into its error state.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1 -> General().restartActivity(this)
                2 -> AnimatedButton().endErrorAnim(Calvinor.lastButtonActive)
            }
        }
    }

    /**
     * The attach button asks for storage access with code 100; the picker opens once it is granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The picker opens only for code 100 when the first result, the write permission by
        // request order, was granted.
        if (requestCode == 100 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) fileDialog.show()
    }

    /**
     * Uploads the chosen file as multipart data. Progress and end animations use the attachView
     * field, which is the attach button of the dialog built last. On success attach holds the
     * server's file name, ready for the next submit.
     */
    private fun uploadFile(activity: AppCompatActivity, path: File) {
        ServerTokenTime(activity, 2).setOnTokenTimeReceivedListener(object : TokenTime {
            override fun tokenTimeReceived(token: String, cookie: String, username: String, key: String, privateKey: String) {
                AndroidNetworking.upload(Network().mainUrl + "mobile/post/upload/file")
                        .addMultipartParameter("username", username)
                        .addMultipartParameter("key", key)
                        .addMultipartFile("file", path)
                        .setPriority(Priority.HIGH)
                        .addHeaders("X-XSRF-TOKEN", token)
                        .addHeaders("cookie", cookie)
                        .build()
                        .setUploadProgressListener { bytesUploaded, totalBytes ->
                                    AnimatedButton().progressAnim(attachView, (100 / (totalBytes / bytesUploaded.toDouble())).toFloat())
                                }
                        .getAsJSONObject(object : JSONObjectRequestListener {
                            override fun onResponse(response: JSONObject) {
                                // With a result of false, the first entry of the errors array is
                                // shown when there is one, and otherwise a generic toast.
                                if (response.getBoolean("result")) {
                                    attach = response.getString("file")
                                    AnimatedButton().endSuccessAnim(attachView)
                                    attachLabelView.visibility = View.VISIBLE
                                } else if (response.has("errors"))
                                    General().makeToast(activity, response.getJSONArray("errors")[0].toString(), Enums.ToastType.ERROR, true)
                                else General().makeToast(activity, "خطایی رخ داد!", Enums.ToastType.ERROR, true)
                            }

                            // A transport failure puts the attach button into its error state, and
                            // attach keeps its previous value.
                            override fun onError(anError: ANError) {
                                AnimatedButton().endErrorAnim(attachView)
                                General().handleConnectionErrors(activity, anError)
                            }
                        })
            }
        })
    }

    /**
     * Shows the loader and hides the list content. hideLoading hides only the loader, and
     * loadMessages fades the content back in only when tickets exist.
     */
    fun showLoading() {
        findViewById<View>(R.id.loadingView).visibility = View.VISIBLE
        findViewById<NestedScrollView>(R.id.ticketsContent).visibility = View.GONE
    }

    fun hideLoading() {
        findViewById<View>(R.id.loadingView).visibility = View.GONE
    }

    /**
     * Called after the server accepts a new message. It gets the response and the attach button of
     * that dialog.
     */
    interface OnTicketListener {
        fun onSent(response: JSONObject?, attachButton: View)
    }

    /**
     * Forwards straight to the listener. The submit handler calls it from a delayed runnable.
     */
    fun bindTicketSent(response: JSONObject?, attachButton: View, listener: OnTicketListener) {
        listener.onSent(response, attachButton)
    }

    override fun onResume() {
        super.onResume()
        // ticketItems is lateinit and is never assigned when onCreate returns early on a
        // connection error, so the isInitialized check keeps this from throwing. The loop copies
        // the messages of the ticket held in Calvinor.ticket into the list item with the same
        // id, and stops at the first match.
        if (Calvinor.ticket != null && ::ticketItems.isInitialized) {
            for (i in ticketItems.indices) {
                if (ticketItems[i].id == Calvinor.ticket!!.id) {
                    ticketItems[i].messages = Calvinor.ticket!!.messages
                    return
                }
            }
        }
    }

    /**
     * Wraps the base context with ViewPump, so ViewPump's interceptors apply to views inflated in
     * this activity.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }
}
