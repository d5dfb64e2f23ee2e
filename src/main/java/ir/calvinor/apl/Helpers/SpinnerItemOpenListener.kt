/*
 * Shows a new dialog from the given builder when the item view is clicked.
 */
package ir.calvinor.apl.Helpers

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import ir.calvinor.apl.R
import kotlin.jvm.internal.Ref

internal class SpinnerItemOpenListener(
    private val item: Ref.ObjectRef<*>,
    private val builder: AlertDialog.Builder
) : View.OnClickListener {


    override fun onClick(v: View?) {
        // Nothing opens while the item's inputItemTextView is disabled.
        if ((item.element as View).findViewById<TextView>(R.id.inputItemTextView).isEnabled)
            builder.show()
    }

}
