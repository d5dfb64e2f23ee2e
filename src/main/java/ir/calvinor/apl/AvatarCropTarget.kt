/*
 * Shows a bitmap delivered by Glide in the reserve screen's crop view. When the send button is
 * pressed, it maps the crop rectangle from view coordinates back to the loaded bitmap's pixels and
 * passes it to uploadAvatar, then restores the status bar and fades out the crop layout.
 */
package ir.calvinor.apl

import android.graphics.Bitmap
import android.view.View
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.naver.android.helloyako.imagecrop.model.CropInfo
import ir.calvinor.apl.Helpers.AnimatedButton
import ir.calvinor.apl.Helpers.General
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.abs

class AvatarCropTarget(private val reserve: EventReserve, private var path: Ref.ObjectRef<File?>) : SimpleTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        reserve.cropAvatar.setImageBitmap(resource)

        // Setting the listener replaces the one from any earlier load, so each press uses the most
        // recently delivered resource.
        this.reserve.sendImageButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val cropInfo: CropInfo = reserve.cropAvatar.cropInfo
                // Ratio between the loaded bitmap and the bitmap shown in the crop view
                val dWidth = resource.width.toFloat() / reserve.cropAvatar.viewBitmap.width
                // Example: a resource 2000 px wide shown as a view bitmap 1000 px wide gives a
                // dWidth of 2.
                val dHeight = resource.height.toFloat() / reserve.cropAvatar.viewBitmap.height
                // Dividing by scale undoes the view zoom, and abs keeps the offset non-negative
                // whichever edge lies further left. For example, viewImageLeft 0, cropLeft 100,
                // scale 1 and dWidth 2 give an offsetX of 200.
                val offsetX =
                    (abs(dWidth * (cropInfo.viewImageLeft - cropInfo.cropLeft)) / cropInfo.scale)
                val offsetY =
                    (abs(dHeight * (cropInfo.viewImageTop - cropInfo.cropTop)) / cropInfo.scale)

                // If path was never set, the press throws here, so the animation and fade below do
                // not run.
                reserve.uploadAvatar(
                    path = path.element
                        ?: throw UninitializedPropertyAccessException("lateinit property path has not been initialized"),
                    x = offsetX,
                    y = offsetY,
                    width = (dWidth * cropInfo.cropWidth / cropInfo.scale),
                    height = (dHeight * cropInfo.cropHeight / cropInfo.scale)
                )

                AnimatedButton().startAnim(reserve.avatarButton)
                General().changeStatusBarColor(
                    reserve,
                    reserve.resources.getColor(R.color.colorPrimaryDark)
                )

                General().hideWithFade(
                    reserve.findViewById<View>(R.id.eventReserveAvatarCropLayout)
                )
            }
        });
    }
}
