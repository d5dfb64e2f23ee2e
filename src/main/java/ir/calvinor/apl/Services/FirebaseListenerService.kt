/*
 * Receives Firebase Cloud Messaging data messages and turns each one into a system notification.
 * Tapping the notification either opens a download URL or launches Startup with extras chosen by
 * the message type. onMessageReceived pulls five string fields from the payload and hands them to
 * sendNotification. That method first makes sure the notification channel exists, then switches on
 * the type to build the Intent, pick a large icon and decide whether the stored account should see
 * the message. setNotif wraps the Intent in a one-shot PendingIntent and posts it under an id
 * taken from the current second.
 */
package ir.calvinor.apl.Services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.R
import ir.calvinor.apl.Startup

import java.util.Date

import org.json.JSONObject

class FirebaseListenerService : FirebaseMessagingService() {
    companion object {
        /**
         * Process-wide tally that setNotif raises once per posted notification; because it lives
         * in the companion, it is shared by every service instance in the process and starts at
         * zero when the process starts.
         */
        private var count = 0
    }

    /**
     * Expects a data payload with the keys data, title, body, image and type, and every one is
     * required: a missing key throws before anything is built. The data value is itself a JSON
     * string that each branch parses for its own fields.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        val data = remoteMessage!!.data["data"]!!
        val title = remoteMessage.data["title"]!!
        val body = remoteMessage.data["body"]!!
        val image = remoteMessage.data["image"]!!
        val type = remoteMessage.data["type"]!!
        sendNotification(title, body, image, type, data)
    }

    private fun sendNotification(
        messageTitle: String,
        messageBody: String,
        image: String,
        type: String,
        data: String
    ) {
        // Runs before every message so the channel already exists on Android 8 and later by the
        // time setNotif builds against it.
        initChannels(this)
        // A type not listed here reaches the empty else branch, and no notification is posted.
        when (type) {
            "update_android" -> {
                // Opens the android_download URL from the data JSON in whichever app handles it,
                // instead of launching Startup.
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(JSONObject(data).getString("android_download"))
                )
                // CLEAR_TOP removes any activities above an existing target activity in the task,
                // so the target receives the new Intent with its extras.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                setNotif(
                    messageTitle, messageBody,
                    General().resizeBitmap(
                        General().resToBitmap(
                            this.baseContext,
                            R.drawable.logo_original
                        ), 70, 70
                    ), intent
                )
            }
            "ticket_reply" -> {
                val intent = Intent(this, Startup::class.java)
                // Startup receives the ticket id from the data JSON as an Int extra under
                // ticketId.
                intent.putExtra("ticketId", JSONObject(data).getInt("ticketId"))
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                // The && short-circuits, so getAccountData runs only when an account is stored.
                // The notification is posted only when that account's id parses to the payload
                // user_id: a user_id of 42 shows only for account id 42, and any other user gets
                // nothing.
                if (General().getAccount(baseContext) != null && JSONObject(data).getInt("user_id") == General().getAccountData(
                        baseContext
                    ).id.toInt()
                )
                    setNotif(
                        messageTitle, messageBody,
                        General().resizeBitmap(
                            General().resToBitmap(
                                this.baseContext,
                                R.drawable.logo_original
                            ), 70, 70
                        ), intent
                    )
            }
            "project" -> {
                // The same projectId value goes into the project extra route here and into the
                // projectUpdate route further down; only the boolean flag name tells Startup which
                // one it is.
                val targetId = JSONObject(data).getInt("projectId")
                val intent = Intent(this, Startup::class.java)
                intent.putExtra("project", true)
                intent.putExtra("projectId", targetId)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                setNotif(
                    messageTitle, messageBody,
                    try {
                        // Builds the large icon from the image field scaled to 70 by 70; any
                        // exception while doing so falls back to the bundled logo at the same
                        // size.
                        General().resizeBitmap(image, 70, 70)
                    } catch (e: Exception) {
                        General().resizeBitmap(
                            General().resToBitmap(this.baseContext, R.drawable.logo_original),
                            70,
                            70
                        )
                    }, intent
                )
            }
            "aid" -> {
                val intent = Intent(this, Startup::class.java)
                intent.putExtra("aid", true)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                // Needs a stored account whose aid_obligation string passes toBoolean, which is
                // true only for "true" in any letter case, so any other value suppresses the
                // notification.
                if (General().getAccount(baseContext) != null && General().getAccountData(this.baseContext).aid_obligation.toBoolean())
                    setNotif(
                        messageTitle, messageBody,
                        General().resizeBitmap(
                            General().resToBitmap(
                                this.baseContext,
                                R.drawable.logo_original
                            ), 70, 70
                        ), intent
                    )
            }
            "blog" -> {
                val intent = Intent(this, Startup::class.java)
                intent.putExtra("blog", true)
                // Blog taps carry the post id and title so Startup can route straight to that
                // post.
                intent.putExtra("id", JSONObject(data).getInt("id"))
                intent.putExtra("title", JSONObject(data).getString("title"))
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                setNotif(
                    messageTitle, messageBody,
                    try {
                        General().resizeBitmap(image, 70, 70)
                    } catch (e: Exception) {
                        General().resizeBitmap(
                            General().resToBitmap(this.baseContext, R.drawable.logo_original),
                            70,
                            70
                        )
                    }, intent
                )
            }
            "shop" -> {
                val intent = Intent(this, Startup::class.java)
                // Shop messages carry only the flag, so every shop notification opens the same
                // destination.
                intent.putExtra("shop", true)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                setNotif(
                    messageTitle, messageBody,
                    try {
                        General().resizeBitmap(image, 70, 70)
                    } catch (e: Exception) {
                        General().resizeBitmap(
                            General().resToBitmap(this.baseContext, R.drawable.logo_original),
                            70,
                            70
                        )
                    }, intent
                )
            }
            "event_pay" -> {
                val intent = Intent(this, Startup::class.java)
                intent.putExtra("event_pay", true)
                // Like blog, event_pay forwards id and title, but it is also filtered by user
                // below.
                intent.putExtra("id", JSONObject(data).getInt("id"))
                intent.putExtra("title", JSONObject(data).getString("title"))
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                val image_notif = try {
                    General().resizeBitmap(image, 70, 70)
                } catch (e: Exception) {
                    General().resizeBitmap(
                        General().resToBitmap(this.baseContext, R.drawable.logo_original),
                        70,
                        70
                    )
                }
                // Two nested checks: with no stored account nothing is shown, and a user_id that
                // differs from the account id also shows nothing.
                if (General().getAccount(baseContext) != null)
                    if (JSONObject(data).getInt("user_id") == General().getAccountData(baseContext).id.toInt())
                        setNotif(messageTitle, messageBody, image_notif, intent)
            }
            "event" -> {
                val intent = Intent(this, Startup::class.java)
                // Event messages go to every device, forwarding only the event id.
                intent.putExtra("event", true)
                intent.putExtra("id", JSONObject(data).getInt("id"))
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                val image_notif = try {
                    General().resizeBitmap(image, 70, 70)
                } catch (e: Exception) {
                    General().resizeBitmap(
                        General().resToBitmap(this.baseContext, R.drawable.logo_original),
                        70,
                        70
                    )
                }
                setNotif(messageTitle, messageBody, image_notif, intent)
            }
            "card_status" -> {
                val intent = Intent(this, Startup::class.java)
                intent.putExtra("card", true)
                // The card route forwards the status string from the JSON and reuses the
                // notification body as the message extra.
                intent.putExtra("status", JSONObject(data).getString("status"))
                intent.putExtra("message", messageBody)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                if (General().getAccount(baseContext) != null && JSONObject(data).getInt("user_id") == General().getAccountData(
                        this.baseContext
                    ).id.toInt()
                )
                    setNotif(
                        messageTitle, messageBody,
                        General().resizeBitmap(
                            General().resToBitmap(
                                this.baseContext,
                                R.drawable.logo_original
                            ), 70, 70
                        ), intent
                    )
            }
            "project_update" -> {
                val targetId = JSONObject(data).getInt("projectId")
                val intent = Intent(this, Startup::class.java)
                // The projectUpdate flag with projectId lets Startup tell this route from the
                // plain project one, which uses the same id key.
                intent.putExtra("projectUpdate", true)
                intent.putExtra("projectId", targetId)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                val image_notif = try {
                    General().resizeBitmap(image, 70, 70)
                } catch (e: Exception) {
                    General().resizeBitmap(
                        General().resToBitmap(this.baseContext, R.drawable.logo_original, 0),
                        70,
                        70
                    )
                }
                setNotif(messageTitle, messageBody, image_notif, intent)
            }
            else -> {
            }
        }
    }

    private fun setNotif(
        messageTitle: String,
        messageBody: String,
        image: Bitmap?,
        intent: Intent
    ) {
        // Seconds since the epoch, kept within Int range; a clock of 5,000,750 ms gives 5000. The
        // value serves as both the PendingIntent request code and the notification id, so two
        // messages within the same second share the id, and the later one replaces the earlier.
        val requestId = (Date().time / 1000L % Integer.MAX_VALUE).toInt()
        // FLAG_ONE_SHOT lets the PendingIntent be sent only once. Because request codes differ
        // from second to second, messages from different seconds do not resolve to one
        // PendingIntent and reuse its extras.
        val pending_intent = PendingIntent.getActivity(
            this.baseContext, requestId, intent,
            PendingIntent.FLAG_ONE_SHOT
        )
        // The id must equal the one passed to NotificationChannel in initChannels; on Android 8
        // and later a notification on a channel that was never created is not shown.
        val channelId = "default"
        // setAutoCancel dismisses the notification when it is tapped, and the content intent then
        // launches the target.
        val notificationBuilder = NotificationCompat.Builder(this.baseContext, channelId)
            .setLargeIcon(image)
            .setSmallIcon(R.drawable.logo_white)
            .setColor(resources.getColor(R.color.colorAccent))
            .setContentTitle(messageTitle)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setContentIntent(pending_intent)
        val notificationManager =
            baseContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(requestId, notificationBuilder.build())
        count++
    }

    private fun initChannels(context: Context) {
        // Notification channels exist only from API 26, so earlier versions post without one and
        // skip the creation step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists only updates its name and description and
        // keeps the user's settings, so calling this for every message keeps a single channel with
        // default importance.
        val channel = NotificationChannel(
            "default",
            "نذرطبیعت",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        channel.description = ""
        notificationManager.createNotificationChannel(channel)
    }
}
