/*
 * Collects UI and platform helpers used across the app: number formatting, toasts, fades,
 * connection checks, resource lookups by name, bitmap conversion, window tweaks, account reads,
 * and builders that inflate form rows (text inputs, selectors, date pickers, checkboxes, buttons,
 * titles). The row builders share one protocol: child views are found by fixed ids in the inflated
 * layouts, the chosen value is kept in view tags (the row's tag and the inner TextView's tag), and
 * the floating title's "fadeIn"/"fadeOut" tag records its state so a fade runs only when that
 * state flips. Sizes go through getSdp, which maps a number to a dimen resource named like
 * "_50sdp", so every size used must exist as such a resource. Methods call helpers on fresh
 * General() instances, and the only state lives in the views and closures they create.
 */
package ir.calvinor.apl.Helpers

import android.accounts.Account
import android.accounts.AccountManager
import android.animation.ValueAnimator
import android.annotation.TargetApi
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.VectorDrawable
import android.net.Uri
import android.os.Build
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.InputType
import android.text.Layout
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.androidnetworking.error.ANError
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.getkeepsafe.taptargetview.TapTarget
import com.github.florent37.viewanimator.ViewAnimator.animate
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout

import es.dmoral.toasty.Toasty

import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump

import ir.calvinor.apl.Models.AccountDetails
import ir.calvinor.apl.Models.SpinnerItem
import ir.calvinor.apl.NoConnection
import ir.calvinor.apl.R
import ir.calvinor.apl.Utils.CryptLib
import ir.calvinor.apl.Utils.CustomCheckBox
import ir.smartlab.persiandatepicker.PersianDatePicker

import java.io.File
import java.io.InputStream
import java.net.URL
import java.security.MessageDigest
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Date

/**
 * General holds no state apart from the distanceChar constant, so constructing it per call, as the
 * methods here do with General(), costs nothing beyond the allocation.
 */
class General {
    /**
     * Formats with grouping and at most two decimals, swaps each ASCII comma for the Arabic comma,
     * then appends a punctuation space (U+2008, the same as distanceChar) and the currency read
     * from preferences. E.g. 1234567.891 becomes "1،234،567.89" plus the space and currency, in a
     * locale whose grouping separator is a comma, since DecimalFormat takes its symbols from the
     * default locale.
     */
    fun populatePrice(context: Context, amount: Any): String {
        val formatter = DecimalFormat("#,###.##")
        var finalAmount = formatter.format(amount)
        finalAmount = finalAmount.replace(",", "،");
        finalAmount = finalAmount + "\u2008" + Preferences().getPrefs(context).currency
        return finalAmount
    }

    /**
     * Same formatting as populatePrice without the currency: 1500 gives "1،500" and 2.5 gives
     * "2.5". amount must be a Number, or DecimalFormat.format throws IllegalArgumentException.
     */
    fun populateAmount(amount: Any): String {
        val formatter = DecimalFormat("#,###.##")
        var finalAmount = formatter.format(amount)
        finalAmount = finalAmount.replace(",", "،");
        return finalAmount
    }

