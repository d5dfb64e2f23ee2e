/*
 * Fills a spinner with SpinnerItem labels and builds both the closed view and the drop-down rows
 * through one shared method. Position 0 always shows a fixed prompt instead of its item's text, so
 * the list's first entry serves as a placeholder.
 */
package ir.calvinor.apl.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import ir.calvinor.apl.Models.SpinnerItem
import ir.calvinor.apl.R

import java.util.ArrayList

class SpinnerAdapter(context: Context, textViewResourceId: Int, private val items: ArrayList<SpinnerItem>) :
    ArrayAdapter<SpinnerItem>(context, textViewResourceId, items) {

    /**
     * Holds the item of the most recently built row and is overwritten on each view request.
     */
    internal var item: SpinnerItem? = null

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // The shared builder is given a parent that is known to be non-null.
        if (parent == null) throw NullPointerException()
        return getCustomView(position, convertView, parent)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getCustomView(position, convertView, parent)
    }

    private fun getCustomView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A new row is inflated on every call; convertView is not reused.
        val row = LayoutInflater.from(context).inflate(R.layout.spinner_item, parent, false)
        item = items[position]
        val label = row.findViewById<TextView>(R.id.spinnerView)
        // Position 0 gets the fixed prompt whatever its item holds.
        if (position == 0)
            label.text = "یک گزینه انتخاب کنید"
        else {
            if (item == null) throw NullPointerException()
            label.text = item!!.text
        }
        return row
    }
}
