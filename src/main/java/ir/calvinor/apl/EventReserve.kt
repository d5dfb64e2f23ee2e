/*
 * An Android activity that collects a traveller's details to reserve a trip for an event, builds
 * its form rows at runtime, and lets the user pick and send a portrait photo and a national card
 * image. onCreate builds the toolbar and fills a container with input and spinner rows. It hands
 * those rows to a FormValidator wired to the send button, then asks the server for user data
 * through a ServerTokenTime listener. Each image button checks storage permissions, then opens a
 * picker under request code 900 (portrait) or 910 (card). onActivityResult sends 900 into a crop
 * overlay through Glide and AvatarCropTarget, and sends 910 straight to an upload. Every upload
 * first obtains a token through ServerTokenTime and continues in a listener that receives this
 * activity.
 */
package ir.calvinor.apl

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import com.makeramen.roundedimageview.RoundedImageView
import com.naver.android.helloyako.imagecrop.view.ImageCropView

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Models.SpinnerItem
import ir.calvinor.apl.Utils.FileUtils

import java.io.File
import java.util.ArrayList
import kotlin.jvm.internal.Ref

class EventReserve : AppCompatActivity() {
    internal lateinit var avatarButton: View
    internal var avatarEnabled = false
    internal var avatarOK = false
    internal lateinit var nationalCardButton: View
    internal var nationalCardEnabled = false
    internal var nationalCardOK = false

    internal lateinit var nameEditText: EditText
    internal lateinit var familyEditText: EditText
    internal lateinit var fatherEditText: EditText
    internal lateinit var genderView: View
    internal lateinit var maritalView: View
    internal lateinit var genderTextView: TextView
    internal lateinit var maritalTextView: TextView
    internal lateinit var nationalCodeEditText: EditText
    internal lateinit var mobileEditText: EditText
    internal lateinit var mobileEmergencyEditText: EditText
    internal lateinit var telephoneEmergencyEditText: EditText
    internal lateinit var descriptionEditText: EditText

    /**
     * eventId defaults to 0, and onCreate overwrites it from the "eventId" extra, again falling
     * back to 0 when that extra is missing. eventTitle becomes null if the "eventTitle" extra is
     * absent, and the toolbar subtitle then shows empty text.
     */
    var eventId: Int? = 0
    var eventTitle: String? = ""

    internal lateinit var maritalItems: ArrayList<SpinnerItem>
    internal lateinit var genderItems: ArrayList<SpinnerItem>

    /**
     * These paths are shown by setPhotos, where an empty string selects the placeholder drawable
     * instead of a file. No method in this class writes them, so they stay empty unless set from
     * outside.
     */
    internal var avatarPath = ""
    internal var nationalCardPath = ""

    var name = ""
    var family = ""
    var gender = ""
    var national_code = ""
    var martial = ""
    var telphone_code = ""
    var telphone = ""

