/*
 * Uploads a chosen avatar image with four size and position values once a server token time
 * arrives. Upload progress is shown on the reserve screen's avatar button. The EventReserve screen
 * supplies the account id, the button, the avatar view and the avatarOK flag. On a true result the
 * new picture is loaded into that view and Calvinor.avatarIsChanged is set. Failed requests end
 * the button in its error state and go to the shared connection error handler.
 */
package ir.calvinor.apl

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
 * width, height, x and y are sent as multipart text through toString, so 120f goes out as "120.0".
 */
class AvatarUploadListener (private val reserve: EventReserve,
                                 private val path: File,
                                 private val width: Float,
                                 private val height: Float,
                                 private val x: Float,
                                 private val y :Float) : Interfaces.TokenTime {

    /**
     * The user id sent with the upload comes from getAccountData on the reserve screen.
     */
    override fun tokenTimeReceived(token: String, cookie: String, username: String, key: String, key2: String) {

        // Token and cookie go in headers so the upload is sent with that session. Progress
        // example: 250 of 1000 bytes gives 100 / (1000 / 250) = 25.
        AndroidNetworking.upload(Network().mainUrl + "mobile/post/upload/avatar")
                .addMultipartFile("image",path)
                .addMultipartParameter("width",width.toString())
                .addMultipartParameter("height",height.toString())
                .addMultipartParameter("x",x.toString())
                .addMultipartParameter("y",y.toString())
                .addMultipartParameter("users_id", General().getAccountData(reserve).id)
                .setPriority(Priority.HIGH)
                .addHeaders("X-XSRF-TOKEN", token)
                .addHeaders("cookie", cookie)
                .build()
                .setUploadProgressListener { bytesUploaded, totalBytes ->
                    // Upload progress as a percentage
                    AnimatedButton().progressAnim(reserve.avatarButton,
                            (100 / (totalBytes.toDouble() / bytesUploaded.toDouble())).toFloat())
                }
                .getAsJSONObject(object : JSONObjectRequestListener{
                    override fun onResponse(response: JSONObject) {

                        // The success animation runs for every reply, even when result is false;
                        // only failed requests reach onError.
                        AnimatedButton().endSuccessAnim(reserve.avatarButton)

                        // getBoolean throws if result is missing or not a boolean; avatarOK and
                        // the image change only when it is true.
                        if (response.getBoolean("result").equals(true)){

                            reserve.avatarOK = true

                            // A signature from the current time gives each load a new cache key,
                            // so a new image at an unchanged URL is fetched again.
                            Glide
                                    .with(reserve)
                                    .load(response.getString("avatar"))
                                    .apply(RequestOptions().signature(ObjectKey(System.currentTimeMillis())))
                                    .into(reserve.findViewById<RoundedImageView>(R.id.eventReserveAvatar))

                            // This is a process-wide flag in the Calvinor companion. It outlives
                            // this screen and is not cleared here.
                            Calvinor.avatarIsChanged = true

                        }

                    }

                    override fun onError(anError: ANError) {

                        // Ends the animation before the error handler runs, so the button is idle
                        // whatever the handler shows.
                        AnimatedButton().endErrorAnim(reserve.avatarButton)

                        General().handleConnectionErrors(reserve,anError)

                    }

                })

    }

}
