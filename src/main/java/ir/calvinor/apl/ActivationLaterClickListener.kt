/*
 * Click handler for the later-activation button: it clears the account toolbar menu, hides every
 * fragment section, then shows the account section.
 */
package ir.calvinor.apl

import android.view.View
import androidx.appcompat.widget.Toolbar

class ActivationLaterClickListener constructor(private val parent: ActivationTimer) : View.OnClickListener {
    override fun onClick(view: View?) {
        val myAccountToolbar = parent.fragment.view.findViewById<Toolbar>(R.id.myAccountToolbar)
        myAccountToolbar.menu.clear()
        parent.fragment.hideAll()
        parent.fragment.showMyAccount(true)
    }

}