    /**
     * initCropAvatar creates this button and places it in the crop overlay's button frame.
     */
    internal lateinit var sendImageButton: View
    /**
     * This is the crop view inside the overlay layout. It is assigned in onCreate before any click
     * can reach the avatar listener, which clears its bitmap.
     */
    internal lateinit var cropAvatar: ImageCropView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        General().initCalligraphy()
        General().forceRTL(window)
        setContentView(R.layout.event_reserve)
        // The analytics content-view event is logged only when the reports preference is enabled.
        if (Preferences().isReportsEnabled(this))
            Answers.getInstance().logContentView(ContentViewEvent().putContentName("Event Reserve"))
        // The crop view is found through two nested lookups inside the included crop layout.
        // initCropAvatar repeats the same path, so both refer to one view instance.
        cropAvatar = findViewById<View>(R.id.eventReserveAvatarCropLayout).findViewById(R.id.sponsorCardCropAvatar)
        eventId = intent.getIntExtra("eventId", 0)
        eventTitle = intent.getStringExtra("eventTitle")
        General().setupToolbar(this, findViewById(R.id.eventReserveToolbar))
        // setSupportActionBar must run before supportActionBar is read on the next line. The
        // built-in title is hidden because the layout's own title and subtitle TextViews are
        // filled instead.
        setSupportActionBar(findViewById<View>(R.id.eventReserveToolbar) as Toolbar?)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        (findViewById<View>(R.id.eventReserveToolbar) as Toolbar).setNavigationOnClickListener { finish() }
        (findViewById<View>(R.id.eventReserveToolbarTitle) as TextView).text = "رزرو سفر"
        (findViewById<View>(R.id.eventReserveToolbarSubtitle) as TextView).text = eventTitle
        initCropAvatar()
        // Both spinner lists use ids "1" and "2". A selected id is therefore only meaningful
        // together with the spinner it came from.
        maritalItems = ArrayList()
        maritalItems.add(SpinnerItem("1", "مجرد"))
        maritalItems.add(SpinnerItem("2", "متاهل"))
        genderItems = ArrayList()
        genderItems.add(SpinnerItem("1", "مرد"))
        genderItems.add(SpinnerItem("2", "زن"))
        val formTitle = General().addFormTitle(this, Preferences().getPrefs(baseContext).messages.event_reserve_note, "", General.viewMargins(0, 0, 0, 5))
        val nameInput = General().addInputItem(this, "نام", 0, true)
        val familyInput = General().addInputItem(this, "نام خانوادگی", 0, true)
        val fatherInput = General().addInputItem(this, "نام پدر", 0, true)
        genderView = General().addSpinnerItem(this, "", "جنسیت", genderItems, 0)
        maritalView = General().addSpinnerItem(this, "", "وضعیت تاهل", maritalItems, 0)
        val nationalCodeInput = General().addInputItem(this, "کد ملی", 0, false, Enums.InputGravity.RIGHT, Enums.InputMethod.NUMBER, 10)
        val mobileInput = General().addInputItem(this, "تلفن همراه", 0, false, Enums.InputGravity.RIGHT, Enums.InputMethod.NUMBER, 11)
        val mobileEmergencyInput = General().addInputItem(this, "تلفن همراه اضطراری", 0, false, Enums.InputGravity.RIGHT, Enums.InputMethod.NUMBER, 11)
        val telephoneEmergencyInput = General().addInputItem(this, "تلفن ثابت اضطراری", 0, false, Enums.InputGravity.RIGHT, Enums.InputMethod.NUMBER, 11)
        val descriptionTitle = General().addFormTitle(this, "", Preferences().getPrefs(baseContext).messages.event_reserve_description_title)
        val descriptionInput = General().addInputItem(this, "توضیحات تکمیلی", 0, true, Enums.InputGravity.RIGHT, Enums.InputMethod.MULTILINE, 1000)
        val sendButton = AnimatedButton().addButton(this, "رزرو موقت", Enums.ButtonColor.RED, Enums.ButtonSize.LARGE, true, true, General.viewMargins(0, 0, 15, 0))
        // Rows are appended in this order, which is their display order in the container. Moving
        // an addView call moves that field on screen.
        findViewById<LinearLayout>(R.id.eventReserveInputsContainer).addView(formTitle)
        findViewById<LinearLayout>(R.id.eventReserveInputsContainer).addView(nameInput)
        findViewById<LinearLayout>(R.id.eventReserveInputsContainer).addView(familyInput)
        findViewById<LinearLayout>(R.id.eventReserveInputsContainer).addView(fatherInput)
        findViewById<LinearLayout>(R.id.eventReserveInputsContainer).addView(genderView)
        findViewById<LinearLayout>(R.id.eventReserveInputsContainer).addView(maritalView)
        findViewById<LinearLayout>(R.id.eventReserveInputsContainer).addView(nationalCodeInput)
        findViewById<LinearLayout>(R.id.eventReserveInputsContainer).addView(mobileInput)
        findViewById<LinearLayout>(R.id.eventReserveInputsContainer).addView(mobileEmergencyInput)
        findViewById<LinearLayout>(R.id.eventReserveInputsContainer).addView(telephoneEmergencyInput)
        findViewById<LinearLayout>(R.id.eventReserveInputsContainer).addView(descriptionTitle)
        findViewById<LinearLayout>(R.id.eventReserveInputsContainer).addView(descriptionInput)
        findViewById<LinearLayout>(R.id.eventReserveButtonsContainer).addView(sendButton)
        // Every row uses the same ids, inputItemEditText or inputItemTextView, for its widget.
        // Each lookup must therefore go through its own row view rather than the activity, where
        // several views share those ids.
        nameEditText = nameInput.findViewById<View>(R.id.inputItemEditText) as EditText
        familyEditText = familyInput.findViewById<View>(R.id.inputItemEditText) as EditText
        fatherEditText = fatherInput.findViewById<View>(R.id.inputItemEditText) as EditText
        genderTextView = genderView.findViewById<View>(R.id.inputItemTextView) as TextView
        maritalTextView = maritalView.findViewById<View>(R.id.inputItemTextView) as TextView
        nationalCodeEditText = nationalCodeInput.findViewById<View>(R.id.inputItemEditText) as EditText
        mobileEditText = mobileInput.findViewById<View>(R.id.inputItemEditText) as EditText
        mobileEmergencyEditText = mobileEmergencyInput.findViewById<View>(R.id.inputItemEditText) as EditText
        telephoneEmergencyEditText = telephoneEmergencyInput.findViewById<View>(R.id.inputItemEditText) as EditText
        descriptionEditText = descriptionInput.findViewById<View>(R.id.inputItemEditText) as EditText
        // FormValidator receives the row views rather than the EditTexts, plus the send button.
        // The gender and marital rows are not passed to it.
        sendButton.setOnClickListener(FormValidator(this, nameInput, familyInput, fatherInput, nationalCodeInput, mobileInput, mobileEmergencyInput, telephoneEmergencyInput, descriptionInput, sendButton))
        // receiveUserData is called only after every form field above is bound, so code reaching
        // them through this activity finds them initialized. Reading a lateinit field before its
        // assignment throws UninitializedPropertyAccessException.
        receiveUserData()
        // The two image buttons go into their own containers, separate from the form rows and the
        // send button.
        avatarButton = AnimatedButton().addButton(this, "ارسال تصویر پرسنلی", Enums.ButtonColor.PINK, Enums.ButtonSize.MEDIUM, true, false)
        nationalCardButton = AnimatedButton().addButton(this, "ارسال تصویر کارت ملی", Enums.ButtonColor.PINK, Enums.ButtonSize.MEDIUM, true, false)
        findViewById<LinearLayout>(R.id.eventReserveInputsContainer1).addView(avatarButton)
        findViewById<LinearLayout>(R.id.eventReserveInputsContainer2).addView(nationalCardButton)
        // Storage permissions are requested at runtime before picking an image
        avatarButton.setOnClickListener {
            // Any previous portrait is cleared from the crop view before a new pick. The card
            // button skips this because card images never pass through the crop view.
            cropAvatar.setImageBitmap(null)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                // Both permissions must already be granted for the picker to open directly.
                // Otherwise they are requested with code 100, and onRequestPermissionsResult
                // resumes the flow.
                if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, permissions[0]) && PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, permissions[1])) {
                    loadImage(900)
                } else ActivityCompat.requestPermissions(this, permissions, 100)
            } else loadImage(900)
        }
        // This follows the same flow as the portrait button, using picker code 910 and permission
        // code 110.
        nationalCardButton.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, permissions[0]) && PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, permissions[1])) {
                    loadImage(910)
                } else ActivityCompat.requestPermissions(this, permissions, 110)
            } else loadImage(910)
        }
    }

    /**
     * Each Glide load uses the current time as its signature, giving a new cache key. A file
     * rewritten at the same path is therefore loaded again rather than served from Glide's cache.
     * An empty path shows R.drawable.placeholder, and only the portrait placeholder is
     * center-cropped.
     */
    fun setPhotos() {
        if (avatarPath.isNotEmpty())
            Glide.with(this)
                .load(avatarPath)
                .apply(RequestOptions().signature(ObjectKey(System.currentTimeMillis())))
                .into(findViewById<RoundedImageView>(R.id.eventReserveAvatar))
        else
            Glide.with(this)
                .load(R.drawable.placeholder)
                .apply(RequestOptions().centerCrop().signature(ObjectKey(System.currentTimeMillis())))
                .into(findViewById<RoundedImageView>(R.id.eventReserveAvatar))
        if (nationalCardPath.isNotEmpty())
            Glide.with(this)
                .load(nationalCardPath)
                .apply(RequestOptions().signature(ObjectKey(System.currentTimeMillis())))
                .into(findViewById<RoundedImageView>(R.id.eventReserveNationalCard))
        else
            Glide.with(this)
                .load(R.drawable.placeholder)
                .apply(RequestOptions().signature(ObjectKey(System.currentTimeMillis())))
                .into(findViewById<RoundedImageView>(R.id.eventReserveNationalCard))
    }

    /**
     * The fetch waits for a token: ReceiveUserDataTokenListener holds this activity and continues
     * once ServerTokenTime reports the token.
     */
    private fun receiveUserData() {
        ServerTokenTime(this, 2).setOnTokenTimeReceivedListener(ReceiveUserDataTokenListener(this))
    }

    /**
     * This adds the overlay's send button and configures the crop view. Resetting the display and
     * matrix keeps no earlier image or zoom, double-tap is enabled, and the crop frame is fixed at
     * a 200:267 ratio.
     */
    private fun initCropAvatar() {
        sendImageButton = General().addButton(this, "ارسال تصویر", Enums.ButtonSize.MEDIUM, Enums.ButtonColor.RED)
        findViewById<View>(R.id.eventReserveAvatarCropLayout).findViewById<FrameLayout>(R.id.sponsorCardCropAvatarButtons).addView(sendImageButton)
        findViewById<View>(R.id.eventReserveAvatarCropLayout).findViewById<ImageCropView>(R.id.sponsorCardCropAvatar).also { cropAvatar ->
            cropAvatar.resetDisplay()
            cropAvatar.resetMatrix()
            cropAvatar.setDoubleTapEnabled(true)
            cropAvatar.setAspectRatio(200, 267)
        }
    }

    /**
     * The request code passed in comes back unchanged in onActivityResult. That is how a result is
     * matched to the portrait flow (900) or the card flow (910).
     */
    private fun loadImage(code: Int) {
        val intent = Intent(Intent.ACTION_PICK).apply { type = "image/*" }
        try {
            startActivityForResult(intent, code)
        } catch (e: Exception) {
            // Fall back to a content chooser when no picker handles ACTION_PICK
            intent.action = Intent.ACTION_GET_CONTENT
            startActivityForResult(intent, code)
        }
    }

    /**
     * This method takes a file and a crop rectangle. The listener is built with width and height
     * before x and y, so its argument order differs from this method's parameter order.
     */
    fun uploadAvatar(path: File, x: Float, y: Float, width: Float, height: Float) {
        ServerTokenTime(this, 2).setOnTokenTimeReceivedListener(AvatarUploadListener(this, path, width, height, x, y))
    }

    /**
     * The picked card file is sent as is, without cropping, once a token is obtained.
     * onActivityResult starts the card button's animation just before calling this.
     */
    private fun uploadNationalCard(file: File) {
        ServerTokenTime(this, 2).setOnTokenTimeReceivedListener(UploadNationalCardTokenListener(this, file))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 100: avatar picker, 110: national card picker
        if (100 == requestCode || 110 == requestCode) {
            // Only the first result,
            // WRITE_EXTERNAL_STORAGE, decides. Permission code 100 maps back to picker code 900
            // and 110 to 910, so these pairs must stay in step with the click listeners.
            if (grantResults.isNotEmpty() && PackageManager.PERMISSION_GRANTED == grantResults[0]) loadImage(if (100 == requestCode) 900 else 910)
            else General().makeToast(this, "بدون اجازه دسترسی امکان ارسال تصویر وجود ندارد!", Enums.ToastType.ERROR)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK runs the picker branches. Any other result code reaches the else branch,
        // where codes 900 and 910 are ignored, so a cancelled pick changes nothing.
        if (RESULT_OK == resultCode) {
            var file: File? = null
            var uri: Uri? = null
            // 900: avatar image picked, 910: national card image picked
            when (requestCode) {
                // A picked image must arrive with a data Uri that FileUtils.getPath can turn into
                // a file path. checkImageSize can reject the pick, and returning here skips both
                // the crop overlay and the upload.
                900, 910 -> {
                    uri = data!!.data
                    file = File(FileUtils.getPath(this, uri!!)!!)
                    if (!General().checkImageSize(this, data)) return
                }
            }
            // This second dispatch acts on the request code. Codes 1 and 2 are handled here
            // without the Uri and file resolution above.
            when (requestCode) {
                // Code 1 restarts this activity on success and finishes it otherwise. Code 2 ends
                // the error animation on Calvinor.lastButtonActive whatever the result.
                1 -> General().restartActivity(this)
                2 -> AnimatedButton().endErrorAnim(Calvinor.lastButtonActive)
                900 -> {
                    // The crop view is cleared and reset before the new bitmap arrives, the status
                    // bar turns black and the overlay fades in. Glide then decodes the Uri as a
                    // bitmap and hands it to AvatarCropTarget.
                    cropAvatar.setImageBitmap(null)
                    cropAvatar.resetDisplay()
                    cropAvatar.resetMatrix()
                    General().changeStatusBarColor(this, Color.parseColor("#000000"))
                    General().showWithFade(findViewById<View>(R.id.eventReserveAvatarCropLayout))
                    // The picked File is passed inside a Ref.ObjectRef holder, so AvatarCropTarget
                    // gets the file along with the bitmap. The timestamp signature stops Glide
                    // from reusing a cached bitmap from an earlier pick of the same Uri.
                    Glide.with(this)
                        .asBitmap()
                        .load(uri!!)
                        .apply(RequestOptions().signature(ObjectKey(System.currentTimeMillis())).placeholder(R.drawable.placeholder))
                        .into(AvatarCropTarget(this, Ref.ObjectRef<File?>().also { it.element = file }))
                }
                910 -> {
                    // The card skips cropping: the button animation starts and the picked file is
                    // uploaded directly.
                    AnimatedButton().startAnim(nationalCardButton)
                    uploadNationalCard(file!!)
                }
            }
        } else {
            when (requestCode) {
                1 -> finish()
                2 -> AnimatedButton().endErrorAnim(Calvinor.lastButtonActive)
            }
        }
    }

    /**
     * Wrapping the base context with ViewPump makes views inflated through this activity pass
     * through ViewPump's interceptors.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }
}
