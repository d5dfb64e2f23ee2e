/*
 * Toggles the item's checkboxItemCheckBox when the row is clicked, passing true as the second
 * setChecked argument.
 */
package ir.calvinor.apl.Helpers

import android.view.View
import ir.calvinor.apl.R
import ir.calvinor.apl.Utils.CustomCheckBox
import kotlin.jvm.internal.Ref

internal class CheckboxItemClickListener(private val item: Ref.ObjectRef<*>) : View.OnClickListener {

    override fun onClick(v: View?) {
        // A disabled checkbox ignores the click; otherwise it takes the inverse of its current
        // state.
        if (!(item.element as View).findViewById<CustomCheckBox>(R.id.checkboxItemCheckBox).isDisabled)
            (item.element as View).findViewById<CustomCheckBox>(R.id.checkboxItemCheckBox)
                .setChecked(!(item.element as View).findViewById<CustomCheckBox>(R.id.checkboxItemCheckBox).isChecked, true)
    }

}
