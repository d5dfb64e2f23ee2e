/*
 * Binds a list of ticket messages into RecyclerView rows, one row for each message. Each row is
 * inflated from ticket_messages_item, and its views are looked up once in ViewHolder.
 * onBindViewHolder then fills them from the message at that position. It tints the writer strip by
 * who wrote the message, and when there is an attachment it shows a tappable link to the first
 * one. The adapter keeps the caller's items list rather than a copy, so removeAll empties that
 * same list.
 */
package ir.calvinor.apl.Adapters

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Models.Tickets
import ir.calvinor.apl.R

class TicketsMessagesAdapter(
    private val activity: Activity,
    val items: ArrayList<Tickets.Messages>) :
    RecyclerView.Adapter<TicketsMessagesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): TicketsMessagesAdapter.ViewHolder {
        val  view = LayoutInflater.from(activity)
            .inflate(R.layout.ticket_messages_item, viewGroup, false)
        return ViewHolder(view)
    }


    override fun onBindViewHolder(viewHolder: TicketsMessagesAdapter.ViewHolder, position: Int) {
        val item = items[position]
        // Only the exact string "REPLIER" gets the success color; any other writer value,
        // including one in a different case, falls back to gray.
        if(item.writer == "REPLIER") {
            viewHolder.ticketMessagesItemWriterContainer.setBackgroundColor(activity.resources.getColor(R.color.success))

        } else {
            viewHolder.ticketMessagesItemWriterContainer.setBackgroundColor(activity.resources.getColor(R.color.gray))
        }

        viewHolder.ticketMessagesItemWriter.text = item.full_name
        viewHolder.ticketMessagesItemMessage.text = item.message
        // Only the first attachment is shown and opened, and later entries in attachs are ignored.
        // Both branches set visibility because a recycled holder still carries the previous row's
        // state.
        if (!item.attachs.isEmpty()) {
            viewHolder.ticketMessagesItemAttach.text = item.attachs[0].name
            viewHolder.ticketMessagesItemAttach.visibility = View.VISIBLE
            viewHolder.ticketMessagesItemAttach.setOnClickListener(object : View.OnClickListener {

                override fun onClick(view: View) {
                    // The link is passed as a URI to whatever app handles ACTION_VIEW for it.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.attachs[0].link)))
                }
            })
        } else {
            viewHolder.ticketMessagesItemAttach.visibility = View.GONE
        }
        viewHolder.ticketMessagesItemDate.text = item.date
    }

    /**
     * Reports rows 0 through size-1 as removed and then empties the shared list, so getItemCount
     * returns 0 from then on.
     */
    fun removeAll() {
        notifyItemRangeRemoved(0, this.items.size)
        this.items.clear()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ticketMessagesItemWriterContainer: View
        val ticketMessagesItemWriter: TextView
        val ticketMessagesItemMessage: TextView
        val ticketMessagesItemDate: TextView
        val ticketMessagesItemAttach: TextView

        init {
            ticketMessagesItemWriterContainer = view.findViewById(R.id.ticketMessagesItemWriterContainer)
            ticketMessagesItemWriter = view.findViewById(R.id.ticketMessagesItemWriter)
            ticketMessagesItemMessage = view.findViewById(R.id.ticketMessagesItemMessage)
            ticketMessagesItemDate = view.findViewById(R.id.ticketMessagesItemDate)
            ticketMessagesItemAttach = view.findViewById(R.id.ticketMessagesItemAttach)
            // Runs once per holder when it is created, not on every bind.
            General().setLineHeight(activity, ticketMessagesItemMessage, 20)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
