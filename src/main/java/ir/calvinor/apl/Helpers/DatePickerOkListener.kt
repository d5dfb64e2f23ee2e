/*
 * OK-button handler for a Persian date picker dialog. It closes the dialog and writes the picked
 * short date into the item's inputItemTextView.
 */
package ir.calvinor.apl.Helpers

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import ir.calvinor.apl.R
import ir.smartlab.persiandatepicker.PersianDatePicker
import kotlin.jvm.internal.Ref

internal class DatePickerOkListener(private val item: Ref.ObjectRef<*>, private val datePicker: PersianDatePicker
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // The tag and the text both receive the same persianShortDate string.
        dialog.dismiss()
        (item.element as View).findViewById<TextView>(R.id.inputItemTextView).tag = datePicker.displayPersianDate.persianShortDate
        (item.element as View).findViewById<TextView>(R.id.inputItemTextView).text = datePicker.displayPersianDate.persianShortDate
    }

}
