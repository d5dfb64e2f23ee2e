/*
 * Uploads a national card image with the stored account id once a TokenTime callback supplies the
 * XSRF token and cookie. Upload progress animates reserve.nationalCardButton. A JSON reply with a
 * true "result" marks the card as accepted on the EventReserve and shows the returned image there.
 * A failed request ends the button animation with the error state and hands the error to the
 * shared connection-error handling.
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

class UploadNationalCardTokenListener (private val reserve: EventReserve, private val path: File) : Interfaces.TokenTime {

    override fun tokenTimeReceived(token: String, cookie: String, username: String, key: String, key2: String) {

        // Progress is 100 divided by the ratio of total to uploaded bytes; for example, 300 of
        // 1200 bytes gives 100 / 4 = 25 percent.
        AndroidNetworking.upload(Network().mainUrl + "mobile/post/upload/national_card")
                .addMultipartFile("image",path)
                .addMultipartParameter("users_id", General().getAccountData(reserve).id)
                .setPriority(Priority.HIGH)
                .addHeaders("X-XSRF-TOKEN", token)
                .addHeaders("cookie", cookie)
                .build()
                .setUploadProgressListener { bytesUploaded, totalBytes ->
                    // Upload progress as a percentage
                    AnimatedButton().progressAnim(reserve.nationalCardButton,
                            (100 / (totalBytes.toDouble() / bytesUploaded.toDouble())).toFloat())
                }
                .getAsJSONObject(object : JSONObjectRequestListener{
                    override fun onResponse(response: JSONObject) {

                        // The success animation runs for any reply, before "result" is checked.
                        AnimatedButton().endSuccessAnim(reserve.nationalCardButton)

                        // getBoolean returns a plain Boolean, so comparing with equals(true) is
                        // the same as testing the value directly.
                        if (response.getBoolean("result").equals(true)){

                            // nationalCardOK is only set to true here and is never cleared on a
                            // false result or an error.
                            reserve.nationalCardOK = true

                            // A time-based signature makes Glide reload the image even when the
                            // returned URL repeats.
                            Glide
                                    .with(reserve)
                                    .load(response.getString("national_card"))
                                    .apply(RequestOptions().signature(ObjectKey(System.currentTimeMillis())))
                                    .into(reserve.findViewById<RoundedImageView>(R.id.eventReserveNationalCard))

                        }

                    }

                    override fun onError(anError: ANError) {

                        AnimatedButton().endErrorAnim(reserve.nationalCardButton)

                        General().handleConnectionErrors(reserve,anError)

                    }

                })

    }

}
