/*
 * Builds the first tab of the SponsorCard activity, where an avatar photo and a national card
 * photo are shown, picked and uploaded. onCreateView fills both image slots from paths held by the
 * activity or a placeholder, and adds the upload buttons only when the activity allows editing.
 * Each button checks storage permissions, asking for them if needed, and then opens a gallery
 * picker under request code 900 (avatar) or 910 (national card), which onActivityResult routes. An
 * avatar pick goes to a crop view on the activity and is uploaded with its crop rectangle when the
 * activity's send button is tapped, while a national card pick is uploaded at once. Each upload
 * first gets a token and cookie from ServerTokenTime, shows progress on its button, and on success
 * sets a flag; checkStep marks the activity's step1 once both flags are set.
 */
package ir.calvinor.apl

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.signature.ObjectKey
import com.makeramen.roundedimageview.RoundedImageView
import com.naver.android.helloyako.imagecrop.view.ImageCropView

import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.Enums
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network
import ir.calvinor.apl.Utils.FileUtils

import java.io.File

import org.json.JSONObject

class SponsorCardTab1 : Fragment() {
    internal lateinit var view: View
    /**
     * Host activity, cast in onCreateView; its edit permission, stored image paths, crop overlay,
     * send button and step1 flag are all read or written here.
     */
    lateinit var baseActivity: SponsorCard
    private lateinit var avatarButton: View
    private lateinit var nationalCardButton: View
    private lateinit var cropAvatar: ImageCropView
    /**
     * Set only by a 900 pick result and read when the send button is tapped, so the send handler
     * always uploads the most recently picked avatar file.
     */
    private lateinit var avatarPath: File
    /**
     * Both flags start false and are only set to true by a successful upload response; checkStep
     * needs both of them.
     */
    private var avatarOK = false
    private var nationalCardOK = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        view = inflater.inflate(R.layout.sponsor_card_tab1, container, false)
        // Both the `!!` and the cast throw if the fragment is not attached to a SponsorCard
        // activity.
        baseActivity = activity!! as SponsorCard
        // The crop view lives in the activity's layout rather than in this fragment's view, so it
        // is looked up through baseActivity.
        cropAvatar = baseActivity.findViewById<View>(R.id.sponsorCardAvatarCropLayout).findViewById(R.id.sponsorCardCropAvatar)

        // Both buttons are always created and get click listeners, but they are only attached to
        // the layout when allowEdit is true.
        avatarButton = AnimatedButton().addButton(activity!!, "ارسال تصویر پرسنلی", Enums.ButtonColor.PINK, Enums.ButtonSize.LARGE, true, false)
        nationalCardButton = AnimatedButton().addButton(activity!!, "ارسال تصویر کارت ملی", Enums.ButtonColor.PINK, Enums.ButtonSize.LARGE, true, false)

        // In edit mode the static title labels are hidden, so the upload buttons take their place
        // in the two containers.
        if (baseActivity.allowEdit) {
            view.findViewById<LinearLayout>(R.id.sponsorCard1InputsContainer1).addView(avatarButton)
            view.findViewById<LinearLayout>(R.id.sponsorCard1InputsContainer2).addView(nationalCardButton)
            view.findViewById<TextView>(R.id.sponsorCard1AvatarTitle).visibility = View.GONE
            view.findViewById<TextView>(R.id.sponsorCard1NationalCardTitle).visibility = View.GONE
        }

        // A signature of the current time gives every load a new cache key, so Glide fetches the
        // image again even if the same path was shown before.
        if ((activity as SponsorCard).avatarPath.length > 0)
            Glide.with(activity!!).load((activity as SponsorCard).avatarPath).apply(RequestOptions().signature(ObjectKey(System.currentTimeMillis()))).into(view.findViewById<RoundedImageView>(R.id.sponsorCard1Avatar))
        else
            Glide.with(activity!!).load(R.drawable.placeholder).apply(RequestOptions().centerCrop().signature(ObjectKey(System.currentTimeMillis()))).into(view.findViewById<RoundedImageView>(R.id.sponsorCard1Avatar))

