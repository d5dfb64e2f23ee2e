/*
 * A shared dialog button listener that only dismisses the clicked dialog.
 */
package ir.calvinor.apl

import android.content.DialogInterface

object SponsorDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
