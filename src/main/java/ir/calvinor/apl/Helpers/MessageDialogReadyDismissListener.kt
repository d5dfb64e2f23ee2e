/*
 * Button handler that only dismisses the dialog it is attached to; which is ignored.
 */
package ir.calvinor.apl.Helpers

import android.content.DialogInterface

internal object MessageDialogReadyDismissListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.dismiss()
    }

}