    /**
     * On API 28+ longVersionCode is used, which also carries versionCodeMajor in its upper 32
     * bits; older APIs give the int versionCode widened to Long.
     */
    fun getAppVersion(context: Context): Long {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        } else {
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toLong()
        }
    }

    /**
     * Registers a global ViewPump interceptor so views inflated through ViewPump afterwards use
     * the light font asset by default, while R.attr.fontPath lets a layout name another font;
     * views inflated before this call keep their fonts.
     */
    fun initCalligraphy() {
        val config = CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/iransans_light.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()

        ViewPump.init(ViewPump.builder()
                .addInterceptor(CalligraphyInterceptor(config))
                .build())
    }

    /**
     * The type picks the Toasty style, and the final true asks Toasty to show its icon; without
     * isShort the toast uses the long duration.
     */
    fun makeToast(context: Context, message: String, type: Enums.ToastType, isShort: Boolean = false) {
        val duration = if (isShort) Toasty.LENGTH_SHORT else Toasty.LENGTH_LONG
        when (type) {
            Enums.ToastType.SUCCESS -> Toasty.success(context, message, duration, true).show()
            Enums.ToastType.INFO -> Toasty.info(context, message, duration, true).show()
            Enums.ToastType.WARNING -> Toasty.warning(context, message, duration, true).show()
            Enums.ToastType.ERROR -> Toasty.error(context, message, duration, true).show()
        }
    }

    /**
     * Hides the progress bar with id loading inside loadingView and reveals each content argument:
     * Views fade in from 0.1 to full alpha over 500 ms, MenuItems only become visible, and nulls
     * or other types are skipped.
     */
    fun loadingFinish(loadingView: View, vararg contentViews: Any?) {
        val loadingProgress: ProgressBar = loadingView.findViewById(R.id.loading)
        loadingProgress.visibility = View.GONE
        contentViews.forEach { contentView ->
            if (contentView is View) {
                contentView.visibility = View.VISIBLE
                contentView.alpha = 0f
                val anim = AlphaAnimation(0.1f, 1.0f).apply {
                    duration = 500
                }
                contentView.alpha = 1.0f
                contentView.startAnimation(anim)
            } else if (contentView is MenuItem) {
                contentView.isVisible = true
            }
        }
    }

    fun showWithFade(vararg views: Any) {
        views.forEach { view ->
            if (view is View) {
                // The zero-duration fade-out first makes the view fully transparent, so the 150 ms
                // fade-in always starts from invisible, even for a view that was already showing.
                animate(view).fadeOut().duration(0).start()
                view.visibility = View.VISIBLE
                animate(view).fadeIn().duration(150).start()
            } else if (view is MenuItem){
                view.isVisible = true
            }
        }
    }

    /**
     * Each view becomes GONE only when its 100 ms fade-out stops, so it keeps its layout space
     * until then; MenuItems are ignored here, unlike in showWithFade.
     */
    fun hideWithFade(vararg views: Any) {
        views.forEach { view ->
            if (view is View) {
                animate(view).fadeOut().duration(100).start().onStop { view.visibility = View.GONE }
            }
        }
    }

    /**
     * Returns true when the caller may go on. With an ANError the answer rests only on its
     * errorDetail being "connectionError"; without one it checks whether a network is available
     * right now. On failure NoConnection is started for a result under requestCode, so the
     * caller's onActivityResult sees that code on return, and false is returned.
     */
    fun handleConnectionErrors(activity: Activity, anError: ANError? = null, requestCode: Int = 1): Boolean {
        val connectionError = (if (anError != null) anError.errorDetail == "connectionError" else !Network().isNetworkAvailable(activity))
        if (connectionError) {
            val noConnection = Intent(activity,
                    NoConnection::class.java)
            noConnection.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            activity.overridePendingTransition(0, 0)
            activity.startActivityForResult(noConnection, requestCode)
            return false
        }
        return true;
    }

    fun enableTouch(activity: Activity) {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    /**
     * FLAG_NOT_TOUCHABLE makes the whole window ignore touches until enableTouch clears it, so
     * each disableTouch needs a matching enableTouch on every path, error paths included.
     */
    fun disableTouch(activity: Activity) {
        activity.window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    /**
     * Relaunches with the activity's own intent, so the same extras arrive again; the NO_ANIMATION
     * flag and overridePendingTransition(0, 0) on both sides of finish remove the transition.
     */
    fun restartActivity(activity: Activity) {
        val intent = activity.intent
        activity.overridePendingTransition(0, 0)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        activity.finish()
        activity.overridePendingTransition(0, 0)
        activity.startActivity(intent)
    }

    /**
     * getIdentifier returns 0 when no drawable has that name, so a caller gets 0 rather than an
     * exception for an unknown name.
     */
    fun getRes(context: Context, resName: String): Int {
        return context.resources.getIdentifier(resName, "drawable", context.packageName)
    }

    /**
     * Maps a number to the pixel size of the dimen named "_" + value + "sdp", so 50 reads
     * "_50sdp". Zero returns 0 px without a lookup. A value with no such resource yields id 0, and
     * getDimensionPixelSize then throws Resources.NotFoundException.
     */
    fun getSdp(context: Context, value: Int): Int {
        if (value == 0) return 0;
        val id: Int = context.resources.getIdentifier("_" + value.toString() + "sdp", "dimen", context.packageName)
        return context.resources.getDimensionPixelSize(id);
    }

    /**
     * String form of the same lookup: "12" reads "_12sdp", and an empty string returns 0.
     */
    fun getSdp(context: Context, value: String): Int {
        if (value == "") return 0;
        val id: Int = context.resources.getIdentifier("_" + value + "sdp", "dimen", context.packageName)
        return context.resources.getDimensionPixelSize(id);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun getBitmap(vectorDrawable: VectorDrawable): Bitmap {
        val bitmap = Bitmap.createBitmap(vectorDrawable.intrinsicWidth,
                vectorDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        vectorDrawable.setBounds(0, 0, canvas.width, canvas.height)
        vectorDrawable.draw(canvas)
        return bitmap
    }

    /**
     * Same rendering for the support library's VectorDrawableCompat.
     */
    private fun getBitmap(vectorDrawable: VectorDrawableCompat): Bitmap {
        val bitmap = Bitmap.createBitmap(vectorDrawable.intrinsicWidth,
                vectorDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        vectorDrawable.setBounds(0, 0, canvas.width, canvas.height)
        vectorDrawable.draw(canvas)
        return bitmap
    }

    /**
     * A BitmapDrawable hands back its own bitmap, so callers must not recycle or mutate it; vector
     * drawables are rendered fresh at intrinsic size. Any other drawable type, or a null drawable,
     * reaches the IllegalArgumentException.
     */
    fun getBitmap(context: Context, @DrawableRes drawableResId: Int): Bitmap {
        val drawable = ContextCompat.getDrawable(context, drawableResId)
        if (drawable is BitmapDrawable) {
            return  drawable.bitmap
        } else if (drawable is VectorDrawableCompat) {
            return getBitmap(drawable)
        } else if (drawable is VectorDrawable) {
            return getBitmap(drawable)
        } else {
            throw IllegalArgumentException("Unsupported drawable type")
        }
    }

    // returns square bitmap with specific target width / height
    fun resizeBitmap(url: String, targetW: Int, targetH: Int): Bitmap {
        // The URL is opened and decoded on the calling thread, so this call blocks until the image
        // has been downloaded.
        val stream: InputStream = URL(url).openStream()
        val bm = BitmapFactory.decodeStream(stream)
        val pWidth = bm.width
        val pHeight = bm.height
        // The crop is the centered square on the shorter edge. E.g. 400×300: retWidth and
        // retHeight are 300, xOffset is 50, and yOffset clamps from -50 to 0, which keeps the
        // middle 300×300.
        val retWidth = if (pHeight > pWidth) pWidth else pHeight
        // For a taller image pHeight - (pHeight - pWidth) is just pWidth, so both branches give
        // the shorter side.
        val retHeight = if (pHeight > pWidth) pHeight - (pHeight - pWidth) else pHeight
        var xOffset = (pWidth - pHeight) / 2
        if (xOffset < 0) {
            xOffset = 0
        }
        var yOffset = (pHeight - pWidth) / 2
        if (yOffset < 0) {
            yOffset = 0
        }
        val bitmapSq = Bitmap.createBitmap(bm, xOffset, yOffset, retWidth, retHeight)
        return Bitmap.createScaledBitmap(bitmapSq, targetW, targetH, true)
    }

    // receives bitmap, scales it to target width / height and recycles the original
    fun resizeBitmap(bm: Bitmap, targetW: Int, targetH: Int): Bitmap {
        val width = bm.width
        val height = bm.height
        val matrix = Matrix()
        // Each axis is scaled on its own, so the aspect ratio is not kept: 100×50 to 200×200 uses
        // factors 2.0 and 4.0.
        matrix.postScale(
                targetW.toFloat() / width,
                targetH.toFloat() / height
        )
        val resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, true
        )
        // After this the bitmap passed in is unusable, so callers may only pass a bitmap that
        // nothing else still draws.
        bm.recycle()
        return resizedBitmap
    }

    /**
     * Inflates a checkbox row whose tag carries id, for whoever reads the rows back. The tap
     * listener is attached only if the box is not disabled at build time, and disabling it later
     * leaves the listener in place. A tap anywhere on the row flips the box's open state.
     */
    fun addCheckboxItem(activity: Activity, text: String, id: String, isChecked: Boolean): View {
        val item: View = activity.layoutInflater.inflate(R.layout.checkbox_item, null, false)
        item.tag = id
        val checkbox: CustomCheckBox = item.findViewById(R.id.checkboxItemCheckBox)
        checkbox.setChecked(isChecked)
        val textView: TextView = item.findViewById(R.id.checkboxItemTextView)
        textView.text = text
        if (!checkbox.isDisabled()) {
            item.setOnClickListener { v ->
                apply {
                    val itemCheckbox: CustomCheckBox = v.findViewById(R.id.checkboxItemCheckBox)
                    itemCheckbox.setChecked(!itemCheckbox.isOpen())
                }
            }
        }
        return item
    }

    /**
     * Like addCheckboxItem but with the simple layout and extra setChecked flags; here the
     * listener is always attached and checks the disabled state at tap time.
     */
    fun addCheckboxSimpleItem(activity: Activity, text: String, id: String, isChecked: Boolean, forceChecked: Boolean = false): View {
        val item: View = activity.layoutInflater.inflate(R.layout.checkbox_simple_item, null, false)
        item.tag = id
        val checkbox: CustomCheckBox = item.findViewById(R.id.checkboxItemCheckBox)
        checkbox.setChecked(isChecked, false)
        val textView: TextView = item.findViewById(R.id.checkboxItemTextView)
        textView.text = text
        item.setOnClickListener { v ->
            apply {
                // With forceChecked, a tap cannot uncheck an already open box, but it can still
                // check a closed one. A disabled box ignores taps, as a tap on the box itself does.
                if (checkbox.isOpen() && forceChecked || checkbox.isDisabled()) {
                    return@setOnClickListener
                }
                val itemCheckbox: CustomCheckBox = v.findViewById(R.id.checkboxItemCheckBox)
                itemCheckbox.setChecked(!itemCheckbox.isOpen(), false, true)
            }
        }
        return item
    }

    /**
     * Bitmap-icon overload; passing 0 as resIcon sends _addSpinnerItem down the bitmap branch.
     */
    fun addSpinnerItem(activity: Activity, id: String, text: String, items: ArrayList<SpinnerItem>, icon: Bitmap, itemChangedListener: OnItemChangedListener? = null): View {
        return _addSpinnerItem(activity, id, text, items, 0, icon, itemChangedListener)
    }

    fun addSpinnerItem(activity: Activity, id: Any, text: String, items: ArrayList<SpinnerItem>, icon: Int, itemChangedListener: OnItemChangedListener? = null): View {
        return _addSpinnerItem(activity, id, text, items, icon, null, itemChangedListener)
    }

    /**
     * Builds a read-only selector row from input_item: the TextView shows the choice and the
     * EditText is hidden. Picking an entry first notifies the listener with the entry's raw id,
     * then writes that id to the row's tag and the TextView's tag and shows its text, and that
     * text change drives the title fade. The labels are copied from items now, so a changed list
     * needs changeSpinnerItems.
     */
    fun _addSpinnerItem(activity: Activity, id: Any, text: String, items: ArrayList<SpinnerItem>, resIcon: Int, bitmapIcon: Bitmap?, itemChangedListener: OnItemChangedListener? = null): View {
        val item: View = activity.layoutInflater.inflate(R.layout.input_item, null, false)
        val inputTextView: TextView = item.findViewById(R.id.inputItemTextView)
        inputTextView.visibility = View.VISIBLE
        val inputEditText: EditText = item.findViewById(R.id.inputItemEditText)
        inputEditText.visibility = View.GONE
        val inputTitle: TextView = item.findViewById(R.id.inputItemTitle)
        // The title starts hidden through an instant fade-out, with its tag set to "fadeOut" to
        // match that state.
        animate(inputTitle).fadeOut().duration(0).start()
        inputTitle.tag = "fadeOut"
        inputTitle.text = text
        // 50 resolves through getSdp to the "_50sdp" dimen, the row height shared by every input
        // row built here.
        item.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, General().getSdp(activity, 50))
        item.tag = id
        inputTextView.hint = text
        inputTextView.typeface = General().getLightTypeface(activity)
        // A non-zero resource id wins and is tinted with a fixed color; otherwise a given bitmap
        // is shown as it is; with neither, the icon is hidden and the EditText gets 10 sdp padding
        // on both sides.
        if (resIcon != 0) {
            item.findViewById<ImageView>(R.id.inputItemIconImage).setImageBitmap(General().resToBitmap(activity, resIcon, Color.parseColor("#BBBBBB")))
        } else if (bitmapIcon != null) {
            item.findViewById<ImageView>(R.id.inputItemIconImage).setImageBitmap(bitmapIcon)
        } else {
            val inputItemIconImage: ImageView = item.findViewById(R.id.inputItemIconImage)
            inputItemIconImage.visibility = View.GONE
            val padding: Int = General().getSdp(activity, 10)
            item.findViewById<EditText>(R.id.inputItemEditText).setPadding(padding, 0, padding, 0)
        }
        // fades the floating title in and out with the selected text
        inputTextView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val itemTitle: TextView = item.findViewById(R.id.inputItemTitle)
                if (s != null && s.isNotEmpty()) {
                    if (itemTitle.tag != "fadeIn") {
                        animate(itemTitle).fadeIn().duration(250).start()
                    }
                    itemTitle.tag = "fadeIn"
                } else {
                    if (itemTitle.tag != "fadeOut") {
                        animate(itemTitle).fadeOut().duration(250).start()
                    }
                    itemTitle.tag = "fadeOut"
                }
            }
        })
        // Labels keep list order, so dialog index i in the click handler maps straight to
        // items[i].
        var itemTexts: Array<CharSequence> = Array(items.size) { "" }
        items.forEachIndexed { index, _ ->
            itemTexts[index] = items[index].text
        }
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setItems(itemTexts) { di, i ->
            if (itemChangedListener != null) {
                General().notifyItemChanged(items[i].id, itemChangedListener)
            }
            item.tag = items[i].id
            val inputTextView: TextView = item.findViewById(R.id.inputItemTextView)
            inputTextView.tag = items[i].id
            inputTextView.text = items[i].text
            di.dismiss()
        }
        // The enabled state is read only once: a row disabled later still opens the dialog, and
        // one built disabled never does.
        if (inputTextView.isEnabled) {
            item.setOnClickListener {
                builder.show()
            }
        }
        return item
    }

    /**
     * Forwards the chosen id to the listener for both selector builders.
     */
    fun notifyItemChanged(value: Any, listener: OnItemChangedListener) {
        listener.onItemChanged(value)
    }

    /**
     * Selects the entry whose id equals value, setting both tags and the shown text. With no match
     * nothing changes, and when several ids match, the last one wins. The listener is not
     * notified.
     */
    fun addSpinnerText(view: View, items: ArrayList<SpinnerItem>, value: String) {
        items.forEachIndexed { index, _ ->
            if (value == items[index].id) {
                view.tag = value
                val inputTextView: TextView = view.findViewById(R.id.inputItemTextView)
                inputTextView.tag = items[index].id
                inputTextView.text = items[index].text
            }
        }
    }

    /**
     * Rebinds an existing selector row to a new list. A non-empty id and text together become the
     * shown default, or else the first item is shown; an empty list leaves the old selection in
     * place. A new dialog and click listener replace the old ones, and the listener is set
     * whatever the enabled state. Unlike _addSpinnerItem, the listener gets the id converted with
     * toString(), and setting the default does not notify it.
     */
    fun changeSpinnerItems(activity: Activity, view: View, items: ArrayList<SpinnerItem>, id: String = "", text: String = "", itemChangedListener: OnItemChangedListener? = null) {
        var itemTexts: Array<CharSequence> = Array(items.size) { "" }
        items.forEachIndexed { index, _ ->
            itemTexts[index] = items[index].text
        }
        if (items.size > 0) {
            // set default value
            if (id.isNotEmpty() && text.isNotEmpty()) {
                view.tag = id
                val inputTextView: TextView = view.findViewById(R.id.inputItemTextView)
                inputTextView.tag = id
                inputTextView.text = text
            } else {
                view.tag = items[0].id
                val inputTextView: TextView = view.findViewById(R.id.inputItemTextView)
                inputTextView.tag = items[0].id
                inputTextView.text = items[0].text
            }
        }
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setItems(itemTexts) { di, i ->
            if (itemChangedListener != null) {
                General().notifyItemChanged(items[i].id.toString(), itemChangedListener)
            }
            view.tag = items[i].id
            val inputTextView: TextView = view.findViewById(R.id.inputItemTextView)
            inputTextView.tag = items[i].id
            inputTextView.text = items[i].text
            di.dismiss()
        }
        view.setOnClickListener {
            builder.show()
        }
    }

    /**
     * Bitmap-icon overload; 0 as resIcon selects the bitmap branch.
     */
    fun addDateItem(activity: Activity, hint: String, icon: Bitmap): View {
        return _addDateItem(activity, hint, 0, icon)
    }

    fun addDateItem(activity: Activity, hint: String, icon: Int): View {
        return _addDateItem(activity, hint, icon, null)
    }

    /**
     * Builds a date row. Tapping it opens a single dialog, created once, with a PersianDatePicker
     * that starts at today; because that dialog and picker are reused, it reopens on whatever date
     * was last shown. The neutral button writes the picker's short Persian date into the
     * TextView's tag and text, and that text change fades the title in. Closing the dialog another
     * way leaves the row unchanged.
     */
    fun _addDateItem(activity: Activity, text: String, resIcon: Int, bitmapIcon: Bitmap?): View {
        val item: View = activity.layoutInflater.inflate(R.layout.input_item, null, false)
        val inputTextView: TextView = item.findViewById(R.id.inputItemTextView)
        inputTextView.visibility = View.VISIBLE
        val inputEditText: EditText = item.findViewById(R.id.inputItemEditText)
        inputEditText.visibility = View.GONE
        item.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, General().getSdp(activity, 50))
        inputTextView.hint = text
        inputTextView.typeface = General().getLightTypeface(activity)
        val inputTitle: TextView = item.findViewById(R.id.inputItemTitle)
        animate(inputTitle).fadeOut().duration(0).start()
        inputTitle.tag = "fadeOut"
        inputTitle.text = text
        if (resIcon != 0) {
            item.findViewById<ImageView>(R.id.inputItemIconImage).setImageBitmap(General().resToBitmap(activity, resIcon, Color.parseColor("#BBBBBB")))
        } else if (bitmapIcon != null) {
            item.findViewById<ImageView>(R.id.inputItemIconImage).setImageBitmap(bitmapIcon)
        } else {
            val inputItemIconImage: ImageView = item.findViewById(R.id.inputItemIconImage)
            inputItemIconImage.visibility = View.GONE
            val padding: Int = General().getSdp(activity, 10)
            item.findViewById<EditText>(R.id.inputItemEditText).setPadding(padding, 0, padding, 0)
        }
        val picker = PersianDatePicker(activity)
        picker.setDisplayDate(Date())
        val container = LinearLayout(activity)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        container.gravity = Gravity.CENTER
        container.layoutParams = params
        container.addView(picker)
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setView(container)
        builder.setNeutralButton("تایید") { _, _ ->
            val dateTextView: TextView = item.findViewById(R.id.inputItemTextView)
            // The tag holds the date the forms send.
            dateTextView.tag = picker.displayPersianDate.persianShortDate
            dateTextView.text = picker.displayPersianDate.persianShortDate
        }
        val dialog = builder.create()
        // Same rule as the selector row: the enabled state is read once, at build time.
        if (inputTextView.isEnabled) {
            item.setOnClickListener {
                dialog.show()
            }
        }
        // fades the floating title in and out with the picked date
        inputTextView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val itemTitle: TextView = item.findViewById(R.id.inputItemTitle)
                if (s != null && s.isNotEmpty()) {
                    if (itemTitle.tag != "fadeIn") {
                        animate(itemTitle).fadeIn().duration(250).start()
                    }
                    itemTitle.tag = "fadeIn"
                } else {
                    if (itemTitle.tag != "fadeOut") {
                        animate(itemTitle).fadeOut().duration(250).start()
                    }
                    itemTitle.tag = "fadeOut"
                }
            }
        })
        return item
    }

    /**
     * Bitmap-icon overload; the defaults give a right-aligned plain text field with no length
     * limit.
     */
    fun addInputItem(
            activity: Activity,
            hint: String,
            icon: Bitmap,
            isRtl: Boolean = false,
            gravity: Enums.InputGravity = Enums.InputGravity.RIGHT,
            inputMethod: Enums.InputMethod = Enums.InputMethod.TEXT,
            maxLength: Int = 0,
            letterSpacing: Boolean = false,
            isBold: Boolean = false,
            height: Int = 0
    ): View {
        return _addInputItem(activity, hint, 0, icon, isRtl, gravity, inputMethod, maxLength, letterSpacing, isBold, height)
    }

    /**
     * Resource-icon overload; resToBitmap tints the icon.
     */
    fun addInputItem(
            activity: Activity,
            hint: String,
            icon: Int,
            isRtl: Boolean = false,
            gravity: Enums.InputGravity = Enums.InputGravity.RIGHT,
            inputMethod: Enums.InputMethod = Enums.InputMethod.TEXT,
            maxLength: Int = 0,
            letterSpacing: Boolean = false,
            isBold: Boolean = false,
            height: Int = 0
    ): View {
        return _addInputItem(activity, hint, icon, null, isRtl, gravity, inputMethod, maxLength, letterSpacing, isBold, height)
    }

    /**
     * Builds an editable row from input_item with the TextView hidden. Icon, length limit, input
     * type and sizes are set once here. Alignment, text direction, font weight and letter spacing
     * are set in afterTextChanged on every edit, so outside multiline the layout's own gravity
     * holds until the first edit.
     */
    private fun _addInputItem(
            activity: Activity,
            hint: String,
            resIcon: Int,
            bitmapIcon: Bitmap?,
            isRtl: Boolean = false,
            gravity: Enums.InputGravity = Enums.InputGravity.RIGHT,
            inputMethod: Enums.InputMethod = Enums.InputMethod.TEXT,
            maxLength: Int = 0,
            letterSpacing: Boolean = false,
            isBold: Boolean = false,
            height: Int = 0
    ): View {
        val item: View = activity.layoutInflater.inflate(R.layout.input_item, null, false)
        val inputTextView: TextView = item.findViewById(R.id.inputItemTextView)
        inputTextView.visibility = View.GONE
        val inputEditText: EditText = item.findViewById(R.id.inputItemEditText)
        inputEditText.visibility = View.VISIBLE
        inputEditText.typeface = General().getLightTypeface(activity)
        val inputTitle: TextView = item.findViewById(R.id.inputItemTitle)
        animate(inputTitle).fadeOut().duration(0).start()
        inputTitle.tag = "fadeOut"
        inputTitle.text = hint
        item.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, General().getSdp(activity, 50))
        inputEditText.hint = hint
        if (resIcon != 0) {
            item.findViewById<ImageView>(R.id.inputItemIconImage).setImageBitmap(General().resToBitmap(activity, resIcon, Color.parseColor("#BBBBBB")))
        } else if (bitmapIcon != null) {
            item.findViewById<ImageView>(R.id.inputItemIconImage).setImageBitmap(bitmapIcon)
        } else {
            val inputItemIconImage: ImageView = item.findViewById(R.id.inputItemIconImage)
            inputItemIconImage.visibility = View.GONE
            val padding: Int = General().getSdp(activity, 10)
            item.findViewById<EditText>(R.id.inputItemEditText).setPadding(padding, 0, padding, 0)
        }
        // Multiline rows never show the icon, even when one was passed.
        if (inputMethod == Enums.InputMethod.MULTILINE) {
            val inputItemIconImage: ImageView = item.findViewById(R.id.inputItemIconImage)
            inputItemIconImage.visibility = View.GONE
        }
        // LengthFilter(0) would block all input, so 0 means no limit; assigning filters replaces
        // any filters the layout set.
        if (maxLength > 0) {
            item.findViewById<EditText>(R.id.inputItemEditText).filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
        }
        when (inputMethod) {
            Enums.InputMethod.EMAIL -> {
                inputEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                inputEditText.isSingleLine = false
            }
            Enums.InputMethod.TEXT -> {
                inputEditText.inputType = InputType.TYPE_CLASS_TEXT
                inputEditText.isSingleLine = false
            }
            Enums.InputMethod.NUMBER -> {
                inputEditText.inputType = InputType.TYPE_CLASS_NUMBER
                inputEditText.isSingleLine = false
            }
            // Password only adds the masking transformation; the input type stays whatever the
            // layout set.
            Enums.InputMethod.PASSWORD -> {
                inputEditText.transformationMethod = PasswordTransformationMethod()
            }
            Enums.InputMethod.MULTILINE -> {
                // A default multiline field is 80 sdp tall inside a 92 sdp row. A custom height h
                // gives h and h + 12, so 60 needs both "_60sdp" and "_72sdp" to exist.
                if (height == 0) {
                    item.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, General().getSdp(activity, 92))
                    inputEditText.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, General().getSdp(activity, 80))
                } else {
                    item.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, General().getSdp(activity, height + 12))
                    inputEditText.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, General().getSdp(activity, height))
                }
                inputEditText.inputType = InputType.TYPE_CLASS_TEXT
                inputEditText.maxLines = 1000
                inputEditText.isSingleLine = false
            }
        }
        // This is the vertical part of the gravity: centered for single-line kinds and TOP for
        // multiline, so text starts at the first line. The watcher combines it with the horizontal
        // part.
        var gravityPadding: Int = Gravity.CENTER_VERTICAL
        if (inputMethod == Enums.InputMethod.MULTILINE) {
            gravityPadding = Gravity.TOP
            if (isRtl) {
                inputEditText.gravity = gravityPadding or Gravity.RIGHT
            } else {
                inputEditText.gravity = gravityPadding or Gravity.LEFT
            }
        }
        item.findViewById<EditText>(R.id.inputItemEditText).addTextChangedListener(object : TextWatcher {
            // With isBold the text switches to the normal weight while non-empty and back to light
            // when cleared, so the hint is always light.
            override fun afterTextChanged(s: Editable?) {
                val inputEditText: EditText = item.findViewById(R.id.inputItemEditText)
                if (s != null) {
                    if (s.toString().isNotEmpty()) {
                        if (isBold) {
                            inputEditText.typeface = General().getNormalTypeface(activity)
                        } else {
                            inputEditText.typeface = General().getLightTypeface(activity)
                        }
                    } else {
                        inputEditText.typeface = General().getLightTypeface(activity)
                    }
                } else {
                    inputEditText.typeface = General().getLightTypeface(activity)
                }

                // Letter spacing of 0.1 em applies to non-empty text when letterSpacing is set or
                // the field is LTR. It resets to 0 when the field empties, so hints are never
                // spaced.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (letterSpacing || !isRtl) {
                        if (s != null && s.toString().isNotEmpty()) {
                            item.findViewById<EditText>(R.id.inputItemEditText).letterSpacing = 0.1f
                        } else {
                            item.findViewById<EditText>(R.id.inputItemEditText).letterSpacing = 0.0f
                        }
                    }
                }
                // RTL fields with text follow the requested side with RTL direction, and when
                // empty the hint sits centered or right. LTR fields with text sit centered or left
                // with LTR direction, and when empty the hint follows the requested side. E.g. an
                // LTR field with gravity RIGHT shows its hint on the right but left-aligns typed
                // text.
                if (isRtl) {
                    if (s != null && s.toString().isNotEmpty()) {
                        if (gravity == Enums.InputGravity.LEFT) {
                            inputEditText.gravity = gravityPadding or Gravity.LEFT
                        } else if (gravity == Enums.InputGravity.RIGHT) {
                            inputEditText.gravity = gravityPadding or Gravity.RIGHT
                        } else if (gravity == Enums.InputGravity.CENTER) {
                            inputEditText.gravity = gravityPadding or Gravity.CENTER_HORIZONTAL
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            inputEditText.textDirection = View.TEXT_DIRECTION_RTL
                        }
                    } else {
                        if (gravity == Enums.InputGravity.CENTER) {
                            inputEditText.gravity = gravityPadding + Gravity.CENTER
                        } else {
                            inputEditText.gravity = gravityPadding or Gravity.RIGHT
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            inputEditText.textDirection = View.TEXT_DIRECTION_RTL
                        }
                    }
                } else {
                    if (s != null && s.toString().isNotEmpty()) {
                        if (gravity == Enums.InputGravity.CENTER) {
                            inputEditText.gravity = gravityPadding + Gravity.CENTER
                        } else {
                            inputEditText.gravity = gravityPadding or Gravity.LEFT
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            inputEditText.textDirection = View.TEXT_DIRECTION_LTR
                        }
                    } else {
                        if (gravity == Enums.InputGravity.LEFT) {
                            inputEditText.gravity = gravityPadding or Gravity.LEFT
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                inputEditText.textDirection = View.TEXT_DIRECTION_LTR
                            }
                        } else if (gravity == Enums.InputGravity.RIGHT) {
                            inputEditText.gravity = gravityPadding or Gravity.RIGHT
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                inputEditText.textDirection = View.TEXT_DIRECTION_RTL
                            }
                        } else if (gravity == Enums.InputGravity.CENTER) {
                            inputEditText.gravity = gravityPadding or Gravity.CENTER_HORIZONTAL
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                inputEditText.textDirection = View.TEXT_DIRECTION_RTL
                            }
                        }
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // The title fades in when the field has text and out when it is cleared; the tag check
            // stops each keystroke from restarting the fade.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val inputEditText: EditText = item.findViewById(R.id.inputItemEditText)
                if (inputEditText.text.toString().isNotEmpty()) {
                    val inputTitle: TextView = item.findViewById(R.id.inputItemTitle)
                    if (inputTitle.tag != "fadeIn") {
                        animate(item.findViewById<TextView>(R.id.inputItemTitle)).fadeIn().duration(250).start()
                    }
                    inputTitle.tag = "fadeIn"
                } else {
                    val inputTitle: TextView = item.findViewById(R.id.inputItemTitle)
                    if (inputTitle.tag != "fadeOut") {
                        animate(item.findViewById<TextView>(R.id.inputItemTitle)).fadeOut().duration(250).start()
                    }
                    inputTitle.tag = "fadeOut"
                }
            }

        })
        // Multiline fields get an 11 sdp top padding, and the other three sides keep what the
        // layout or the icon branch set.
        if (inputMethod == Enums.InputMethod.MULTILINE) {
            val inputEditText: EditText = item.findViewById(R.id.inputItemEditText)
            inputEditText.setPadding(inputEditText.paddingLeft, General().getSdp(activity, 11), inputEditText.paddingRight, inputEditText.paddingBottom)
        }
        return item
    }

    /**
     * Builds a title row: an empty title hides the title view, and a non-empty subtitle shows the
     * subtitle view. Margins are applied as raw pixels, not through getSdp as in addButton.
     * viewMargins takes left, right, top, bottom, so the default viewMargins(0,0,5,0) is a 5 px
     * top margin.
     */
    fun addFormTitle(activity: Activity, title: String, subtitle: String = "", titleMargins: viewMargins = viewMargins(0,0,5,0)): View {
        val item: View = activity.layoutInflater.inflate(R.layout.title_item, null, false)
        val itemTitle: TextView = item.findViewById(R.id.titleItemTextView)
        itemTitle.text = title
        val params = itemTitle.layoutParams as LinearLayout.LayoutParams
        params.setMargins(titleMargins.left, titleMargins.top, titleMargins.right, titleMargins.bottom)
        if (title.isEmpty()) {
            val titleItemTextView: TextView = item.findViewById(R.id.titleItemTextView)
            titleItemTextView.visibility = View.GONE
        }
        if (subtitle.isNotEmpty()) {
            val subTitleItemTextView: TextView = item.findViewById(R.id.subTitleItemTextView)
            subTitleItemTextView.visibility = View.VISIBLE
            subTitleItemTextView.text = subtitle
        }
        return item
    }

    /**
     * MEDIUM gives a 30 sdp height, 12 sdp text and an 18 sdp icon with a 7 sdp left margin. LARGE
     * gives 40, 14, 24 and 10. Any other size leaves 0, which getSdp turns into 0 px, with a 10
     * sdp icon margin. Margins are sdp steps, so viewMargins(10, 10, 5, 0) reads "_10sdp" and
     * "_5sdp". Colors outside the four listed keep the layout's background.
     */
    fun addButton(activity: Activity, text: String, size: Enums.ButtonSize, color: Enums.ButtonColor, rounded: Boolean = true, margins: viewMargins = viewMargins(0,0,0,0), imageResource: Int = 0, animated: Boolean = false, useCompatPadding: Boolean = false): View {
        val item: View = activity.layoutInflater.inflate(R.layout.button, null, false)
        val button: CardView = item.findViewById(R.id.buttonCard)
        button.useCompatPadding = useCompatPadding
        // Flat buttons lose the corner radius, the elevation and the card's bottom margin.
        if (!rounded) {
            val button: CardView = item.findViewById(R.id.buttonCard)
            button.radius = 0f
            button.cardElevation = 0f
            val params: RelativeLayout.LayoutParams = button.layoutParams as RelativeLayout.LayoutParams
            params.bottomMargin = 0
        }
        if (animated) {
            // The circle grows from 1 to 1200 px every 4 seconds and repeats while the button is in
            // a window. Its size is written straight into layoutParams, so requestLayout is needed
            // for each frame to show.
            val valueAnimator = ValueAnimator.ofInt(1, 1200)
            valueAnimator.duration = 4000
            valueAnimator.repeatCount = ValueAnimator.INFINITE
            valueAnimator.addUpdateListener { animation ->
                val animatedValue = animation.animatedValue as Int
                val animCircle: View = item.findViewById(R.id.buttonAnimCircle)
                animCircle.layoutParams.width = animatedValue
                animCircle.layoutParams.height = animatedValue
                animCircle.requestLayout()
            }
            // The animator runs as soon as it is built. Attaching restarts it only if it is not
            // already started, and detaching cancels it, so its updates stop while the button is
            // off the window.
            valueAnimator.start()
            item.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) { if (!valueAnimator.isStarted) valueAnimator.start() }
                override fun onViewDetachedFromWindow(v: View) = valueAnimator.cancel()
            })
            val animCircle: View = item.findViewById(R.id.buttonAnimCircle)
            animCircle.visibility = View.VISIBLE
        }
        when (color) {
            Enums.ButtonColor.GREEN -> {
                item.findViewById<FrameLayout>(R.id.buttonContainer).setBackgroundColor(activity.resources.getColor(R.color.button1))
            }
            Enums.ButtonColor.BLUE -> {
                item.findViewById<FrameLayout>(R.id.buttonContainer).setBackgroundColor(activity.resources.getColor(R.color.button2))
            }
            Enums.ButtonColor.RED -> {
                item.findViewById<FrameLayout>(R.id.buttonContainer).setBackgroundColor(activity.resources.getColor(R.color.button3))
            }
            Enums.ButtonColor.PINK -> {
                item.findViewById<FrameLayout>(R.id.buttonContainer).setBackgroundColor(activity.resources.getColor(R.color.button4))
            }
            else -> {
            }
        }
        var buttonSize = 0;
        if (size == Enums.ButtonSize.MEDIUM) {
            buttonSize = 30
        } else if (size == Enums.ButtonSize.LARGE) {
            buttonSize = 40
        }
        val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, General().getSdp(activity, buttonSize))
        params.setMargins(General().getSdp(activity, margins.left), General().getSdp(activity, margins.top), General().getSdp(activity, margins.right), General().getSdp(activity, margins.bottom))
        item.layoutParams = params
        var textSize = 0;
        if (size == Enums.ButtonSize.MEDIUM) {
            textSize = 12
        } else if (size == Enums.ButtonSize.LARGE) {
            textSize = 14
        }
        var logoSize = 0;
        if (size == Enums.ButtonSize.MEDIUM) {
            logoSize = 18
        } else if (size == Enums.ButtonSize.LARGE) {
            logoSize = 24
        }
        // The text size is set in raw pixels from the sdp dimen, so it does not follow the user's
        // font scale.
        item.findViewById<TextView>(R.id.buttonText).setTextSize(TypedValue.COMPLEX_UNIT_PX, General().getSdp(activity, textSize).toFloat())
        val buttonText: TextView = item.findViewById(R.id.buttonText)
        buttonText.text = text
        var buttonIcon: ImageView? = null
        var foundIcon: Boolean = true;
        if (imageResource != 0) {
            item.findViewById<ImageView>(R.id.buttonIcon).setImageResource(imageResource)
            buttonIcon = item.findViewById(R.id.buttonIcon)
        } else {
            val buttonIconTemp: ImageView = item.findViewById(R.id.buttonIcon)
            buttonIconTemp.visibility = View.GONE
            foundIcon = false;
        }
        // Icon size and margin are applied only when imageResource is non-zero; otherwise the icon
        // view is already gone.
        if (foundIcon && buttonIcon != null) {
            val buttonIconParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(General().getSdp(activity, logoSize), General().getSdp(activity,logoSize))
            if (size == Enums.ButtonSize.MEDIUM) {
                buttonIconParams.leftMargin = General().getSdp(activity, 7)
            } else {
                buttonIconParams.leftMargin = General().getSdp(activity, 10)
            }
            val buttonIcon: ImageView = item.findViewById(R.id.buttonIcon)
            buttonIcon.layoutParams = buttonIconParams
        }
        return item
    }

    /**
     * The resource icon is tinted with a fixed color through resToBitmap. clickable only marks the
     * card clickable, and no click listener is set here.
     */
    fun addDetailItem(activity: Activity, title: String, value: String, icon: Int, clickable: Boolean = false): View {
        val item: View = activity.layoutInflater.inflate(R.layout.detail_item, null, false)
        if (clickable) {
            val card: CardView = item.findViewById(R.id.detailCardView)
            card.isClickable = true
        }
        val detailTitle: TextView = item.findViewById(R.id.detailTitle)
        detailTitle.text = title
        val detailValue: TextView = item.findViewById(R.id.detailValue)
        detailValue.text = value
        item.findViewById<ImageView>(R.id.detailIcon).setImageBitmap(resToBitmap(activity, icon, Color.parseColor("#888888")))
        return item
    }

    /**
     * The bitmap form shows the icon untinted and has no clickable option.
     */
    fun addDetailItem(activity: Activity, title: String, value: String, icon: Bitmap): View {
        val item: View = activity.layoutInflater.inflate(R.layout.detail_item, null, false)
        val detailTitle: TextView = item.findViewById(R.id.detailTitle)
        detailTitle.text = title
        val detailValue: TextView = item.findViewById(R.id.detailValue)
        detailValue.text = value
        item.findViewById<ImageView>(R.id.detailIcon).setImageBitmap(icon)
        return item
    }

    /**
     * Replaces the current primary clip with a plain-text clip labelled "Copied".
     */
    fun copyToClipboard(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Copied", text)
        clipboard.setPrimaryClip(clip)
    }

    /**
     * A count of 0 hides the badge text, and any other count, negatives included, shows it. The
     * icon is recolored with SRC_IN, so only its shape is kept. A null item is ignored; the action
     * view must contain cartBadgeText and cartBadgeIcon.
     */
    fun setBadge(item: MenuItem?, count: Int, iconColor: Int) {
        if (item != null) {
            val badgeText: TextView = item.actionView.findViewById(R.id.cartBadgeText)
            if (count == 0) {
                badgeText.visibility = View.GONE
            } else {
                badgeText.visibility = View.VISIBLE
            }
            badgeText.text = count.toString()
            item.actionView.findViewById<ImageView>(R.id.cartBadgeIcon).setColorFilter(iconColor, PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * Returns the account's "id" user data passed through CryptLib().encrypt, or "" when no
     * account of the expected type exists.
     */
    fun getUserId(context: Context): String {
        return if (General().getAccount(context) != null) {
            CryptLib().encrypt(AccountManager.get(context).getUserData(General().getAccount(context), "id"))
        } else {
            ""
        }
    }

    /**
     * The session id comes from Preferences.
     */
    fun getSessionId(context: Context): String {
        return Preferences().getSessionId(context)
    }

    // builds a tel: uri, encoding every '#' of the code
    fun ussdToCallable(ussd: String): Uri {
        var uriString = ""
        if (!ussd.startsWith("tel:")) {
            uriString += "tel:"
        }
        for (c in ussd.toCharArray()) {
            if (c == '#') {
                uriString += Uri.encode("#")
            } else {
                uriString += c
            }
        }
        return Uri.parse(uriString)
    }

    /**
     * Shows a one-button dialog whose message is right-aligned, light-font and justified on API
     * 26+. messageDialogReady builds the same view but returns the builder unshown, so callers can
     * add buttons before showing it.
     */
    fun messageDialog(activity: Activity, message: String) {
        val builder = AlertDialog.Builder(activity)
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        val padding = General().getSdp(activity, 18)
        val messageText = TextView(activity)
        messageText.text = message
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            messageText.justificationMode = Layout.JUSTIFICATION_MODE_INTER_WORD
        }
        messageText.setPadding(padding, padding, padding, 0)
        messageText.gravity = Gravity.RIGHT
        messageText.setTextColor(Color.DKGRAY)
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, General().getSdp(activity, 12).toFloat())
        messageText.typeface = General().getLightTypeface(activity)
        // Line spacing is adjusted so that each line is 20 sdp tall.
        setLineHeight(activity, messageText, 20)
        val textParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        textParams.bottomMargin = General().getSdp(activity, 10)
        layout.addView(messageText)
        builder.setView(layout)
        builder.setNeutralButton("متوجه شدم") { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    /**
     * Same view and button as messageDialog; nothing appears until the caller shows the returned
     * builder.
     */
    fun messageDialogReady(activity: Activity, message: String): AlertDialog.Builder {
        val builder = AlertDialog.Builder(activity)
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        val padding = General().getSdp(activity, 18)
        val messageText = TextView(activity)
        messageText.text = message
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            messageText.justificationMode = Layout.JUSTIFICATION_MODE_INTER_WORD
        }
        messageText.setPadding(padding, padding, padding, 0)
        messageText.gravity = Gravity.RIGHT
        messageText.setTextColor(Color.DKGRAY)
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, General().getSdp(activity, 12).toFloat())
        messageText.typeface = General().getLightTypeface(activity)
        setLineHeight(activity, messageText, 20)
        val textParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        textParams.bottomMargin = General().getSdp(activity, 10)
        layout.addView(messageText)
        builder.setView(layout)
        builder.setNeutralButton("متوجه شدم") { dialog, _ -> dialog.dismiss() }
        return builder
    }

    // rejects picked images larger than 10 MB or unreadable ones
    fun checkImageSize(activity: Activity?, data: Intent): Boolean {
        val uri: Uri = data.data!!
        val scheme: String = uri.scheme!!
        if (scheme == "content") {
            try {
                val stream: InputStream = activity!!.contentResolver.openInputStream(uri)!!
                // available() tells only what can be read without blocking, so the stream is read
                // through to count its bytes.
                val buffer = ByteArray(8192)
                val size = stream.use { generateSequence { it.read(buffer).takeIf { n -> n >= 0 } }.sumOf { n -> n.toLong() } }
                // Integer division in KB: 10,486,783 bytes gives 10240 and passes, while
                // 10,486,784 gives 10241 and is rejected.
                if (size / 1024 > 10240) {
                    General().makeToast(activity, "\u062d\u062c\u0645 \u062a\u0635\u0648\u06cc\u0631 \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u062f\u0647 \u0646\u0628\u0627\u06cc\u062f \u0628\u06cc\u0634\u062a\u0631 \u0627\u0632 10 \u0645\u06af\u0627\u0628\u0627\u06cc\u062a \u0628\u0627\u0634\u062f!", Enums.ToastType.ERROR, false)
                    return false
                }
            } catch (e: Exception) {
                General().makeToast(activity!!, "\u062a\u0635\u0648\u06cc\u0631 \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u062f\u0647 \u062e\u0631\u0627\u0628 \u0627\u0633\u062a!", Enums.ToastType.ERROR, false)
                return false
            }
        } else if (scheme == "file") {
            val path: String = uri.path!!
            try {
                // File.length() returns 0 for a path that does not exist, so such a uri passes
                // this check.
                if (File(path).length() / 1024 > 10240) {
                    General().makeToast(activity!!, "\u062d\u062c\u0645 \u062a\u0635\u0648\u06cc\u0631 \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u062f\u0647 \u0646\u0628\u0627\u06cc\u062f \u0628\u06cc\u0634\u062a\u0631 \u0627\u0632 10 \u0645\u06af\u0627\u0628\u0627\u06cc\u062a \u0628\u0627\u0634\u062f!", Enums.ToastType.ERROR, false)
                    return false
                }
            } catch (e: Exception) {
                General().makeToast(activity!!, "\u062a\u0635\u0648\u06cc\u0631 \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u062f\u0647 \u062e\u0631\u0627\u0628 \u0627\u0633\u062a!", Enums.ToastType.ERROR, false)
                return false
            }
        }
        return true
    }

    /**
     * Shows a caller's view with a single dismissing neutral button; the view must not already
     * have a parent, or adding it to the dialog throws.
     */
    fun customDialog(activity: Activity, view: View) {
        val builder = AlertDialog.Builder(activity)
        builder.setView(view)
        builder.setNeutralButton("متوجه شدم") { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    /**
     * Draws the drawable into a transparent ARGB bitmap that is larger by padding sdp in each
     * dimension, placing the image at (padding, padding), so the extra space appears only on the
     * left and top. A non-zero tint uses SRC_IN, keeping the image's alpha and replacing its
     * color, while tint 0 leaves it untinted. A non-zero size then scales the result to a
     * size×size sdp square through resizeBitmap, which recycles the intermediate bitmap. E.g. a
     * 48×48 icon with padding mapping to 8 px gives 56×56 before scaling.
     */
    fun resToBitmap(context: Context, icon: Int, tintColor: Int = 0, size: Int = 0, padding: Int = 0): Bitmap {
        val primaryBitmap: Bitmap = getBitmap(context, icon)
        var resultBitmap = Bitmap.createBitmap(
                primaryBitmap.width + General().getSdp(context, padding),
                primaryBitmap.height + General().getSdp(context, padding),
                Bitmap.Config.ARGB_8888
        )
        val paint = Paint()
        if (tintColor != 0) {
            paint.colorFilter = PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
        }
        val comboImage = Canvas(resultBitmap)
        // Alpha 0 clears the canvas to fully transparent; the RGB values have no effect.
        comboImage.drawARGB(0, 255, 255, 255)
        comboImage.drawBitmap(primaryBitmap, General().getSdp(context, padding).toFloat(), General().getSdp(context, padding).toFloat(), paint)
        if (size != 0) {
            resultBitmap = General().resizeBitmap(resultBitmap, General().getSdp(context, size), General().getSdp(context, size))
        }
        return resultBitmap
    }

    /**
     * Wraps resToBitmap's result for places that take a Drawable, such as the toolbar icons below.
     */
    fun resToDrawable(context: Context, icon: Int, tintColor: Int = 0, size: Int = 0, padding: Int = 0): Drawable {
        return BitmapDrawable(context.resources, resToBitmap(context, icon, tintColor, size, padding))
    }

    /**
     * The constructor order is left, right, top, bottom, unlike Android's setMargins(left, top,
     * right, bottom).
     */
    class viewMargins(val left: Int, val right: Int, val top: Int, val bottom: Int)

    /**
     * The flag lets the window paint the status bar background itself, which statusBarColor needs;
     * below API 21 nothing happens.
     */
    fun changeStatusBarColor(activity: Activity, color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            activity.window.statusBarColor = color
        }
    }

    /**
     * With full, content is laid out behind the status bar: API 19–20 uses the translucent-status
     * flag, while API 21+ clears that flag and paints the bar transparent instead. Without full
     * only the bar color becomes transparent, and content stays below the bar.
     */
    fun setStatusbarTransparent(activity: Activity, full: Boolean) {
        if (full) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                setWindowFlag(activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                val w: Window = activity.window
                w.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setWindowFlag(activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
                activity.window.statusBarColor = Color.TRANSPARENT
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.window.statusBarColor = Color.TRANSPARENT
            }
        }
    }

    /**
     * Sets or clears only the given bits and writes the attributes back, since changes to the
     * returned LayoutParams take effect only once passed to setAttributes.
     */
    fun setWindowFlag(activity: Activity, bits: Int, on: Boolean) {
        val win: Window = activity.window
        val winParams: WindowManager.LayoutParams = win.attributes
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        win.attributes = winParams
    }

    /**
     * Returns the theme's actionBarSize in pixels, or 0 when the theme does not resolve it.
     */
    fun getActionbarHeight(activity: Activity): Int {
        var actionbarHeight = 0
        val tv = TypedValue()
        if (activity.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionbarHeight = TypedValue.complexToDimensionPixelSize(tv.data, activity.resources.displayMetrics)
        }
        return actionbarHeight
    }

    /**
     * Forces RTL layout on the window's whole view tree, whatever the device locale.
     */
    fun forceRTL(window: Window) {
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
    }

    /**
     * A call with only activity and toolbar resolves here, because Kotlin prefers a candidate that
     * uses no default arguments; the color defaults on the next two overloads are therefore never
     * used.
     */
    fun setupToolbar(activity: Activity, toolbar: Toolbar) {
        // The back arrow is tinted with the given color, scaled to 24 sdp, with no padding.
        toolbar.navigationIcon = resToDrawable(activity, R.drawable.ic_arrow_right, Color.parseColor("#ffffff"), 24, 0)
    }

    fun setupToolbar(activity: Activity, toolbar: Toolbar, color: String = "#ffffff") {
        toolbar.navigationIcon = resToDrawable(activity, R.drawable.ic_arrow_right, Color.parseColor(color), 24, 0)
    }

    /**
     * A color of 0 means no tint in resToBitmap, so the arrow keeps its drawable's own color.
     */
    fun setupToolbar(activity: Activity, toolbar: Toolbar, color: Int = 0) {
        toolbar.navigationIcon = resToDrawable(activity, R.drawable.ic_arrow_right, color, 24, 0)
    }

    /**
     * Same back arrow as setupToolbar, tinted a fixed darker color.
     */
    fun darkenToolbar(activity: Activity, toolbar: Toolbar) {
        toolbar!!.navigationIcon = resToDrawable(activity, R.drawable.ic_arrow_right, Color.parseColor("#555555"), 24, 0)
    }

    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        var view: View? = activity.currentFocus
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = View(activity)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Returns the default display's metrics in pixels as [width, height].
     */
    fun getWindowSize(activity: Activity): IntArray {
        val dm = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(dm)
        val width: Int = dm.widthPixels
        val height: Int = dm.heightPixels
        return intArrayOf(width, height)
    }

    /**
     * Parses the HTML and returns the text with tags removed; API 24+ uses the legacy mode flag
     * explicitly.
     */
    fun stripHtml(html: String): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString()
        } else Html.fromHtml(html).toString()
    }

    /**
     * getFontMetricsInt(null) returns the font's recommended line spacing in px, so the extra
     * spacing is the target height minus that value. E.g. 20 sdp at 40 px with a 33 px font line
     * gives 7 px extra, and a font taller than the target gives negative spacing that tightens the
     * lines.
     */
    fun setLineHeight(context: Context, textView: TextView, lineHeight: Int) {
        val metrics = textView.paint.getFontMetricsInt(null)
        val lineSpacingExtra = General().getSdp(context, lineHeight) - metrics
        textView.setLineSpacing(lineSpacingExtra.toFloat(), 1f)
    }

    fun changeProgressBarColor(context: Context, progressBar: ProgressBar) {
        // Tints the indeterminate animation white with SRC_IN.
        progressBar.indeterminateDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
    }

    /**
     * Each call loads a new Typeface from assets, and nothing is cached here; the same holds for
     * the three loaders below.
     */
    fun getLightTypeface(context: Context): Typeface {
        return Typeface.createFromAsset(context.assets, "fonts/iransans_light.ttf")
    }

    fun getNormalTypeface(context: Context): Typeface {
        return Typeface.createFromAsset(context.assets, "fonts/iransans.ttf")
    }

    fun getMediumTypeface(context: Context): Typeface {
        return Typeface.createFromAsset(context.assets, "fonts/iransans_medium.ttf")
    }

    fun getMediumEnglishTypeface(context: Context): Typeface {
        return Typeface.createFromAsset(context.assets, "fonts/iransans_medium_english.ttf")
    }

    /**
     * Walks TabLayout's inner views: child 0 is cast as the strip of tab views, each tab as a
     * ViewGroup, and every TextView inside gets the light font. A different inner structure makes
     * these casts throw ClassCastException, and tabs added later need another call.
     */
    fun changeTabsFont(tabLayout: TabLayout) {
        val vg = tabLayout.getChildAt(0) as ViewGroup
        val tabsCount = vg.childCount
        for (j in 0 until tabsCount) {
            val vgTab = vg.getChildAt(j) as ViewGroup
            val tabChildCount = vgTab.childCount
            for (i in 0 until tabChildCount) {
                val tabViewChild = vgTab.getChildAt(i)
                if (tabViewChild is TextView) {
                    tabViewChild.typeface = General().getLightTypeface(tabViewChild.context)
                }
            }
        }
    }

    /**
     * Same walk, also setting one text color, which replaces any per-state color list the tab text
     * had, so selected and unselected tabs look alike.
     */
    fun changeTabsFont(tabLayout: TabLayout, textColor: Int) {
        val vg = tabLayout.getChildAt(0) as ViewGroup
        val tabsCount = vg.childCount
        for (j in 0 until tabsCount) {
            val vgTab = vg.getChildAt(j) as ViewGroup
            val tabChildCount = vgTab.childCount
            for (i in 0 until tabChildCount) {
                val tabViewChild = vgTab.getChildAt(i)
                if (tabViewChild is TextView) {
                    tabViewChild.typeface = General().getLightTypeface(tabViewChild.context)
                    tabViewChild.setTextColor(textColor)
                }
            }
        }
    }

    /**
     * Sets the light font on both smallLabel and largeLabel of every item inside the
     * BottomNavigationMenuView child, which covers the active and inactive label.
     */
    fun applyBottomNavFont(context: Context, mBottomNav: BottomNavigationView) {
        for (i in 0 until mBottomNav.childCount) {
            val mMenuView = mBottomNav.getChildAt(i)
            if (mMenuView is BottomNavigationMenuView) {
                for (j in 0 until mMenuView.childCount) {
                    val mChildView = mMenuView.getChildAt(j)
                    val mSmallLabel = mChildView.findViewById<View>(R.id.smallLabel)
                    if (mSmallLabel is TextView) {
                        mSmallLabel.typeface = General().getLightTypeface(context)
                    }
                    val mLargeLabel = mChildView.findViewById<View>(R.id.largeLabel)
                    if (mLargeLabel is TextView) {
                        mLargeLabel.typeface = General().getLightTypeface(context)
                    }
                }
            }
        }
    }

    /**
     * Maps both Persian digits (U+06F0–U+06F9) and Arabic-Indic digits (U+0660–U+0669) to ASCII
     * and leaves all other characters, so "۱۲٣abc" becomes "123abc".
     */
    fun convertToEnglish(str: String): String {
        return str
                .replace("۰", "0")
                .replace("٠", "0")
                .replace("۱", "1")
                .replace("١", "1")
                .replace("۲", "2")
                .replace("٢", "2")
                .replace("۳", "3")
                .replace("٣", "3")
                .replace("۴", "4")
                .replace("٤", "4")
                .replace("۵", "5")
                .replace("٥", "5")
                .replace("۶", "6")
                .replace("٦", "6")
                .replace("۷", "7")
                .replace("٧", "7")
                .replace("۸", "8")
                .replace("٨", "8")
                .replace("۹", "9")
                .replace("٩", "9")
    }

    /**
     * Builds a TapTarget for the view with the light font, a text size from a dimen resource and a
     * fixed outer circle color, leaving other styling at the library's defaults.
     */
    fun createTarget(view: View, title: String): TapTarget {
        val tapTarget = TapTarget.forView(view, title)
        return tapTarget.textTypeface(General().getLightTypeface(view.context)).titleTextDimen(R.dimen.taptarget_text_size).outerCircleColorInt(Color.parseColor("#FF76859A"))
    }

    /**
     * Returns the first account whose type equals the given string, or null when there is none.
     */
    fun getAccount(context: Context): Account? {
        var accounts: Array<Account> = AccountManager.get(context).accounts
        for (account: Account in accounts) {
            if (account.type == "ir.calvinor.apl") {
                return account
            }
        }
        return null
    }

    /**
     * Fills AccountDetails from nine user-data keys in constructor order, and each missing key
     * becomes "".
     */
    fun getAccountData(context: Context): AccountDetails {
        return AccountDetails(
                General().getAccountData(context, "id"),
                General().getAccountData(context, "unique_id"),
                General().getAccountData(context, "gender"),
                General().getAccountData(context, "name"),
                General().getAccountData(context, "family"),
                General().getAccountData(context, "mobile"),
                General().getAccountData(context, "email"),
                General().getAccountData(context, "aid_obligation"),
                General().getAccountData(context, "reagent_code")
        )
    }

    /**
     * Reads one user-data value, mapping null to "".
     */
    private fun getAccountData(context: Context, key: String): String {
        var account: Account? = General().getAccount(context)
        if (AccountManager.get(context).getUserData(account, key) === null) {
            return ""
        } else {
            return AccountManager.get(context).getUserData(account, key)
        }
    }

    /**
     * Empties every EditText at any depth; selector and date rows keep their values, since those
     * live in TextViews and tags.
     */
    fun clearForm(layout: ViewGroup) {
        for (i in 0 until layout.childCount) {
            val child: View? = layout.getChildAt(i)
            if (child is ViewGroup) {
                clearForm(child)
            } else if (child is EditText) {
                child.setText("")
            }
        }
    }

    /**
     * Draws v at its current laid-out size onto a width×height bitmap filled with bgColor, then
     * scales it by scale from the top-left corner, so 1000×600 at 0.5 gives 500×300. The view must
     * already be measured and laid out, or nothing is drawn.
     */
    fun loadBitmapFromView(v: View, width: Int, height: Int, scale: Float, bgColor: Int): Bitmap {
        val matrix = Matrix()
        matrix.setScale(scale, scale,0f,0f)
        val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bitmap)
        c.drawColor(bgColor)
        v.draw(c)
        v.invalidate()
        v.requestLayout()
        return Bitmap.createBitmap(bitmap,0,0,bitmap.width,bitmap.height,matrix,true)
    }

    /**
     * Callback for selector rows. value is the chosen item's id, raw from _addSpinnerItem and as a
     * String from changeSpinnerItems.
     */
    interface OnItemChangedListener {
        fun onItemChanged(value: Any)
    }

    /**
     * Glide transformation that center-crops to the target size and rounds the corners by roundPx.
     * Glide relies on equals, hashCode and updateDiskCacheKey to match cached results of a
     * transformation.
     */
    class CircleCrop(private val roundPx: Int) : BitmapTransformation() {
        /**
         * These bytes are fed into the disk cache key in updateDiskCacheKey.
         */
        private val ID_BYTES =
                ID.toByteArray()

        override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
            // A bitmap that already has the target size is returned as it is, without rounding.
            if (toTransform.width != outWidth || toTransform.height != outHeight) {
                return CircleCrop.getRoundedCornerBitmap(toTransform, outWidth, outHeight, roundPx.toFloat())
            }
            return toTransform
        }

        override fun equals(other: Any?): Boolean {
            return other is CircleCrop
        }

        override fun hashCode(): Int {
            return ID.hashCode()
        }

        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            messageDigest.update(ID_BYTES)
        }

        companion object {
            private val ID = "com.bumptech.glide.transformations.CircleCrop"

            /**
             * Crops the centered width×height region, e.g. 300×200 into 200×200 starts at (50, 0).
             * An opaque rounded rectangle is painted first, then SRC_IN draws the bitmap only
             * where that shape is, so the corners stay transparent.
             */
            fun getRoundedCornerBitmap(bitmap: Bitmap, width: Int, height: Int, roundPx: Float): Bitmap {
                val croppedBitmap = Bitmap.createBitmap(
                        bitmap,
                        (bitmap.width - width) / 2,
                        (bitmap.height - height) / 2,
                        width,
                        height
                )
                val output = Bitmap.createBitmap(
                        croppedBitmap.width,
                        croppedBitmap.height,
                        Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(output)

                val color = -0xbdbdbe
                val paint = Paint()
                val source = Rect(
                        0,
                        0,
                        croppedBitmap.width,
                        croppedBitmap.height
                )
                val rectF = RectF(source)

                paint.isAntiAlias = true
                paint.color = color

                // prepare canvas for transfer
                canvas.drawARGB(0, 0, 0, 0)
                canvas.drawRoundRect(rectF, roundPx, roundPx, paint)

                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

                // draw bitmap
                canvas.drawBitmap(croppedBitmap, source, source, paint)

                return output
            }
        }
    }

    /**
     * The punctuation space (U+2008) that populatePrice puts between the amount and the currency.
     */
    val distanceChar = '\u2008'
}
