package ir.calvinor.apl

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import ir.calvinor.apl.server.AidPayment
import ir.calvinor.apl.server.Donation as DonationRecord
import ir.calvinor.apl.server.newResNum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

class PaymentTest : AppTest() {
    @Test
    fun theBankSendsAnUnpaidDonationBackThenAPaidOne() {
        // The record gets its id from the server state's nextId and a fresh resNum; the paid
        // screen must later show that same resNum.
        val d = DonationRecord().apply {
            id = server.state.nextId(); projectId = 1; amount = 30000; resNum = newResNum(); at = System.currentTimeMillis()
        }
        // The record is added before any link is built, so the links name a record the server
        // state already holds.
        server.state.donations.add(d)

        // Before markPaid the link stands for an unpaid donation: the error container shows and
        // the success container is gone.
        val failed = open(server.returnLink("donation", d.id))
        assertEquals(listOf(View.GONE, View.VISIBLE),
            listOf(failed.findViewById<View>(R.id.successContainer).visibility, failed.findViewById<View>(R.id.errorContainer).visibility))
        // The unpaid screen offers the back label but never the receipt button's label.
        assertTrue(texts(failed).contains("بازگشت"))
        assertTrue(texts(failed).none { it == "دریافت رسید" })

        // markPaid returns a link for the same record, now paid, so the two containers swap.
        val paid = open(server.markPaid("donation", d.id))
        assertEquals(listOf(View.VISIBLE, View.GONE),
            listOf(paid.findViewById<View>(R.id.successContainer).visibility, paid.findViewById<View>(R.id.errorContainer).visibility))
        assertEquals(d.resNum, paid.findViewById<TextView>(R.id.resNumber).text.toString())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPaidReturnShowsTheReferenceBarcodeAndSavesTheReceipt() {
        val aid = AidPayment().apply {
            id = server.state.nextId(); userId = member().id; mobile = member().mobile; amount = 150000
            resNum = newResNum(); at = System.currentTimeMillis()
        }
        server.state.aids.add(aid)
        val payment = open(server.markPaid("aid", aid.id))
        val shown = texts(payment)
        // The assertion message is the full list of shown texts, so a failure shows what was on
        // screen.
        assertTrue(shown.toString(), shown.containsAll(listOf(aid.resNum, server.state.money(150000), "دریافت رسید")))

        val bar = payment.findViewById<View>(R.id.paymentOtherBarcode)
        // The barcode view has no width until layout runs, and Bitmap.createBitmap rejects a zero
        // width, so the test waits.
        waitFor("the barcode's size") { bar.width > 0 }
        assertEquals(aid.resNum, readBarcode(bar))

        // the receipt asks for storage first
        click(payment.findViewById(R.id.paymentButtonContainer), "دریافت رسید")
        // lastRequestedPermission records the request the tap made; its code must be 100, the same
        // code passed back below.
        val asked = shadowOf(payment).lastRequestedPermission
        assertEquals(100, asked.requestCode)
        // Robolectric does not answer permission requests itself, so the grant is set on the
        // application shadow and the callback is called by hand, with one GRANTED per requested
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*asked.requestedPermissions)
        payment.onRequestPermissionsResult(100, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // The receipt is expected in the public Downloads folder, named after the resNum.
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "calvinor-receipt-${aid.resNum}.jpg")
        assertEquals("رسید شما با موفقیت ذخیره شد.", ShadowToast.getTextOfLatestToast())
        val receipt = file.readBytes()
        // Decoding the bytes into a bitmap with a positive width shows the file holds an image,
        // not just that it exists.
        assertTrue(BitmapFactory.decodeByteArray(receipt, 0, receipt.size).width > 0)
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
    }

    /** Opens the calvinor:// link as the browser does: the manifest's filter must lead it to Payment. */
    private fun open(link: String): Payment {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        val found = RuntimeEnvironment.getApplication().packageManager.queryIntentActivities(intent, 0)
        // Exactly one match, Payment, is accepted; none or a second match fails here, before the
        // screen is built.
        assertEquals(listOf(Payment::class.java.name), found.map { it.activityInfo.name })
        val payment = Robolectric.buildActivity(Payment::class.java, intent).setup().get()
        // Idling the main looper runs the tasks already posted, so the screen is settled when it
        // is returned.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return payment
    }

    /**
     * Draws the view into an ARGB bitmap and copies its pixels row by row, with the stride equal
     * to the width. ZXing then binarizes and decodes them. decode throws when no code is found,
     * which fails the test.
     */
    private fun readBarcode(view: View): String {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }
}
