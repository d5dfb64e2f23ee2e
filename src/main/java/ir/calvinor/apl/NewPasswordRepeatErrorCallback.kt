/*
 * Error callback for the repeat-password validator: it shows the error and appends false to the
 * shared list. It sets the Ref box only while the box is still empty, so a field checked earlier
 * keeps focus priority.
 */
package ir.calvinor.apl

import android.view.View
import ir.calvinor.apl.Helpers.Errors
import kotlin.jvm.internal.Ref

class NewPasswordRepeatErrorCallback(private val clickListener: ChangePasswordClickListener, private val errorManager: Errors, private val validity: ArrayList<Boolean>, private val firstInvalidView: Ref.ObjectRef<View?>) : (String) -> Unit
{
	override fun invoke(message: String)
	{
		errorManager.showError(clickListener.fragment.newPasswordRepeatView, message)
		validity.add(false)
		if (this.firstInvalidView.element == null) this.firstInvalidView.element = clickListener.fragment.newPasswordRepeatEditText
	}
}
