/*
 * Shows the outcome of a payment described by the launching intent's data URI, whose path carries
 * a mode, a success flag, a reference number and, for some modes, an amount, a date and an order
 * id. onCreate parses that path into fields, builds the back and receipt buttons, and tints the
 * root by the flag. It then inflates one of two card layouts by mode, has otherDo or donationDo
 * fill it, and adds it to the root. Both helpers read the parsed fields and the inflated layout,
 * so they must run after parsing and inflation. The receipt button appears only for successful
 * non-donation payments; it checks storage permissions or requests them with code 100, and
 * saveReceipt renders the card to a JPEG, resumed by onRequestPermissionsResult once access is
 * granted.
 */
package ir.calvinor.apl

import android.Manifest
import android.animation.ValueAnimator
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.bottlerocketstudios.barcode.generation.ui.BarcodeView
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Preferences

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.net.URLDecoder

class Payment : AppCompatActivity() {
    var windowWidth = 0
    var windowHeight = 0
    /**
     * Screen width divided by a 500-unit design width. A 1000 px wide screen gives 2.0, so every
     * design size in donationSuccessAnimation is doubled.
     */
    var widthRatio = 0.0

    lateinit var backButton: View
    lateinit var downloadButton: View

    /**
     * Third path segment. It is shown on the card, encoded in the barcode and used in the receipt
     * file name.
     */
    lateinit var resNum: String
    lateinit var mode: String
    lateinit var layout: View
    lateinit var rdata: String

    /**
     * Parsed success flag. It picks the background colour and which container is visible, decides
     * whether the receipt button shows, and starts the donation animation.
     */
    var flag = false

