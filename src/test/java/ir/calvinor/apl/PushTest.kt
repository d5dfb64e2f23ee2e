/*
 * Drives push handling from a data message to the screen it opens. push builds a message with
 * title, body, image, type and a JSON data field, hands it to FirebaseListenerService, and returns
 * the single notification posted. tap fires that notification's content intent and returns the
 * intent it started, which startApp turns into a running Startup. Each later screen is built from
 * the intent the previous one started: a ticket reply goes through Tickets to TicketsMessages,
 * while blog and event open BlogView and EventView with ids in extras. A shop message only
 * switches Startup's tab.
 */
package ir.calvinor.apl

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import ir.calvinor.apl.Services.FirebaseListenerService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Push messages: the FCM service posts a notification whose tap starts Startup, which routes to the screen of the message's type. */
class PushTest : AppTest() {
    /**
     * The getter fetches the system service on every use; its shadow lists every notification
     * posted.
     */
    private val notifications get() = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Test
    fun aStaffReplyIsNotifiedToItsMemberAndTheTapOpensTheThread() {
        val sara = member()
        signIn(sara)
        val ticket = server.state.tickets.first { it.userId == sara.id }
        server.replyToTicket(ticket.id, "کارت شما صادر شد.")
        val other = server.state.users.first { it.id != sara.id }
        // The reply is addressed to another user's id, so the service must post nothing and push
        // returns null.
        assertEquals(null, push("ticket_reply", JSONObject().put("ticketId", ticket.id).put("user_id", other.id)))

        // With the member's own id a notification is posted with the given title and body on the
        // default channel.
        val shown = push("ticket_reply", JSONObject().put("ticketId", ticket.id).put("user_id", sara.id), "پاسخ به پیام شما", "کارت شما صادر شد.")!!
        assertEquals("پاسخ به پیام شما", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("کارت شما صادر شد.", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("default", shown.channelId)

        val app = startApp(tap(shown)).get()
        // Startup's next started intent opens Tickets; building the screen from that intent keeps
        // the extras Startup set.
        val tickets = Robolectric.buildActivity(Tickets::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Tickets starts the thread on its own, without any click, so the test waits for the
        // started intent.
        waitFor("the thread") { shadowOf(tickets).peekNextStartedActivity() != null }
        val thread = Robolectric.buildActivity(TicketsMessages::class.java, shadowOf(tickets).nextStartedActivity).setup().get()
        waitFor("the reply") { texts(thread).contains("کارت شما صادر شد.") }
        // The thread's title equals the ticket's subject, which shows the right ticket was opened.
        assertEquals(ticket.subject, thread.supportActionBar!!.title)
    }

    @Test
    fun startupRoutesBlogEventAndShopMessages() {
        val post = server.state.posts.first()
        // A non-empty image value makes the posted notification carry a large icon; the post's
        // image is passed through server.abs first.
        val blog = push("blog", JSONObject().put("id", post.id).put("title", post.title), image = server.abs(post.image))!!
        assertNotNull(blog.getLargeIcon())
        val toPost = shadowOf(startApp(tap(blog)).get()).nextStartedActivity
        assertEquals(BlogView::class.java.name, toPost.component!!.className)
        // The post's id and title travel as extras named id and title.
        assertEquals(post.id, toPost.getIntExtra("id", 0))
        assertEquals(post.title, toPost.getStringExtra("title"))

        val event = server.state.events.first()
        val trip = push("event", JSONObject().put("id", event.id))!!
        val toTrip = shadowOf(startApp(tap(trip)).get()).nextStartedActivity
        assertEquals(EventView::class.java.name, toTrip.component!!.className)
        // For an event the id travels under eventId, not id.
        assertEquals(event.id, toTrip.getIntExtra("eventId", 0))

        val shop = push("shop", JSONObject())!!
        val app = startApp(tap(shop)).get()
        // A shop message opens no activity, so the looper is advanced 500 ms to let the tab switch
        // run before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(R.id.navShop, app.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId)
        assertEquals(1, app.findViewById<ViewPager>(R.id.startupContent).currentItem)
        // Nothing is started for shop: the bottom tab and the pager's item 1 are the whole route.
        assertTrue(shadowOf(app).peekNextStartedActivity() == null)
    }

    /** Taps the notification: its one-shot PendingIntent starts Startup and is used up. */
    private fun tap(notification: Notification): Intent {
        // Sending the content intent is what a tap does; the activity starts outside any activity,
        // so its intent is taken from the application shadow.
        notification.contentIntent.send()
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }

    /** Hands the service a data message as the push server would; returns the notification it posted, if any. */
    private fun push(type: String, data: JSONObject, title: String = "خبر تازه", body: String = "متن خبر", image: String = ""): Notification? {
        // Clearing first means singleOrNull sees only this message's notification.
        notifications.cancelAll()
        // setupService creates the service and runs its onCreate before the message is handed
        // over.
        val service = Robolectric.setupService(FirebaseListenerService::class.java)
        service.onMessageReceived(RemoteMessage.Builder("apl@gcm.googleapis.com")
            .addData("title", title).addData("body", body).addData("image", image).addData("type", type).addData("data", data.toString())
            .build())
        // singleOrNull yields null both when nothing was posted and when more than one
        // notification was.
        return shadowOf(notifications).allNotifications.singleOrNull()
    }
}
