/*
 * Click handler for a checkbox row that toggles its checkboxItemCheckBox, passing true for both
 * extra setChecked flags. With forceChecked set, an already checked box is checked again instead
 * of being cleared.
 */
package ir.calvinor.apl.Helpers

import android.view.View
import ir.calvinor.apl.R
import ir.calvinor.apl.Utils.CustomCheckBox
import kotlin.jvm.internal.Ref

/**
 * With forceChecked true, clicks can check the box but never uncheck it.
 */
internal class CheckboxSimpleItemClickListener(
    private val item: Ref.ObjectRef<*>,
    private val forceChecked: Boolean
) : View.OnClickListener {

    override fun onClick(v: View?) {
        if ((item.element as View).findViewById<CustomCheckBox>(R.id.checkboxItemCheckBox)
                .isDisabled
        )
            return

        // Example: a checked box with forceChecked gets true re-applied; an unchecked box flips to
        // checked in either mode.
        if ((item.element as View).findViewById<CustomCheckBox>(R.id.checkboxItemCheckBox).isChecked && forceChecked)
            (item.element as View).findViewById<CustomCheckBox>(R.id.checkboxItemCheckBox)
                .setChecked(true, true, true)
        else
            (item.element as View).findViewById<CustomCheckBox>(R.id.checkboxItemCheckBox)
                .setChecked(
                    !(item.element as View).findViewById<CustomCheckBox>(R.id.checkboxItemCheckBox)
                        .isChecked,
                    true,
                    true
                )
    }

}
