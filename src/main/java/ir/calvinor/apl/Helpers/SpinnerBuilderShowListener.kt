/*
 * Each click creates and shows a new dialog from the held AlertDialog.Builder.
 */
package ir.calvinor.apl.Helpers

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class SpinnerBuilderShowListener(private val builder: AlertDialog.Builder) : View.OnClickListener {

    override fun onClick(view: View?) {
        builder.show()
    }

}
