/*
 * Success callback for the repeat-password check: hides that field's error and appends true to the
 * shared list.
 */
package ir.calvinor.apl

import ir.calvinor.apl.Helpers.Errors

class NewPasswordRepeatSuccessCallback(private val clickListener: ChangePasswordClickListener, private val errorManager: Errors, private val validity: ArrayList<Boolean>) : () -> Unit
{
	override fun invoke()
	{
		errorManager.hideError(clickListener.fragment.newPasswordRepeatView)
		validity.add(true)
	}
}
