/*
 * Drives the alpha of the item's buttonAnimCircle from the integer progress of a ValueAnimator.
 */
package ir.calvinor.apl.Helpers

import android.animation.ValueAnimator
import android.view.View
import ir.calvinor.apl.R
import kotlin.jvm.internal.Ref

internal class ButtonAnimatorListener(private val item: Ref.ObjectRef<*>) : ValueAnimator.AnimatorUpdateListener {

    // Fades the circle in over 0..400 and out again over 401..800
    override fun onAnimationUpdate(animation: ValueAnimator?) {
        // The value is parsed from its string form, so the animator must produce whole numbers.
        val newVal = animation!!.animatedValue.toString().toInt()
        if (400 + 1 <= newVal && 800 >= newVal)
            if (newVal > 400) (item.element as View).findViewById<View>(R.id.buttonAnimCircle).alpha =
                        1F - ((newVal - 400) / 400F)
        // Example: 200 gives alpha 0.5, and 600 gives 1 - 200/400 = 0.5; values above 800 leave
        // alpha unchanged.
        if (newVal <= 400)
            (item.element as View).findViewById<View>(R.id.buttonAnimCircle).alpha =
                newVal * 0.0025F
    }

}
