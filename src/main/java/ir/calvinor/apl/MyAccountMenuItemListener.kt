/*
 * Opens a confirmation dialog when the account menu item is tapped, using a right-aligned custom
 * title view styled through General helpers. The positive button passes this listener, which
 * exposes the fragment, to MyAccountLogoutConfirmListener. The negative button goes to
 * MyAccountCancelListener.
 */
package ir.calvinor.apl

import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import ir.calvinor.apl.Helpers.General

class MyAccountMenuItemListener(val fragment: LoginFragment) : MenuItem.OnMenuItemClickListener
{
	override fun onMenuItemClick(item: MenuItem?): Boolean
	{
		val dialog = AlertDialog.Builder(fragment.activity!!)
		val title = TextView(fragment.activity!!)
		title.text = "هشدار"
		val sdpSize18 = General().getSdp(fragment.activity!!, 18)
		// Padding derives from one size: for example, 36 px gives left 36, top 18, right 36 and
		// bottom 0.
		title.setPadding(sdpSize18, sdpSize18 / 2, sdpSize18, 0)
		title.gravity = Gravity.RIGHT
		title.setTextColor(Color.DKGRAY)
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, General().getSdp(fragment.activity!!, 18).toFloat())
		title.typeface = General().getNormalTypeface(fragment.activity!!)
		dialog.setCustomTitle(title)
		dialog.setTitle("هشدار")
		dialog.setMessage("آیا برای خروج مطمئن هستید؟")
		dialog.setPositiveButton("بله", MyAccountLogoutConfirmListener(this))
		dialog.setNegativeButton("خیر", MyAccountCancelListener)
		dialog.show()
		// Returning true marks the click as handled.
		return true
	}
}
