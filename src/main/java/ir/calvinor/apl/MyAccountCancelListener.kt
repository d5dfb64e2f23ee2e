package ir.calvinor.apl

import android.content.DialogInterface

/**
 * Stateless, so one shared object serves every dialog.
 */
object MyAccountCancelListener : DialogInterface.OnClickListener
{
	override fun onClick(p0: DialogInterface?, p1: Int)
	{
		// A null dialog throws here.
		p0!!.dismiss()
	}
}
