/*
 * A countdown that does nothing on each tick and does its work only when it ends. When it
 * finishes, and only while the fragment still passes isOk, it adds a later-activation button to
 * its container and wires that button to ActivationLaterClickListener.
 */
package ir.calvinor.apl

import android.os.CountDownTimer
import android.widget.LinearLayout

import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.General

class ActivationTimer internal constructor(internal val fragment: LoginFragment, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(remain: Long) {

    }

    override fun onFinish() {
        if (!fragment.isOk()) return
        // The child-count check means a container that already holds a button gets no second one,
        // even if the timer finishes again.
        if (fragment.view.findViewById<LinearLayout>(R.id.laterActivationButtonContainer).childCount == 0) {
            val laterButton = General().addButton(fragment.activity!!, "بعدا فعال می کنم", Enums.ButtonSize.LARGE, Enums.ButtonColor.PINK)
            fragment.view.findViewById<LinearLayout>(R.id.laterActivationButtonContainer).addView(laterButton)
            laterButton.setOnClickListener(ActivationLaterClickListener(this))
        }
    }

}