        if ((activity as SponsorCard).nationalCardPath.length > 0)
            Glide.with(activity!!).load((activity as SponsorCard).nationalCardPath).apply(RequestOptions().signature(ObjectKey(System.currentTimeMillis()))).into(view.findViewById<RoundedImageView>(R.id.sponsorCard1NationalCard))
        else
            Glide.with(activity!!).load(R.drawable.placeholder).apply(RequestOptions().signature(ObjectKey(System.currentTimeMillis()))).into(view.findViewById<RoundedImageView>(R.id.sponsorCard1NationalCard))

        /**
         * Pick an image from the gallery with [loadImage], asking for storage permissions first when needed
         */
        avatarButton.setOnClickListener {
            // Clears any bitmap left from an earlier pick, so the crop overlay does not show an
            // old image while the new one loads.
            cropAvatar.setImageBitmap(null)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Both storage permissions must be granted before picking; if either one is
                // missing, both are requested together.
                val PERMISSIONS = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                if (ContextCompat.checkSelfPermission(activity!!, PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(activity!!, PERMISSIONS[1]) == PackageManager.PERMISSION_GRANTED) {
                    loadImage(900)
                } else {
                    // The request is made on the fragment, so the answer comes back to this
                    // fragment's onRequestPermissionsResult with code 100.
                    requestPermissions(PERMISSIONS, 100)
                }
            } else {
                loadImage(900)
            }
        }

