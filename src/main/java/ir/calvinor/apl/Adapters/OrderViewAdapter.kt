/*
 * Lists the products of an order, one row per Orders.Products. Each row shows the product's name,
 * its color and its price. The price is formatted by General().populatePrice using the activity.
 * Rows are bound straight from the items list, and getItemCount reads that list's size directly.
 */
package ir.calvinor.apl.Adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Models.Orders
import ir.calvinor.apl.R

class OrderViewAdapter (private val activity: Activity, val items: ArrayList<Orders.Products>) : RecyclerView.Adapter<OrderViewAdapter.ViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.order_view_item, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        holder.name?.text = item.name
        holder.color?.text = item.color
        // The raw item price goes through populatePrice before display, so the formatting rules
        // live in that helper and not here.
        holder.totalPrice?.text = General().populatePrice(activity, item.price)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.orderViewItemName)
        val color: TextView = view.findViewById(R.id.orderViewItemColor)
        val totalPrice: TextView = view.findViewById(R.id.orderViewItemTotalPrice)
        val quantityContainer: LinearLayout = view.findViewById(R.id.orderViewItemQuantityContainer)

    }
}
