/*
 * Fades an input item's inputItemTitle in while inputItemTextView has text, and out when it is
 * empty. The title's tag holds the last fade direction, fadeIn or fadeOut, so each 250 ms
 * animation starts only when the text crosses between empty and non-empty.
 */
package ir.calvinor.apl.Helpers

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.github.florent37.viewanimator.ViewAnimator
import ir.calvinor.apl.R
import kotlin.jvm.internal.Ref

class DateItemTextWatcher(private val item: Ref.ObjectRef<*>) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // The check reads inputItemTextView's current text, not the s argument.
        if ((item.element as View).findViewById<TextView>(R.id.inputItemTextView).text.toString().isNotEmpty()) {
            // Example: the first typed character fades the title in and sets fadeIn. Later
            // characters skip the animation until the field is cleared.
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

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }
}
