/*
 * Shows a blocking screen with one retry button that closes it only when a network is available
 * again. A successful retry sets RESULT_OK and finishes without an exit animation, while the back
 * key sets RESULT_CANCELED. Taps while offline do nothing, so the screen stays open.
 */
package ir.calvinor.apl

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network
import kotlinx.android.synthetic.main.no_connection.*

class NoConnection: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        General().initCalligraphy()
        General().forceRTL(window)
        setContentView(R.layout.no_connection)

        // General builds the styled retry button from the label, size, colour, flag and margins
        // given here.
        val button = General().addButton(
                this,
                "تلاش مجدد",
                Enums.ButtonSize.MEDIUM,
                Enums.ButtonColor.RED,
                true,
                General.viewMargins(0, 0, 15, 0))

        noConnectionButtonContainer.addView(button)
        button.setOnClickListener {
            //Close only once the network is available again
            if (Network().isNetworkAvailable(this)) {
                setResult(RESULT_OK)
                finish()
                // Called right after finish so the closing transition is suppressed.
                overridePendingTransition(0, 0)
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // ViewPump wraps the context so views inflated by this activity pass through its
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onBackPressed() {
        // The result has to be set before super.onBackPressed, because that call finishes the
        // activity.
        setResult(RESULT_CANCELED)
        super.onBackPressed()
    }
}
