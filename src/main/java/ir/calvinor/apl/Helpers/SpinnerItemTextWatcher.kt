/*
 * Fades an input item's inputItemTitle in when inputItemTextView holds text, and out when it is
 * empty. The title's tag records the last direction, fadeIn or fadeOut. A 250 ms fade therefore
 * runs only when the text switches between empty and non-empty, not on every edit.
 */
package ir.calvinor.apl.Helpers

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.github.florent37.viewanimator.ViewAnimator
import ir.calvinor.apl.R
import kotlin.jvm.internal.Ref

internal class SpinnerItemTextWatcher(private val item: Ref.ObjectRef<*>) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // The decision reads inputItemTextView's current text rather than the s argument.
        if ((item.element as View).findViewById<TextView>(R.id.inputItemTextView).text.toString().isNotEmpty()) {
            // Example: picking a first value fades the title in and tags it fadeIn. Further
            // changes skip the animation until the text becomes empty again.
            if ((item.element as View).findViewById<TextView>(R.id.inputItemTitle).tag != "fadeIn") {
                ViewAnimator
                    .animate((item.element as View).findViewById<TextView>(R.id.inputItemTitle))
                    .fadeIn()
                    .duration(250)
                    .start()
            }
            (item.element as View).findViewById<TextView>(R.id.inputItemTitle).tag = "fadeIn"
        } else {
            if ((item.element as View).findViewById<TextView>(R.id.inputItemTitle).tag != "fadeOut") {
                ViewAnimator
                    .animate((item.element as View).findViewById<TextView>(R.id.inputItemTitle))
                    .fadeOut()
                    .duration(250)
                    .start()
            }
            (item.element as View).findViewById<TextView>(R.id.inputItemTitle).tag = "fadeOut"
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }
}
