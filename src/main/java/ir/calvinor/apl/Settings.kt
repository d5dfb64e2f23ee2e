/*
 * Shows the settings screen, whose one option is a switch that turns usage reporting on or off and
 * saves the choice through Preferences. Tapping the surrounding card toggles the switch, which
 * fires the same change listener as touching the switch itself. The toolbar's navigation button
 * closes the screen.
 */
package ir.calvinor.apl

import android.content.Context
import android.os.Bundle
import android.widget.Switch

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Preferences

class Settings : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        General().initCalligraphy()
        General().forceRTL(window)
        setContentView(R.layout.settings)

        // The screen view is logged only when the user has reporting enabled.
        if (Preferences().isReportsEnabled(this))
            Answers.getInstance().logContentView(ContentViewEvent().putContentName("Settings"))

        General().setupToolbar(this, findViewById(R.id.settingsToolbar))
        setSupportActionBar(findViewById(R.id.settingsToolbar))
        findViewById<Toolbar>(R.id.settingsToolbar).setNavigationOnClickListener {
            finish()
        }
        findViewById<CardView>(R.id.settingsSendReportsContainer).setOnClickListener {
            findViewById<Switch>(R.id.settingsSendReports).toggle()
        }
        // The saved value is applied before the change listener is attached, so setting it here
        // does not write the preference back.
        findViewById<Switch>(R.id.settingsSendReports).isChecked = Preferences().isReportsEnabled(this)
        findViewById<Switch>(R.id.settingsSendReports).setOnCheckedChangeListener { _, isChecked ->
            Preferences().setReportsEnabled(this@Settings, isChecked)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context lets ViewPump take part in view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }
}
