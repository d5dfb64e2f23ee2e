/*
 * Shows the shopping cart as a scrolling list and tells Glide's list preloader which cart image to
 * fetch ahead of scrolling. Each row shows a Cart's image, name, color, formatted total price and
 * a quantity spinner. Row clicks, delete taps and quantity picks are all passed to one
 * OnItemClickListener, which receives the Cart involved. The first inflated row measures its
 * image, and that size is stored for the preloader. Until that measurement is stored, no preload
 * size is available.
 */
package ir.calvinor.apl.Adapters

import android.app.Activity
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.ListPreloader
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Models.Cart
import ir.calvinor.apl.Models.SpinnerItem
import ir.calvinor.apl.R

import java.util.Collections

class CartAdapter(
        private val activity: Activity,
        val items: ArrayList<Cart>,
        private val clickListener: OnItemClickListener
) : RecyclerView.Adapter<CartAdapter.ViewHolder>(),
        ListPreloader.PreloadSizeProvider<Cart>,
        ListPreloader.PreloadModelProvider<Cart> {
    /**
     * Callbacks the hosting screen implements. onQuantityChanged can receive a null item when the
     * spinner built in the ViewHolder init fires, because no Cart is bound at that point.
     */
    interface OnItemClickListener {
        fun onItemClick(item: Cart)
        fun onQuantityChanged(item: Cart?, value: String)
        fun onDeleteButtonClick(item: Cart)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val v = LayoutInflater
                .from(activity)
                .inflate(R.layout.cart_item, viewGroup, false)

        // The first row's image, once laid out, gives the size the preloader asks for.
        if (actualDimensions == null) {
            val image = v.findViewById<ImageView>(R.id.cartItemImage)
            // post runs after the view has been laid out, so the width and height are measured
            // values. Until then actualDimensions stays null, and later rows skip the measurement
            // once it is set.
            image.post { actualDimensions = intArrayOf(image.width, image.height) }
        }

        return ViewHolder(v, clickListener)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        // Glide is an image loading library
        Glide.with(activity).load(item.image)
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.placeholder))
                .into(holder.image)

        // Listeners are set again on every bind because holders are recycled, and old ones would
        // report the row's previous Cart.
        holder.bindItemClick(item, clickListener)

        holder.bindDeleteClick(item, clickListener)

        holder.name.text = item.productName
        holder.color.text = item.color
        holder.totalPrice.text = General().populatePrice(activity, item.totalPrice)

        // Setup available stocks for the product in spinner
        val spinnerItems = ArrayList<SpinnerItem>()
        // Builds one entry per unit in stock, with the same text as label and value; availStocks =
        // 3 gives "1", "2", "3". Zero or negative stock gives an empty range and no entries.
        for (i in 1..item.availStocks) {
            spinnerItems.add(SpinnerItem(i.toString(), i.toString()))
        }

        // Fills the holder's spinner for this Cart with the current quantity as a string. Its
        // listener forwards the bound item and the picked value to the screen.
        General().changeSpinnerItems(
                activity,
                holder.quantity,
                spinnerItems,
                item.quantity.toString(),
                item.quantity.toString(),
                object : General.OnItemChangedListener {
                    override fun onItemChanged(value: Any) {
                        clickListener.onQuantityChanged(item, value.toString())
                    }
                }
        )
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Holds the image size from the first measured row as [width, height], shared by every preload
     * request.
     */
    private var actualDimensions: IntArray? = null

    /**
     * The same size is returned for every item, since all rows use one layout. The value is null
     * until the first row's image has been measured.
     */
    override fun getPreloadSize(item: Cart, adapterPosition: Int, perItemPosition: Int): IntArray? {
        return actualDimensions
    }

    /**
     * Gives the preloader one Cart per adapter position and an empty list when the cart has no
     * items.
     */
    override fun getPreloadItems(position: Int): MutableList<Cart> {
        return if (items.isEmpty()) {
            Collections.emptyList()
        } else {
            Collections.singletonList(items[position])
        }
    }

    /**
     * Loads item.image, the same model that onBindViewHolder passes to Glide.
     */
    override fun getPreloadRequestBuilder(item: Cart): RequestBuilder<Drawable>? {
        return Glide.with(activity).load(item.image)
    }

    /**
     * Declared inner so it can use the adapter's activity to build and size its spinner.
     */
    inner class ViewHolder(v: View, listener: OnItemClickListener) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.cartItemName)
        val image: ImageView = v.findViewById(R.id.cartItemImage)
        val color: TextView = v.findViewById(R.id.cartItemColor)
        val totalPrice: TextView = v.findViewById(R.id.cartItemTotalPrice)
        val quantityContainer: LinearLayout = v.findViewById(R.id.cartItemQuantityContainer)
        val quantity: View
        val delete: ImageView = v.findViewById(R.id.cartItemDelete)

        init {
            val px = General().getSdp(activity, 2)
            val spinnerItems = ArrayList<SpinnerItem>()
            // The spinner starts with an empty list and "1" as its value, and is filled per Cart
            // in onBindViewHolder. Its listener sends null as the item because it is created
            // before any Cart is bound.
            quantity = General().addSpinnerItem(
                    activity,
                    "1",
                    "1",
                    spinnerItems,
                    0,
                    object : General.OnItemChangedListener {
                        override fun onItemChanged(value: Any) {
                            listener.onQuantityChanged(null, value.toString())
                        }
                    }
            )

            // Styling:
            quantity.findViewById<CardView>(R.id.inputItemCardView)
                    .setBackgroundResource(R.drawable.spinner_container)

            // Removes the card's shadow, inner padding and rounded corners so only the
            // spinner_container background shows.
            val inputItemCardView = quantity.findViewById<CardView>(R.id.inputItemCardView)
            inputItemCardView.cardElevation = 0f
            inputItemCardView.useCompatPadding = false
            inputItemCardView.radius = 0f

            val inputItemTextView = quantity.findViewById<TextView>(R.id.inputItemTextView)
            inputItemTextView.layoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            quantity.findViewById<TextView>(R.id.inputItemTextView).setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    General().getSdp(activity, 11).toFloat()
            )
            inputItemTextView.gravity = Gravity.CENTER
            quantity.findViewById<TextView>(R.id.inputItemTextView).setPadding(
                    px, px, px, px
            )
            quantity.setPadding(0, 0, 0, 0)
            // Fixes the spinner at 45 sdp wide, with its height following its content, before
            // adding it to the row's quantity container.
            quantity.layoutParams = ViewGroup.LayoutParams(
                    General().getSdp(activity, 45),
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )

            quantityContainer.addView(quantity)
            ViewCompat.setElevation(image, General().getSdp(activity, 4).toFloat())
        }

        var quantityChanged: Boolean = false

        fun bindItemClick(item: Cart, listener: OnItemClickListener) {
            itemView.setOnClickListener {
                listener.onItemClick(item)
            }
        }

        fun bindDeleteClick(item: Cart, listener: OnItemClickListener) {
            delete.setOnClickListener {
                listener.onDeleteButtonClick(item)
            }
        }
    }
}
