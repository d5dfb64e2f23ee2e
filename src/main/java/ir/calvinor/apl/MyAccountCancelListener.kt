/*
 * Shared, stateless handler that only dismisses the dialog; the dialog must be non-null.
 */
package ir.calvinor.apl

import android.content.DialogInterface

object MyAccountCancelListener : DialogInterface.OnClickListener
{
	override fun onClick(dialog: DialogInterface?, which: Int)
	{
		dialog!!.dismiss()
	}
}
