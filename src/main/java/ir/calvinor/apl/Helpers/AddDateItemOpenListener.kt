/*
 * Click handler that shows a prepared date dialog for an input item view.
 */
package ir.calvinor.apl.Helpers

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import ir.calvinor.apl.R
import kotlin.jvm.internal.Ref

internal class AddDateItemOpenListener(
    private val item: Ref.ObjectRef<*>,
    private val alert: AlertDialog
) : View.OnClickListener {


    override fun onClick(v: View?) {
        // A disabled input text view stops the dialog from opening.
        if ((item.element as View).findViewById<TextView>(R.id.inputItemTextView).isEnabled)
            alert.show()
    }

}