        nationalCardButton.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val PERMISSIONS = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                if (ContextCompat.checkSelfPermission(activity!!, PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(activity!!, PERMISSIONS[1]) == PackageManager.PERMISSION_GRANTED) {
                    loadImage(910)
                } else {
                    requestPermissions(PERMISSIONS, 110)
                }
            } else {
                loadImage(910)
            }
        }

        return view
    }

    /**
     * The picked avatar goes to the crop view, the picked national card is uploaded directly
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results other than RESULT_OK, such as a cancelled picker, are ignored.
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == android.app.Activity.RESULT_OK) {
            // The fragment may have been detached while the picker was open, and the calls below
            // depend on activity!!.
            if (!isOk()) return
            // Throws if the picker returns no intent or no URI.
            val selectedImage: Uri = data!!.data!!
            // The URI is turned into a file path before the size check, and a null path throws
            // here.
            val selectedImageFile = File(FileUtils.getPath(activity!!, selectedImage)!!)
            // Stops when General().checkImageSize rejects the picked image, so nothing is cropped
            // or uploaded.
            if (!General().checkImageSize(activity!!, data)) return

            when (requestCode) {
                900 -> {
                    // Stored in the field, because the send handler set up below runs later and
                    // reads it then.
                    avatarPath = selectedImageFile
                    cropAvatar.setImageBitmap(null)
                    // Resets the crop view's display and matrix, so the new image does not keep
                    // the zoom or offset of an earlier crop.
                    cropAvatar.resetDisplay()
                    cropAvatar.resetMatrix()
                    // The status bar turns black while the crop overlay is shown, and is restored
                    // to colorPrimaryDark when the crop is sent.
                    General().changeStatusBarColor(activity!!, Color.parseColor("#000000"))
                    General().showWithFade(baseActivity.findViewById<View>(R.id.sponsorCardAvatarCropLayout))
                    Glide.with(activity!!).asBitmap().load(selectedImage).apply(RequestOptions().signature(ObjectKey(System.currentTimeMillis())).placeholder(R.drawable.placeholder)).into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            if (!isOk()) return
                            cropAvatar.setImageBitmap(resource)
                            // The send listener is replaced each time a bitmap arrives, and it
                            // captures that bitmap, so only the latest pick can be sent.
                            baseActivity.sendImageButton.setOnClickListener {
                                val cropInfo = cropAvatar.cropInfo
                                // The ratio keeps its fraction: a 2000 px bitmap shown at 900 px
                                // gives 2.22.
                                val ratioX = (resource.width.toFloat() / cropAvatar.viewBitmap.width)
                                val ratioY = (resource.height.toFloat() / cropAvatar.viewBitmap.height)
                                // Converts the crop's offset from the image's top-left corner into
                                // bitmap pixels. For example, with ratioX 2.0, viewImageLeft 0,
                                // cropLeft 100 and scale 1.0, left is 200; at scale 2.0 it is 100.
                                // abs makes the sign of the difference irrelevant.
                                val left = kotlin.math.abs(ratioX * (cropInfo.viewImageLeft - cropInfo.cropLeft)) / cropInfo.scale
                                val top = kotlin.math.abs(ratioY * (cropInfo.viewImageTop - cropInfo.cropTop)) / cropInfo.scale
                                // Width and height take the same ratio as left and top.
                                val width = ratioX * cropInfo.cropWidth / cropInfo.scale
                                val height = ratioY * cropInfo.cropHeight / cropInfo.scale

                                // The rectangle is measured against the bitmap Glide delivered,
                                // while the file sent is the original picked file.
                                uploadAvatar(avatarPath, left, top, width, height)

                                // The button animation starts here, and the upload callbacks then
                                // drive its progress and end state.
                                AnimatedButton().startAnim(avatarButton)
                                General().changeStatusBarColor(activity!!, resources.getColor(R.color.colorPrimaryDark))
                                General().hideWithFade(baseActivity.findViewById<View>(R.id.sponsorCardAvatarCropLayout))
                            }
                        }
                    })
                }
                // National card picks skip cropping, and the file is uploaded as it was picked.
                910 -> {
                    AnimatedButton().startAnim(nationalCardButton)
                    uploadNationalCard(selectedImageFile)
                }
            }
        }
    }

    /**
     * Runs only after ServerTokenTime supplies a token and cookie; these are sent as the
     * X-XSRF-TOKEN and cookie headers together with the user's id.
     */
    private fun uploadNationalCard(file: File) {
        ServerTokenTime(activity!!, 2).setOnTokenTimeReceivedListener(object : Interfaces.TokenTime {
            override fun tokenTimeReceived(token: String, cookie: String, username: String, key: String, key2: String) {

                AndroidNetworking.upload(Network().mainUrl + "mobile/post/upload/national_card")
                        .addMultipartFile("image", file)
                        .addMultipartParameter("users_id", General().getAccountData(activity!!).id)
                        .setPriority(Priority.HIGH)
                        .addHeaders("X-XSRF-TOKEN", token)
                        .addHeaders("cookie", cookie)
                        .build()
                        .setUploadProgressListener { bytesUploaded, totalBytes ->
                            val progress = 100.0 / (totalBytes.toDouble() / bytesUploaded.toDouble())
                            AnimatedButton().progressAnim(nationalCardButton, progress.toFloat())
                        }
                        .getAsJSONObject(object : JSONObjectRequestListener {
                            override fun onResponse(response: JSONObject) {
                                // Network callbacks can arrive after the fragment has been
                                // detached, and the code below needs activity!! and the view.
                                if (!isOk()) return
                                // The success animation runs for any parsed response, even one
                                // whose result is false; in that case the flag stays unchanged.
                                AnimatedButton().endSuccessAnim(nationalCardButton)
                                // getBoolean throws if the response has no "result" key. When it
                                // is true, the "national_card" value is loaded into the image
                                // view.
                                if (response.getBoolean("result")) {
                                    nationalCardOK = true
                                    Glide.with(activity!!).load(response.getString("national_card")).apply(RequestOptions().signature(ObjectKey(System.currentTimeMillis()))).into(view.findViewById<RoundedImageView>(R.id.sponsorCard1NationalCard))
                                }
                                // Called whether or not this upload succeeded, so step1 is set as
                                // soon as both uploads have succeeded.
                                checkStep()
                            }

                            override fun onError(error: ANError) {
                                if (!isOk()) return
                                AnimatedButton().endErrorAnim(nationalCardButton)
                                // Shows the error through General's shared handler; the flag keeps
                                // its value, so a later upload can still succeed.
                                General().handleConnectionErrors(activity!!, error)
                            }
                        })
            }
        })
    }

    /**
     * x, y, width and height are the crop rectangle in bitmap pixels as computed in the send
     * handler, and they are sent as decimal strings.
     */
    fun uploadAvatar(file: File, x: Float, y: Float, width: Float, height: Float) {
        ServerTokenTime(activity!!, 2).setOnTokenTimeReceivedListener(object : Interfaces.TokenTime {
            override fun tokenTimeReceived(token: String, cookie: String, username: String, key: String, key2: String) {
                AndroidNetworking.upload(Network().mainUrl + "mobile/post/upload/avatar")
                        .addMultipartFile("image", file)
                        .addMultipartParameter("width", width.toString())
                        .addMultipartParameter("height", height.toString())
                        .addMultipartParameter("x", x.toString())
                        .addMultipartParameter("y", y.toString())
                        .addMultipartParameter("users_id", General().getAccountData(activity!!).id)
                        .setPriority(Priority.HIGH)
                        .addHeaders("X-XSRF-TOKEN", token)
                        .addHeaders("cookie", cookie)
                        .build()
                        .setUploadProgressListener { bytesUploaded, totalBytes ->
                            val progress = 100.0 / (totalBytes.toDouble() / bytesUploaded.toDouble())

                            AnimatedButton().progressAnim(avatarButton, progress.toFloat())
                        }
                        .getAsJSONObject(object : JSONObjectRequestListener {
                            override fun onResponse(response: JSONObject) {
                                if (!isOk()) return
                                AnimatedButton().endSuccessAnim(avatarButton)
                                if (response.getBoolean("result")) {
                                    avatarOK = true
                                    // The avatar URL returned by the server replaces the local
                                    // preview.
                                    Glide.with(activity!!).load(response.getString("avatar")).apply(RequestOptions().signature(ObjectKey(System.currentTimeMillis()))).into(view.findViewById<RoundedImageView>(R.id.sponsorCard1Avatar))
                                    // Sets the global Calvinor.avatarIsChanged flag, but only on a
                                    // true result.
                                    Calvinor.avatarIsChanged = true
                                }
                                checkStep()
                            }

                            override fun onError(error: ANError) {
                                if (!isOk()) return
                                AnimatedButton().endErrorAnim(avatarButton)
                                General().handleConnectionErrors(activity!!, error)
                            }
                        })
            }
        })
    }

    /**
     * Only ever sets step1 to true; it never clears it, even if a later upload fails.
     */
    fun checkStep() {
        if (avatarOK && nationalCardOK)
            baseActivity.step1 = true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // The choice rests on the first grant result only, which is the write permission from
            // the requested array. If it was granted, the same picker opens as after a direct
            // click; otherwise an error toast is shown.
            100 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadImage(900)
            } else General().makeToast(activity!!, "بدون اجازه دسترسی امکان ارسال تصویر وجود ندارد!", Enums.ToastType.ERROR)
            110 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadImage(910)
            } else General().makeToast(activity!!, "بدون اجازه دسترسی امکان ارسال تصویر وجود ندارد!", Enums.ToastType.ERROR)
        }
    }

    /**
     * The request code goes back through onActivityResult and decides whether the image is cropped
     * (900) or uploaded directly (910).
     */
    private fun loadImage(requestCode: Int) {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        try {
            // If starting ACTION_PICK throws, for example because no app can handle it, the same
            // intent is retried with ACTION_GET_CONTENT. A second failure is not caught.
            startActivityForResult(intent, requestCode)
        } catch (e: Exception) {
            intent.action = Intent.ACTION_GET_CONTENT
            startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Used as a guard at the start of every asynchronous callback before it touches activity!! or
     * the view.
     */
    fun isOk(): Boolean = isAdded && activity != null
}
