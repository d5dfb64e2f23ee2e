/*
 * Shows one product fetched from the server by the "productId" extra and lets the user add it to
 * the cart. onCreate sets up the toolbar, the scroll-linked toolbar title and the description tab.
 * loadData then posts the request and hands the parsed Product to initProduct, which fills the
 * image pager, the gallery, the prices and the add-to-cart button. loadStockColor builds one
 * checkbox per color and a quantity spinner from that color's stock. It runs on the first load and
 * again after each add-to-cart response, keeping firstStockExist, lastColorSelected, checkboxes
 * and stockView in step, while the app bar offset drives changeIcons and Calvinor.cartTotal feeds
 * the cart badge.
 */
package ir.calvinor.apl

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.navigation.NavigationView
import com.veinhorn.scrollgalleryview.MediaInfo
import com.veinhorn.scrollgalleryview.ScrollGalleryView

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import ir.calvinor.apl.Adapters.ImagesPagerAdapter
import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Models.Product
import ir.calvinor.apl.Models.SpinnerItem
import ir.calvinor.apl.Utils.ClickableViewPager
import ir.calvinor.apl.Utils.ColorUtil
import ir.calvinor.apl.Utils.CustomCheckBox
import ir.calvinor.apl.Utils.GlideMediaInfo

import me.relex.circleindicator.CircleIndicator

import org.json.JSONObject

