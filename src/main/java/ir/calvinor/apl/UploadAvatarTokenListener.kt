/*
 * Uploads a cropped avatar image once a TokenTime callback supplies the XSRF token and session
 * cookie. It sends the file as multipart form data with the crop rectangle and the stored account
 * id. Upload byte counts drive the progress animation on the send-image button. A JSON reply ends
 * that animation with success; 750 ms later it restores the status bar colour, fades out the crop
 * layout and, when "result" is true, loads the returned avatar URL into the profile avatar. A
 * failed request ends the animation with the error state and passes the error to the shared
 * connection-error handling.
 */
package ir.calvinor.apl

import android.os.Handler
import android.view.View

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.makeramen.roundedimageview.RoundedImageView

import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network

import java.io.File

import org.json.JSONObject

/**
 * The image file and the crop rectangle (width, height, x, y) are held until the token arrives,
 * and each float is sent as its toString() text.
 */
class UploadAvatarTokenListener(
    private val fragment: LoginFragment,
    private val path: File, private val width: Float, private val height: Float,
    private val x: Float, private val y: Float
) : Interfaces.TokenTime {
    override fun tokenTimeReceived(token: String, cookie: String, username: String, key: String, key2: String) {
        AndroidNetworking.upload(Network().mainUrl + "mobile/post/upload/avatar")
            .addMultipartFile("image", path)
            .addMultipartParameter("width", width.toString())
            .addMultipartParameter("height", height.toString())
            .addMultipartParameter("x", x.toString())
            .addMultipartParameter("y", y.toString())
            .addMultipartParameter("users_id", General().getAccountData(fragment.activity!!).id)
            .setPriority(Priority.HIGH)
            .addHeaders("X-XSRF-TOKEN", token)
            .addHeaders("cookie", cookie)
            .build()
            .setUploadProgressListener { bytesUploaded, totalBytes ->
                // upload progress as a percentage
                AnimatedButton().progressAnim(
                    fragment.baseActivity.sendImageButton,
                    (100.0 / (totalBytes.toDouble() / bytesUploaded.toDouble())).toFloat()
                )
            }
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    // UI work in both callbacks runs only when fragment.isOk() returns true;
                    // otherwise the reply is dropped.
                    if (fragment.isOk()) {
                        AnimatedButton().endSuccessAnim(fragment.baseActivity.sendImageButton)
                        // The 750 ms delay lets the success animation start before the status bar
                        // changes and the crop layout fades out, so these happen after it rather
                        // than at the same moment.
                        Handler().postDelayed({

                            General().changeStatusBarColor(
                                fragment.activity!!,
                                fragment.resources.getColor(R.color.colorPrimaryDark)
                            )
                            General().hideWithFade(fragment.baseActivity.findViewById<View>(R.id.startupAvatarCropLayout))
                            if (response.getBoolean("result")) {
                                // A signature built from the current time gives every load a new
                                // cache key, so Glide fetches the avatar again even if the URL is
                                // unchanged.
                                Glide.with(fragment.activity!!)
                                    .load(response.getString("avatar"))
                                    .apply(
                                        RequestOptions().signature(
                                            ObjectKey(System.currentTimeMillis())
                                        )
                                    )
                                    .into(fragment.view.findViewById<View>(R.id.startupProfile).findViewById<RoundedImageView>(R.id.myAccountAvatar))
                            }
                        }, 750)
                    }
                }

                override fun onError(anError: ANError) {
                    if (fragment.isOk()) {
                        AnimatedButton().endErrorAnim(fragment.baseActivity.sendImageButton)
                        General().handleConnectionErrors(fragment.activity!!, anError)
                    }
                }
            })
    }

}
