/*
 * Error callback for the new-password validator: it shows the message on that field and appends
 * false to the list shared with the caller. It takes the focus slot only if no earlier field has
 * claimed it.
 */
package ir.calvinor.apl

import android.view.View
import ir.calvinor.apl.Helpers.Errors
import kotlin.jvm.internal.Ref

class NewPasswordErrorCallback(private val clickListener: ChangePasswordClickListener, private val errorManager: Errors, private val validity: ArrayList<Boolean>, private val firstInvalidView: Ref.ObjectRef<View?>) : (String) -> Unit
{
	override fun invoke(message: String)
	{
		errorManager.showError(clickListener.fragment.newPasswordView, message)
		validity.add(false)
		if (this.firstInvalidView.element == null) this.firstInvalidView.element = clickListener.fragment.newPasswordEditText
	}
}