class ProductView : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Holds the current product for other screens. The getters throw
     * UninitializedPropertyAccessException if called before initProduct or an assignment to
     * detailType.
     */
    companion object {
        internal lateinit var productItem: Product
        internal lateinit var detailType: String

        fun getProduct(): Product {
            return productItem
        }

        fun getDetailType(): String {
            return detailType
        }
    }

    /**
     * Cart action from the options menu. It is null until onCreateOptionsMenu runs, and it is
     * passed to setBadge as it is.
     */
    var cartMenuItem: MenuItem? = null
    /**
     * Last app bar vertical offset seen. It starts at -1 so the first callback, whose offset is 0
     * or negative, always counts as a change.
     */
    var oldPosition = (-1).toFloat()
    /**
     * Screen Y of the toolbar title after its first layout. The scroll listener never places the
     * title above this value minus the title margin.
     */
    var initToolbarTitleY: Int = 0
    /**
     * Recomputed by changeIcons from the collapse fraction.
     */
    var iconColor = android.graphics.Color.parseColor("#555555")
    /**
     * Index into productItem.colors of the color selected by the last loadStockColor run, or -1
     * when no color has stock. It decides between showing prices and the out-of-stock text, and
     * whether the add-to-cart button gets a click handler.
     */
    var firstStockExist: Int = -1
    /**
     * Index of the color last chosen, either by the user or by loadStockColor. It survives
     * rebuilds, so the same color stays selected while it still has stock.
     */
    var lastColorSelected: Int = -1
    var mainMenu: Menu? = null
    lateinit var shareMenuItem: MenuItem
    lateinit var addToCartButton: View
    lateinit var stockView: View
    /**
     * One checkbox row per color, in the same order and of the same size as productItem.colors.
     * loadStockColor replaces it on every run.
     */
    lateinit var checkboxes: Array<View?>
    /**
     * The connection check comes first. When it returns false the method stops, so no scroll
     * handling is set up and no product is requested. The toolbar's navigation button finishes the
     * activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        General().initCalligraphy()
        General().forceRTL(window)
        setContentView(R.layout.product_view)
        General().setupToolbar(this@ProductView, findViewById<Toolbar>(R.id.productViewToolbar))
        setSupportActionBar(findViewById<Toolbar>(R.id.productViewToolbar))
        findViewById<Toolbar>(R.id.productViewToolbar)
            .setNavigationOnClickListener { this@ProductView.finish() }

        if (!General().handleConnectionErrors(this@ProductView))
            return
        initScrollChange()
        initVars()
        loadData()
    }

    /**
     * Fills the screen from a parsed product. productItem is set first because loadStockColor
     * reads it. loadStockColor runs before the price block because firstStockExist, which it sets,
     * chooses between prices and the out-of-stock text and decides whether addToCartButton works.
     * product.images must be non-null or the !! throws.
     */
    fun initProduct(product: Product) {
        productItem = product
        loadStockColor()

        findViewById<ClickableViewPager>(R.id.productViewImages).adapter =
            ImagesPagerAdapter(this@ProductView, product.images!!)
        findViewById<CircleIndicator>(R.id.productViewIndicator).setViewPager(findViewById(R.id.productViewImages))
        findViewById<ClickableViewPager>(R.id.productViewImages).setCurrentItem(0)

        // Thumbnail size is 50 sdp, used both for the Glide loader size and for the gallery
        // thumbnails.
        val iconSize: Int = General().getSdp(baseContext, 50)
        val streams = mutableListOf<MediaInfo>()
        val imagesThumbList = mutableListOf<String>()

        // Adds one gallery entry per image URL in list order, so pager page i maps to gallery item
        // i. imagesThumbList is filled alongside.
        for (i in 0 until product.images!!.size) {
            streams.add(MediaInfo.mediaLoader(GlideMediaInfo(product.images!![i], iconSize, iconSize)))
            imagesThumbList.add(product.images!![i])
        }

        General().setupToolbar(this@ProductView, findViewById<Toolbar>(R.id.productViewGalleryToolbar))
        findViewById<Toolbar>(R.id.productViewGalleryToolbar)
            .setNavigationOnClickListener { this@ProductView.onBackPressed() }

        findViewById<ScrollGalleryView>(R.id.productViewGallery)
            .setThumbnailSize(iconSize)
            .setZoom(true)
            .setFragmentManager(supportFragmentManager)
            .addMedia(streams)

        // Tapping pager page i opens the full-screen gallery at the same index and turns the
        // status bar black; onBackPressed undoes both.
        findViewById<ClickableViewPager>(R.id.productViewImages)
            .setOnItemClickListener(object : ClickableViewPager.OnItemClickListener {
                override fun onItemClick(position: Int) {
                    General().changeStatusBarColor(this@ProductView, Color.parseColor("#000000"))
                    findViewById<ScrollGalleryView>(R.id.productViewGallery).setCurrentItem(position)
                    General().showWithFade(findViewById<RelativeLayout>(R.id.productViewGalleryContainer))
                }
            })

        // Waits for the first layout so measuredWidth is known, then removes itself and ellipsizes
        // the name to that width minus 10 sdp. For example, a 300px title with a 20px margin
        // leaves 280px of text before the end is cut.
        findViewById<TextView>(R.id.toolbarTitle).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                findViewById<TextView>(R.id.toolbarTitle).viewTreeObserver.removeOnGlobalLayoutListener(this)
                findViewById<TextView>(R.id.toolbarTitle).text = TextUtils.ellipsize(
                    product.name,
                    findViewById<TextView>(R.id.toolbarTitle).paint,
                    findViewById<TextView>(R.id.toolbarTitle).measuredWidth.toFloat() - General().getSdp(baseContext, 10),
                    TextUtils.TruncateAt.END)
            }
        })

        findViewById<TextView>(R.id.productViewTitle).text = product.name

        // Prices are shown only when some color has stock.
        if (firstStockExist != -1) {
            findViewById<TextView>(R.id.productViewPrice)
                ?.text = General().populatePrice(baseContext, product.new_price)

            // Adds the strike-through flag to the flags the old price already has. old_price must
            // be non-null for the !! below, and the old price stays hidden unless it is non-zero.
            findViewById<TextView>(R.id.productViewOldPrice)?.paintFlags =
                findViewById<TextView>(R.id.productViewOldPrice)?.paintFlags!! or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
            findViewById<TextView>(R.id.productViewOldPrice)
                ?.text = General().populateAmount(product.old_price!!.toLong())

            if (product.old_price != 0)
                findViewById<TextView>(R.id.productViewOldPrice)?.visibility = View.VISIBLE
            // The discount label appears only for a non-empty string.
            if (product.discount != "") {
                findViewById<TextView>(R.id.productViewDiscount).text = product.discount
                findViewById<TextView>(R.id.productViewDiscount).visibility = View.VISIBLE
            }
        } else {
            // When no color is in stock, a fixed text in gray takes the place of the price.
            findViewById<TextView>(R.id.productViewPrice)?.text = "ناموجود"
            findViewById<TextView>(R.id.productViewPrice)?.setTextColor(resources.getColor(R.color.gray))
        }
        // The category background must be a GradientDrawable, and category_color must be a string
        // Color.parseColor accepts, or this throws.
        findViewById<TextView>(R.id.productViewCategory).text = product.category
        (findViewById<TextView>(R.id.productViewCategory).background as GradientDrawable).setColor(Color.parseColor(product.category_color))

        // Line height is set to 20 before the summary text is assigned.
        General().setLineHeight(this, findViewById<TextView>(R.id.description), 20)
        findViewById<TextView>(R.id.description).text = product.summary

        // A new button is built and added to the card on every initProduct call.
        addToCartButton = AnimatedButton().addButton(
            this@ProductView,
            "افزودن به سبد خرید",
            Enums.ButtonColor.GREEN,
            Enums.ButtonSize.LARGE,
            true,
            true,
            General.viewMargins(0, 0, 0, 0),
            R.drawable.ic_shopping_bag_add
        )
        findViewById<CardView>(R.id.productViewAddCartButtonContainer).addView(addToCartButton)

        // With stock, the button posts to the cart. Without stock, it is disabled and gets no
        // click handler.
        if (firstStockExist != -1) {
            // Starts the button animation, then sends the selected color and the quantity held in
            // the spinner's tag. The loop keeps the tag of the last checked checkbox, or an empty
            // string if none is checked.
            addToCartButton.setOnClickListener {
                AnimatedButton().startAnim(addToCartButton, false)
                var selectedColor = ""
                for (i in checkboxes.indices) {
                    if (checkboxes[i]!!.findViewById<CustomCheckBox>(R.id.checkboxItemCheckBox).isChecked)
                        selectedColor = checkboxes[i]!!.tag.toString()
                }
                AndroidNetworking.post(Network().mainUrl + "mobile/post/cart/add")
                    .addBodyParameter("users_id", General().getUserId(baseContext))
                    .addBodyParameter("session_id", General().getSessionId(baseContext))
                    .addBodyParameter("product_id", productItem.id.toString())
                    .addBodyParameter("color", selectedColor)
                    .addBodyParameter("quantity", stockView.tag.toString())
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(object : JSONObjectRequestListener {
                        // The response carries fresh per-color stock, so productItem.colors is
                        // replaced and loadStockColor rebuilds the checkboxes and spinner.
                        // endSuccessAnim is told whether the product is now out of stock.
                        // Calvinor.cartTotal and the badge both come from "total", and the
                        // returned session_id is stored.
                        override fun onResponse(response: JSONObject?) {
                            val colors = response!!.getJSONArray("colors")
                            Calvinor.cartTotal = response.getInt("total")
                            val colorsData = ArrayList<Product.Color>()
                            for (i in 0 until colors.length()) {
                                val jsonObject = colors.getJSONObject(i)
                                val color = jsonObject.getString("color")
                                val stock = jsonObject.getInt("stock")
                                colorsData.add(Product.Color(color, stock))
                            }
                            productItem.colors = colorsData
                            loadStockColor()

                            AnimatedButton().endSuccessAnim(addToCartButton, false, false, firstStockExist == -1)
                            General().setBadge(cartMenuItem, response.getString("total").toInt(), -1)

                            Preferences().setSessionId(this@ProductView,
                                response.getString("session_id"))
                        }

                        // On failure the error is reported with code 2, an error toast is shown
                        // and the button's error animation ends. Stock and the cart total stay as
                        // they were.
                        override fun onError(error: ANError?) {
                            General().handleConnectionErrors(this@ProductView, error, 2)
                            General().makeToast(baseContext, "خطایی رخ داد!",
                                Enums.ToastType.ERROR, true)
                            AnimatedButton().endErrorAnim(addToCartButton, false, false)
                        }
                    })
            }
        } else {
            AnimatedButton().setDisabled(this@ProductView, addToCartButton)
        }
    }

    /**
     * Only wires the description tab, which stores "description" in ProjectView.detailType and
     * opens ProductViewDetails.
     */
    private fun initVars() {
        findViewById<CardView>(R.id.descriptionTabItem).setOnClickListener {
            ProjectView.detailType = "description"
            val newIntent = Intent(this@ProductView, ProductViewDetails::class.java)
            this@ProductView.startActivity(newIntent)
        }
    }

    /**
     * Rebuilds the color checkboxes and the quantity spinner from productItem.colors, which must
     * be non-null. It resets firstStockExist and clears both containers first, so it can run again
     * after stock changes. Example: stocks [0, 3, 5] with lastColorSelected -1 check color 1,
     * disable color 0 and give a spinner of 1 to 3. If the user then picks color 2 and its stock
     * later drops to 0, the next run falls back to color 1.
     */
    fun loadStockColor() {
        firstStockExist = -1
        findViewById<LinearLayout>(R.id.productViewColorsContainer).removeAllViews()
        findViewById<FrameLayout>(R.id.productViewStockItemContainer).removeAllViews()

        checkboxes = arrayOfNulls(productItem.colors!!.size)
        var gotFirstStock = false
        for (i in productItem.colors!!.indices) {
            val color = productItem.colors!![i]
            val itemView = General().addCheckboxSimpleItem(
                this,
                color.color,
                color.color,
                false,
                true
            )
            checkboxes[i] = itemView
            itemView.findViewById<CustomCheckBox>(R.id.checkboxItemCheckBox)
                .setOnCheckedChangeListener(object : CustomCheckBox.OnCheckedChangeListener {
                    // Only user taps act here. The tapped box is set checked even if the tap would
                    // uncheck it, and every other box is unchecked. The spinner is then refilled
                    // with 1 up to that color's stock; for example, stock 4 gives items 1, 2, 3
                    // and 4.
                    override fun onCheckedChanged(checkBox: CustomCheckBox, isChecked: Boolean, fromUser: Boolean) {
                        if (fromUser) {
                            lastColorSelected = i
                            checkBox.setChecked(true, true)
                            for (k in checkboxes.indices) {
                                if (checkboxes[k]!!.findViewById<CustomCheckBox>(R.id.checkboxItemCheckBox) != checkBox)
                                    checkboxes[k]!!.findViewById<CustomCheckBox>(R.id.checkboxItemCheckBox)
                                        .setChecked(false, false)
                            }
                            val stockItems = ArrayList<SpinnerItem>()
                            val stock = productItem.colors!![i].stock
                            for (k in 1..stock) {
                                stockItems.add(SpinnerItem(k.toString(), k.toString()))
                            }
                            General().changeSpinnerItems(this@ProductView, stockView, stockItems)
                        }
                    }
                })

            // Text size is 12 sdp, applied in pixels.
            itemView.findViewById<TextView>(R.id.checkboxItemTextView)
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, General().getSdp(baseContext, 12).toFloat())

            // Keep the previously selected color while it is in stock, otherwise select the first color in stock
            if (lastColorSelected != -1 && productItem.colors!![lastColorSelected].stock > 0) {
                // While the remembered color still has stock, the first branch wins on every pass.
                // In that case gotFirstStock is never set and no other color is checked.
                if (lastColorSelected == i) {
                    itemView.findViewById<CustomCheckBox>(R.id.checkboxItemCheckBox).setChecked(true, false)
                    firstStockExist = lastColorSelected
                }
            } else if (!gotFirstStock && color.stock > 0) {
                firstStockExist = i
                itemView.findViewById<CustomCheckBox>(R.id.checkboxItemCheckBox).setChecked(true, false)
                gotFirstStock = true
            }

            // Out-of-stock colors are unchecked and disabled, whatever the branches above did.
            if (color.stock == 0) {
                itemView.findViewById<CustomCheckBox>(R.id.checkboxItemCheckBox).setChecked(false, false)
                itemView.findViewById<CustomCheckBox>(R.id.checkboxItemCheckBox).isDisabled = true
            }

            findViewById<LinearLayout>(R.id.productViewColorsContainer).addView(itemView)
        }

        // With one color or none there is nothing to choose, so the color row and its separator
        // are hidden.
        if (productItem.colors!!.size <= 1) {
            findViewById<LinearLayout>(R.id.productViewColorsContainer).visibility = View.GONE
            findViewById<View>(R.id.productViewColorsSep).visibility = View.GONE
        }
        // Each run builds a new spinner filled with 1 up to the selected color's stock, starting
        // at "1". Its card loses elevation and padding and is stretched to the container's width.
        if (firstStockExist != -1) {
            lastColorSelected = firstStockExist
            val stockList = ArrayList<SpinnerItem>()
            for (i in 1..productItem.colors!![firstStockExist].stock) {
                stockList.add(SpinnerItem(i.toString(), i.toString()))
            }
            stockView = General().addSpinnerItem(this@ProductView, "1",
                "", stockList, 0)
            stockView.findViewById<CardView>(R.id.inputItemCardView).cardElevation = 0f
            stockView.findViewById<CardView>(R.id.inputItemCardView).useCompatPadding = false
            stockView.findViewById<CardView>(R.id.inputItemCardView).radius =
                General().getSdp(this@ProductView, 2).toFloat()
            stockView.setPadding(0, 0, 0, 0)
            stockView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            findViewById<FrameLayout>(R.id.productViewStockItemContainer).addView(stockView)
            General().addSpinnerText(stockView, stockList, "1")
        } else {
            // On the first load initProduct creates addToCartButton only after this call, and
            // stockView only exists once some color has had stock, so both need the guard.
            if (::stockView.isInitialized)
                stockView.visibility = View.GONE
            if (::addToCartButton.isInitialized) {
                AnimatedButton().setDisabled(this@ProductView, addToCartButton)
            }
            // The whole stock row is hidden when nothing is in stock.
            findViewById<LinearLayout>(R.id.productViewStockContainer).visibility = View.GONE
        }
    }

    /**
     * Reads productId from the intent extras and falls back to 0; a non-numeric extra makes toInt
     * throw. The content-view event is logged only when reports are enabled in preferences.
     */
    private fun loadData() {
        val productId: Int = if (intent.hasExtra("productId")) {
            intent.extras!!["productId"].toString().toInt()
        } else {
            0
        }
        if (Preferences().isReportsEnabled(this@ProductView))
            Answers.getInstance().logContentView(ContentViewEvent()
                .putContentName("Product View")
                .putContentId(productId.toString()))
        // Sends the user, session and product ids. The response is a flat product object plus
        // "cart_total".
        AndroidNetworking.post(Network().mainUrl + "mobile/get/product")
            .addBodyParameter("users_id", General().getUserId(baseContext))
            .addBodyParameter("session_id", General().getSessionId(baseContext))
            .addBodyParameter("product_id", productId.toString())
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    General().setupToolbar(this@ProductView, findViewById<Toolbar>(R.id.productViewToolbar))
                    // The cartMenuItem!! here requires the options menu to have been created
                    // before this response arrives.
                    General().loadingFinish(findViewById(R.id.loadingView), findViewById<RelativeLayout>(R.id.productViewImagesContainer),
                        findViewById<NestedScrollView>(R.id.scrollParent), cartMenuItem!!)

                    // Every field is read with a throwing org.json getter, so any missing key
                    // throws JSONException here.
                    val id = response!!.getInt("id")
                    val name = response.getString("name")
                    val category = response.getString("category")
                    val categoryColor = response.getString("category_color")
                    val description = response.getString("description")
                    val summary = response.getString("summary")
                    val weight = response.getInt("weight")
                    val oldPrice = response.getInt("old_price")
                    val newPrice = response.getInt("new_price")
                    val discount = response.getString("discount")
                    val images = response.getJSONArray("images")
                    val colors = response.getJSONArray("colors")
                    val imagesData = ArrayList<String>()
                    // Images arrive as objects whose "url" field holds the address, and their
                    // order is kept.
                    for (i in 0 until images.length()) {
                        val jsonObject = images.getJSONObject(i)
                        val url = jsonObject.getString("url")
                        imagesData.add(url)
                    }

                    val colorsData = ArrayList<Product.Color>()
                    for (i in 0 until colors.length()) {
                        val jsonObject = colors.getJSONObject(i)
                        val color = jsonObject.getString("color")
                        val stock = jsonObject.getInt("stock")
                        colorsData.add(Product.Color(color, stock))
                    }

                    val product = Product(id, name, category, categoryColor, oldPrice, newPrice,
                        discount, description, summary, weight, imagesData, colorsData)
                    // initProduct runs before the badge update, and the badge count comes from
                    // this response's "cart_total".
                    initProduct(product)
                    General().setBadge(cartMenuItem, response.getInt("cart_total"), -1)
                }

                override fun onError(error: ANError?) {
                    General().handleConnectionErrors(this@ProductView, error)
                }
            })
    }

    /**
     * Sets up the collapsing title. The toolbar title is measured once, moved out of place, and
     * then follows the product title as the page scrolls. titleMarginTop is a local captured by
     * both listeners, so the scroll listener reads the value the layout listener wrote.
     */
    private fun initScrollChange() {
        var titleMarginTop = 0
        findViewById<TextView>(R.id.toolbarTitle)
            .viewTreeObserver
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    findViewById<TextView>(R.id.toolbarTitle).viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // The margin is the title's top within its parent plus 10 sdp.
                    titleMarginTop = findViewById<TextView>(R.id.toolbarTitle).top + General().getSdp(baseContext, 10)
                    val linePosition = IntArray(2)
                    findViewById<TextView>(R.id.toolbarTitle).getLocationOnScreen(linePosition)
                    initToolbarTitleY = linePosition[1]

                    val tvPosition = IntArray(2)
                    findViewById<TextView>(R.id.productViewTitle).getLocationOnScreen(tvPosition)

                    // Moved down to y 500 before it is shown, so it sits away from the toolbar
                    // until the first scroll event places it.
                    findViewById<TextView>(R.id.toolbarTitle).y = 500f
                    findViewById<TextView>(R.id.toolbarTitle).visibility = View.VISIBLE
                }
            })
        val params: LinearLayout.LayoutParams?
        val toolBar = findViewById<Toolbar>(R.id.productViewToolbar)
        val contentInsetStart = toolBar.contentInsetStartWithNavigation
        params = findViewById<TextView>(R.id.productViewTitle).layoutParams as LinearLayout.LayoutParams
        // The product title's right margin becomes the toolbar's navigation inset minus 35 sdp.
        params.rightMargin = contentInsetStart - General().getSdp(baseContext, 35)

        findViewById<NestedScrollView>(R.id.scrollParent).setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(v: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                val initialY = initToolbarTitleY

                val linePosition = IntArray(2)

                // The toolbar title follows the product title until it reaches its resting position
                findViewById<TextView>(R.id.productViewTitle).getLocationOnScreen(linePosition)
                // Example: initToolbarTitleY 80 and titleMarginTop 30 give a floor of 50. A
                // product title at screen y 400 puts the toolbar title at 370, while one at 60
                // gives 30, which is raised to 50.
                val tY = linePosition[1].toFloat() - titleMarginTop.toFloat()
                if (tY > initialY - titleMarginTop) {
                    findViewById<TextView>(R.id.toolbarTitle).y = tY
                } else {
                    findViewById<TextView>(R.id.toolbarTitle).y = (initialY - titleMarginTop).toFloat()
                }
            }
        })
    }

    /**
     * percentage is the app bar collapse fraction, from 0 when expanded to 1 when collapsed. The
     * toolbar background is white blended toward colorPrimary by that fraction, then passed
     * through ColorUtil.adjustAlpha with the same fraction. The badge is redrawn afterwards from
     * Calvinor.cartTotal.
     */
    fun changeIcons(percentage: Float) {
        val primaryColor = android.graphics.Color.parseColor("#ffffff")
        val secondaryColor = resources.getColor(R.color.colorPrimary)
        val color = ColorUtil.interpolateRGB(primaryColor, secondaryColor, percentage)
        this.iconColor =
            ColorUtil.interpolateRGB(android.graphics.Color.parseColor("#50000000"), android.graphics.Color.parseColor("#00ffffff"), percentage)
        ColorUtil.interpolateRGB(primaryColor, this.resources.getColor(R.color.colorPrimary), percentage)
        val finalColor = ColorUtil.adjustAlpha(color, percentage)
        val finalColor2 = ColorUtil.lighter(color, 1 - percentage)
        findViewById<Toolbar>(R.id.productViewToolbar).setBackgroundColor(finalColor)


        General().setBadge(cartMenuItem, Calvinor.cartTotal, -1)
    }

    /**
     * Inflates the menu, gives the cart item the badge layout that opens Cart on click, and tints
     * the share icon white. It also registers the app bar offset listener that drives changeIcons.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        mainMenu = menu
        General().setBadge(cartMenuItem, 0, -1)
        cartMenuItem = menu.findItem(R.id.action_cart)
        cartMenuItem!!.setActionView(R.layout.badge)
        cartMenuItem!!.actionView.setOnClickListener { startActivity(Intent(this@ProductView, Cart::class.java)) }
        shareMenuItem = menu.findItem(R.id.action_share)
            .setIcon(General().resToDrawable(baseContext, R.drawable.ic_share, Color.parseColor("#ffffff"), 0, 8))
        findViewById<AppBarLayout>(R.id.productViewAppBar).addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            var scrollRange = -1
            var isShow = true

            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                // Collapse fraction is |offset| / totalScrollRange; for example, offset -100 over
                // a range of 400 gives 0.25. Only a changed offset triggers work, and changeIcons
                // is posted to the handler so it runs after this callback returns.
                val offset = Math.abs(verticalOffset).toFloat() / appBarLayout.totalScrollRange
                if (oldPosition != verticalOffset.toFloat()) {
                    oldPosition = verticalOffset.toFloat()
                    Handler().post { changeIcons(offset) }
                    if (scrollRange == -1) {
                        scrollRange = appBarLayout.totalScrollRange
                    }
                }
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_share) {
            val uri = Uri.parse("android.resource://" + packageName + "/drawable/" + "ic_launcher")
            val intent = Intent(Intent.ACTION_SEND)
            intent.putExtra(Intent.EXTRA_TEXT, "Hello")
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.type = "*/*"
            startActivity(intent)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Always returns false, so no navigation item is marked as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return false
    }

    /**
     * Refreshes the badge from Calvinor.cartTotal each time the screen comes back.
     */
    override fun onResume() {
        super.onResume()
        General().setBadge(cartMenuItem, Calvinor.cartTotal, -1)
    }

    /**
     * Back first closes an open gallery and sets the status bar back to colorPrimaryDark. Only
     * when the gallery is not visible does back leave the screen.
     */
    override fun onBackPressed() {
        if (findViewById<RelativeLayout>(R.id.productViewGalleryContainer).visibility ==
            View.VISIBLE) {
            General().changeStatusBarColor(this@ProductView, resources.getColor(R.color.colorPrimaryDark))
            General().hideWithFade(findViewById<RelativeLayout>(R.id.productViewGalleryContainer))
        } else
            super.onBackPressed()
    }

    /**
     * Request 1 restarts the activity on RESULT_OK and finishes it otherwise. Request 2 ends the
     * error animation of Calvinor.lastButtonActive whatever the result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK)
            when (requestCode) {
                1 -> {
                    General().restartActivity(this@ProductView)
                }
                2 -> {
                    AnimatedButton().endErrorAnim(Calvinor.lastButtonActive)
                }
            }
        else when (requestCode) {
            1 -> {
                this@ProductView.finish()
            }
            2 -> {
                AnimatedButton().endErrorAnim(Calvinor.lastButtonActive)
            }
        }
    }

    /**
     * Wraps the base context with ViewPump so its interceptors apply to the views this activity
     * inflates.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }
}
