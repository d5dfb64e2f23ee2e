/*
 * Logs out after the user confirms: it removes the account, unsubscribes from the "members"
 * messaging topic, and clears the stored account name and session id. The toolbar and menu updates
 * run only when fragment.isOk() returns true. The data clearing above them happens either way.
 */
package ir.calvinor.apl

import android.accounts.AccountManager
import android.content.DialogInterface
import androidx.appcompat.widget.Toolbar
import com.google.firebase.messaging.FirebaseMessaging
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Preferences

class MyAccountLogoutConfirmListener(private val listener: MyAccountMenuItemListener) : DialogInterface.OnClickListener
{
	override fun onClick(dialog: DialogInterface?, which: Int)
	{
		val accountManager = AccountManager.get(listener.fragment.activity!!)
		// Passing a null callback and handler discards the result of the removal.
		accountManager.removeAccount(General().getAccount(listener.fragment.activity!!), null, null)
		FirebaseMessaging.getInstance().unsubscribeFromTopic("members")
		listener.fragment.baseActivity.account = ""
		Preferences().setSessionId(listener.fragment.activity!!, "")
		if (listener.fragment.isOk())
		{
			listener.fragment.view.findViewById<Toolbar>(R.id.myAccountToolbar).menu.clear()
			listener.fragment.baseActivity.loginMenuItem.title = "عضویت"
			listener.fragment.baseActivity.payMenuItem.isVisible = true
			listener.fragment.hideAll()
			listener.fragment.showLogin(true)
		}
	}
}
