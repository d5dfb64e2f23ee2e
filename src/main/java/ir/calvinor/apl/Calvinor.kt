/*
 * Sets up the networking library and Firebase when the process starts, and keeps state shared
 * across screens in companion fields. Those fields live only in memory, so they return to their
 * defaults when the process is recreated. The two lateinit fields throw if they are read before
 * being assigned.
 */
package ir.calvinor.apl

import android.app.Application
import android.view.View

import com.androidnetworking.AndroidNetworking
import com.google.firebase.FirebaseApp

import ir.calvinor.apl.Helpers.Settings
import ir.calvinor.apl.Models.Tickets

/**
 * The application object. Its companion holds the state the screens share while the process lives.
 * Fonts (ViewPump/Calligraphy) are set up by General.initCalligraphy in each activity, and the
 * notification channel by FirebaseListenerService.
 */
class Calvinor : Application() {

    override fun onCreate() {
        super.onCreate()
        // Uses the application context, so the library holds no activity reference.
        AndroidNetworking.initialize(applicationContext)
        // FirebaseApp keeps its instances in a static map that outlives one Application object, so
        // it is initialised only when no app exists yet.
        if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(this)
    }

    companion object {
        /** Set by Splash from the startup response, and saved by Preferences.setPrefs. */
        lateinit var settings: Settings
        /** The button whose animation a returning screen (onActivityResult) ends. */
        lateinit var lastButtonActive: View
        /** Credentials handed to the login form, which submits them and clears both. */
        var username: String = ""
        var password: String = ""
        /**
         * Set after a successful avatar upload. Nothing in this class clears it.
         */
        var avatarIsChanged: Boolean = false
        var cartTotal: Int = 0
        var cartPaid: Boolean = false
        var eventPaid: Boolean = false
        var sponsorCardPaid: Boolean = false
        /** The ticket last shown in TicketsMessages, with any replies sent there. */
        var ticket: Tickets? = null
    }
}
