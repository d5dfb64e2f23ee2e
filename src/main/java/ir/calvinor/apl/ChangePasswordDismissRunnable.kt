package ir.calvinor.apl

/**
 * Clears both password fields before dismissing, so a reopened dialog starts empty.
 */
class ChangePasswordDismissRunnable(private val responseListener: ChangePasswordResponseListener) : Runnable
{
	override fun run()
	{
		responseListener.tokenListener.commentListener.fragment.newPasswordEditText.setText("")
		responseListener.tokenListener.commentListener.fragment.newPasswordRepeatEditText.setText("")
		responseListener.tokenListener.commentListener.fragment.changePasswordDialog.dismiss()
	}
}
