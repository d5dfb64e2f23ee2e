/*
 * Hides the target once its ViewAnimator animation stops by setting it to GONE; target must be a
 * View.
 */
package ir.calvinor.apl.Helpers

import android.view.View
import com.github.florent37.viewanimator.AnimationListener

internal class HideOnStopListener(private val target: Any) : AnimationListener.Stop {

    override fun onStop() {
        (target as View).visibility = View.GONE
    }

}