    /**
     * Wrapping happens here, before any inflation, so the layouts inflated in onCreate pass
     * through ViewPump.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        General().initCalligraphy()
        General().forceRTL(window)
        General().setStatusbarTransparent(this, true)
        setContentView(R.layout.payment)

        val window = General().getWindowSize(this)
        windowWidth = window[0]
        windowHeight = window[1]
        // Example: window sizes 1000 x 2000 give windowWidth 1000, windowHeight 2000 and
        // widthRatio 2.0.
        widthRatio = windowWidth.toDouble() / 500.0
        val intent = intent
        rdata = intent.data.toString()
        // After the scheme is stripped, the path is split on '/'. For example,
        // order/true/R1/12%2C000/d/42 gives mode order, flag true and resNum R1. Segments 3 and 4
        // are read by otherDo, and segment 5 only by the order case. At least three segments must
        // be present here.
        rdata = rdata.replace("calvinor://", "")
        mode = rdata.split("/".toRegex()).toTypedArray()[0]
        // Kotlin's toBoolean is true only for "true" in any letter case, so any other value counts
        // as a failed payment.
        flag = rdata.split("/".toRegex()).toTypedArray()[1].toBoolean()
        resNum = rdata.split("/".toRegex()).toTypedArray()[2]

        //Device reporting
        if (Preferences().isReportsEnabled(this)) {
            val answers = Answers.getInstance()
            answers.logContentView(ContentViewEvent().putContentName("Payment").putContentType(mode))
        }

        backButton = General().addButton(this, "بازگشت", Enums.ButtonSize.MEDIUM, Enums.ButtonColor.BLUE, true, General.viewMargins(0, 0, 15, 0))
        backButton.setOnClickListener { finish() }
        downloadButton = General().addButton(this, "دریافت رسید", Enums.ButtonSize.MEDIUM, Enums.ButtonColor.GREEN, true, General.viewMargins(0, 0, 15, 0))
        downloadButton.setOnClickListener {
            // Below API 23 these permissions come with installation, so the save runs at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val permissions = arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                        , Manifest.permission.READ_EXTERNAL_STORAGE
                )
                if (ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, permissions[1]) == PackageManager.PERMISSION_GRANTED) {
                    saveReceipt()
                } else {
                    // Request code 100 is the one onRequestPermissionsResult matches to resume the
                    // save.
                    ActivityCompat.requestPermissions(this, permissions, 100)
                }
            } else {
                saveReceipt()
            }
        }
        // A zero width with weight 1 on both buttons makes them split the container's width
        // equally.
        backButton.layoutParams.width = 0
        downloadButton.layoutParams.width = 0
        (backButton.layoutParams as LinearLayout.LayoutParams).weight = 1f
        (downloadButton.layoutParams as LinearLayout.LayoutParams).weight = 1f
        (backButton.layoutParams as LinearLayout.LayoutParams).leftMargin = General().getSdp(this, 5)
        (downloadButton.layoutParams as LinearLayout.LayoutParams).rightMargin = General().getSdp(this, 5)
        findViewById<LinearLayout>(R.id.paymentButtonContainer).addView(backButton)
        findViewById<LinearLayout>(R.id.paymentButtonContainer).addView(downloadButton)
        // The container starts at the width for a single button, because the receipt button stays
        // hidden until otherDo shows a successful result.
        findViewById<LinearLayout>(R.id.paymentButtonContainer).layoutParams.width = General().getSdp(baseContext, 90)
        downloadButton.visibility = View.GONE

        if (flag) {
            findViewById<RelativeLayout>(R.id.paymentRootLayout).setBackgroundResource(R.color.payment_success_bg)
        } else {
            findViewById<RelativeLayout>(R.id.paymentRootLayout).setBackgroundResource(R.color.payment_error_bg)
        }

        // aid, card, event and order share the sponsor card layout and otherDo, while donation has
        // its own layout and donationDo. mode must be one of these five, or layout stays unset
        // when it is added below.
        when (mode) {
            "aid" -> {
                //this one inflates the card layout to display payment status for aid donations
                layout = LayoutInflater.from(this).inflate(R.layout.payment_sponsor_card, null)
                layout.findViewById<TextView>(R.id.paymentOtherMessage1).text = "مبلغ اهدایی با موفقیت دریافت شد."
                layout.findViewById<TextView>(R.id.paymentOtherMessage2).text = "از حمایت شما سپاسگزاریم!"
                layout.findViewById<TextView>(R.id.paymentOtherFor).text = "پرداخت ماهیانه"
                otherDo()
            }
            "card" -> {
                //this one inflates the other layout to display other payment progress status (e.g sponsor card purchase)
                Calvinor.sponsorCardPaid = flag
                layout = LayoutInflater.from(this).inflate(R.layout.payment_sponsor_card, null)
                layout.findViewById<TextView>(R.id.paymentOtherMessage1).text = "هزینه صدور کارت با موفقیت پرداخت شد."
                layout.findViewById<TextView>(R.id.paymentOtherMessage2).text = "مدارک شما بررسی خواهد شد و در صورت تأیید، کارت حامی طبیعت صادر و به آدرس شما پست خواهد شد.\nدرصورت نقص مدارک بصورت پیامک یا ایمیل به اطلاع شما خواهد رسید تا نسبت به رفع نقص اقدام کنید."
                layout.findViewById<TextView>(R.id.paymentOtherFor).text = "صدور کارت"
                otherDo()
            }
            "event" -> {
                Calvinor.eventPaid = flag
                layout = LayoutInflater.from(this).inflate(R.layout.payment_sponsor_card, null)
                layout.findViewById<TextView>(R.id.paymentOtherMessage1).text = "هزینه سفر با موفقیت پرداخت شد."
                layout.findViewById<TextView>(R.id.paymentOtherMessage2).text = "برای هماهنگی بیشتر باشما تماس گرفته خواهدشد."
                layout.findViewById<TextView>(R.id.paymentOtherFor).text = "هزینه سفر"
                otherDo()
            }
            "order" -> {
                Calvinor.cartPaid = flag
                // The order id is the sixth segment, so order links need at least six segments.
                val orderId = rdata.split("/".toRegex()).toTypedArray()[5]
                layout = LayoutInflater.from(this).inflate(R.layout.payment_sponsor_card, null)
                layout.findViewById<TextView>(R.id.paymentOtherMessage1).text = "هزینه سفارش شما با شناسه $orderId با موفقیت پرداخت شد."
                layout.findViewById<TextView>(R.id.paymentOtherMessage2).text = "محصولات بزودی ارسال خواهد شد."
                layout.findViewById<TextView>(R.id.paymentOtherFor).text = "هزینه سفارش"
                otherDo()
            }
            "donation" -> {
                layout = LayoutInflater.from(this).inflate(R.layout.payment_donation, null)
                donationDo()
            }
        }
        // The filled card is added last, at full size over the root, so it covers the background
        // tinted above.
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        findViewById<RelativeLayout>(R.id.paymentRootLayout).addView(layout, layoutParams)
    }

    /**
     * Fills the sponsor card. On success it shows the reference, the amount and the date, and
     * widens the button container from 90 to 180 so both buttons fit. On failure it shows the
     * error container and keeps only the back button at the narrow width.
     */
    private fun otherDo() {
        if (flag) {
            layout.findViewById<LinearLayout>(R.id.paymentOtherSuccessContainer).visibility = View.VISIBLE
            layout.findViewById<LinearLayout>(R.id.paymentOtherErrorContainer).visibility = View.GONE
            layout.findViewById<TextView>(R.id.paymentOtherResNumber).text = resNum
            // Amount and date are URL-decoded because they arrive encoded inside single segments,
            // so an encoded slash does not break the split. For example, 12%2C000 becomes 12,000.
            layout.findViewById<TextView>(R.id.paymentOtherAmount).text = URLDecoder.decode(rdata.split("/".toRegex()).toTypedArray()[3])
            layout.findViewById<TextView>(R.id.paymentOtherDate).text = URLDecoder.decode(rdata.split("/".toRegex()).toTypedArray()[4])
            findViewById<LinearLayout>(R.id.paymentButtonContainer).layoutParams.width = General().getSdp(baseContext, 180)
            downloadButton.visibility = View.VISIBLE
        } else {
            layout.findViewById<LinearLayout>(R.id.paymentOtherSuccessContainer).visibility = View.GONE
            layout.findViewById<LinearLayout>(R.id.paymentOtherErrorContainer).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.paymentButtonContainer).layoutParams.width = General().getSdp(baseContext, 90)
            downloadButton.visibility = View.GONE
        }
        // The barcode encodes resNum on both paths, not only on success.
        layout.findViewById<BarcodeView>(R.id.paymentOtherBarcode).setBarcodeText("$resNum")
    }

    /**
     * Shows the success or error container of the donation layout. The heart animation runs only
     * on success.
     */
    private fun donationDo() {
        if (flag) {
            donationSuccessAnimation()
            layout.findViewById<FrameLayout>(R.id.successContainer).visibility = View.VISIBLE
            layout.findViewById<FrameLayout>(R.id.errorContainer).visibility = View.GONE
            layout.findViewById<TextView>(R.id.resNumber).text = resNum
        } else {
            layout.findViewById<FrameLayout>(R.id.successContainer).visibility = View.GONE
            layout.findViewById<FrameLayout>(R.id.errorContainer).visibility = View.VISIBLE
        }
    }

    /**
     * Sizes and places the cloud, the hearts container and the animal background from design units
     * times widthRatio, then starts nine looping heart animations. Example with widthRatio 2.0 and
     * windowHeight 2000: cloudWidth 442, cloudHeight 424, top margin 200, cloud view 160x100.
     */
    private fun donationSuccessAnimation() {
        val cloudWidth = 221 * widthRatio
        val cloudHeight = 212 * widthRatio
        val heartsContainerWidth = 49 * widthRatio
        // This is integer division, as is the halving of this value below: 2000 gives 200, and
        // half of it is 100.
        val animalBackgroundTopMargin = windowHeight / 10
        val imageViewWidth = 80 * widthRatio
        val imageViewHeight = 50 * widthRatio
        // The cloud view is sized from the 80x50 units, while its offsets use the 221x212 cloud
        // dimensions.
        val cloudParams = FrameLayout.LayoutParams(imageViewWidth.toInt(), imageViewHeight.toInt())
        layout.findViewById<ImageView>(R.id.cloud).layoutParams = cloudParams
        // With ratio 2.0, translationX is -442 + 26 = -416, and translationY is 141.3 + 100 - 50 =
        // 191.3.
        layout.findViewById<ImageView>(R.id.cloud).translationX = (-cloudWidth.toFloat() + 13 * widthRatio).toFloat()
        layout.findViewById<ImageView>(R.id.cloud).translationY = (cloudHeight / 3).toFloat() + animalBackgroundTopMargin / 2 - (imageViewHeight / 2).toFloat()
        val heartsContainerHeight = cloudHeight / 3 * 2
        // With ratio 2.0, heartsContainerHeight is 282.67, truncated to 282, plus 100 gives a
        // heartsHeight of 382. This is both the container height and the animation's end value.
        val heartsHeight = heartsContainerHeight.toInt() + animalBackgroundTopMargin / 2
        val heartsContainerParams = FrameLayout.LayoutParams(heartsContainerWidth.toInt(), heartsHeight)
        val heartsContainer = layout.findViewById<RelativeLayout>(R.id.heartsContainer)
        heartsContainer.layoutParams = heartsContainerParams
        heartsContainer.translationX = -cloudWidth.toFloat()
        heartsContainer.translationY = (cloudHeight / 3).toFloat() + animalBackgroundTopMargin / 2
        val animalBackgroundParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (396 * widthRatio).toInt())
        animalBackgroundParams.topMargin = animalBackgroundTopMargin
        layout.findViewById<ImageView>(R.id.animalBackground).layoutParams = animalBackgroundParams
        val heartsWidth = (30 * widthRatio).toInt()
        // Nine hearts cycle through four drawables by i % 4, so drawable 1 is used for i = 0, 4
        // and 8. Odd indices shift 30 px left to stagger two columns.
        for (i in 0..8) {
            val imageView = ImageView(baseContext)

            val heartParams = RelativeLayout.LayoutParams(heartsWidth, heartsWidth)
            imageView.layoutParams = heartParams

            val movementDelay = 500
            val movementSpeed = 4000

            when (i % 4) {
                0 -> {
                    imageView.setImageResource(R.drawable.ic_heart_1)
                    imageView.translationX = 0f
                }
                1 -> {
                    imageView.setImageResource(R.drawable.ic_heart_2)
                    imageView.translationX = -30f
                }
                2 -> {
                    imageView.setImageResource(R.drawable.ic_heart_3)
                    imageView.translationX = 0f
                }
                3 -> {
                    imageView.setImageResource(R.drawable.ic_heart_4)
                    imageView.translationX = -30f
                }
            }
            layout.findViewById<RelativeLayout>(R.id.heartsContainer).addView(imageView)
            // Each heart starts just above the container, one heart-height up.
            imageView.translationY = (-heartsWidth).toFloat()
            // Each heart moves its translationY from -heartsWidth to heartsHeight over 4000 ms,
            // forever. startDelay applies only to the first run, so the starts at 0 to 4000 ms
            // keep the hearts 500 ms apart on every loop.
            val animator = ValueAnimator.ofInt(-heartsWidth, heartsHeight)
            animator.startDelay = (i * movementDelay).toLong()
            animator.repeatCount = ValueAnimator.INFINITE
            animator.duration = movementSpeed.toLong()
            // animatedValue is a boxed Int, converted through its string form to a Float.
            animator.addUpdateListener { valueAnimator -> imageView.translationY = valueAnimator.animatedValue.toString().toFloat() }
            animator.start()
        }
    }

    /**
     * Reachable only while the receipt button is visible, which otherDo allows only on success
     * with the sponsor card inflated, so paymentOtherBaseContainer exists in layout.
     */
    private fun saveReceipt() {
        if (Preferences().isReportsEnabled(this)) {
            val answers = Answers.getInstance()
            answers.logContentView(ContentViewEvent().putContentName("Payment").putContentType("Save Receipt"))
        }
        val outputWidth = 1920.0
        // This scale maps the container's measured height to 1920. A height of 960 gives 2.0, and
        // the value is passed to loadBitmapFromView along with the measured size and the success
        // background colour.
        val ratio = outputWidth / layout.findViewById<RelativeLayout>(R.id.paymentOtherBaseContainer).measuredHeight
        val bitmap = General().loadBitmapFromView(layout.findViewById(R.id.paymentOtherBaseContainer), layout.findViewById<RelativeLayout>(R.id.paymentOtherBaseContainer).measuredWidth, layout.findViewById<RelativeLayout>(R.id.paymentOtherBaseContainer).measuredHeight, ratio.toFloat(), resources.getColor(R.color.payment_success_bg))
        val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // For resNum R1 this is calvinor-receipt-R1.jpg in the public Downloads folder.
        // FileOutputStream overwrites an existing file, so saving the same payment twice replaces
        // it.
        val filename = "calvinor-receipt-$resNum.jpg"
        val file = File(path, filename)
        try {
            val stream = FileOutputStream(file)
            // The bitmap is written as JPEG at quality 95. The success toast comes before the copy
            // is registered with MediaStore.
            bitmap!!.compress(Bitmap.CompressFormat.JPEG, 95, stream)
            General().makeToast(baseContext, "رسید شما با موفقیت ذخیره شد.", Enums.ToastType.SUCCESS)
            MediaStore.Images.Media.insertImage(applicationContext.contentResolver, file.absolutePath, filename, "")
        } catch (e: FileNotFoundException) {
            General().makeToast(baseContext, "ذخیره رسید ناموفق بود.", Enums.ToastType.ERROR)
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 100, sent by the receipt button, is handled. grantResults[0] belongs
        // to WRITE_EXTERNAL_STORAGE, the first entry in the requested array.
        if (requestCode == 100) {
            // the result arrays are empty when the permission request is cancelled
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveReceipt()
            } else {
                General().makeToast(this, "بدون اجازه دسترسی امکان ذخیره رسید وجود ندارد!", Enums.ToastType.ERROR)
            }
        }
    }
}
