/*
 * Runs after a successful password change: empties both new-password fields on the fragment, then
 * dismisses the change-password dialog.
 */
package ir.calvinor.apl

class ChangePasswordDismissRunnable(private val responseListener: ChangePasswordResponseListener) : Runnable
{
	override fun run()
	{
		responseListener.tokenListener.clickListener.fragment.newPasswordEditText.setText("")
		responseListener.tokenListener.clickListener.fragment.newPasswordRepeatEditText.setText("")
		responseListener.tokenListener.clickListener.fragment.changePasswordDialog.dismiss()
	}
}
