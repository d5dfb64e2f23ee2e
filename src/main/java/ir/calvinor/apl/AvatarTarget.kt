/*
 * Shows a Glide-loaded bitmap in the login fragment's crop view and, on each send click, converts
 * the current crop selection from displayed pixels to the real image's pixels before passing it
 * with the avatar path to uploadAvatar. The send button's click listener is set only after the
 * image arrives and isOk() is true.
 */
package ir.calvinor.apl

import android.graphics.Bitmap
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import ir.calvinor.apl.Helpers.AnimatedButton
import kotlin.math.abs

class AvatarTarget(private val fragment: LoginFragment) : SimpleTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        if (fragment.isOk()) {
            fragment.cropAvatar.setImageBitmap(resource)
            fragment.baseActivity.sendImageButton.setOnClickListener {
                val cropInfo = fragment.cropAvatar.cropInfo
                //Calculate distance between top-left corner of imageView(in cropView) to crop-view(in cropView) in real image
                val widthRatio = resource.width.toFloat() / fragment.cropAvatar.viewBitmap.width
                val heightRatio = resource.height.toFloat() / fragment.cropAvatar.viewBitmap.height
                val x = abs(
                    widthRatio * (cropInfo.viewImageLeft - cropInfo.cropLeft)
                ) / cropInfo.scale
                val y = abs(
                    heightRatio * (cropInfo.viewImageTop - cropInfo.cropTop)
                ) / cropInfo.scale
                //upload Avatar
                fragment.uploadAvatar(
                    fragment.avatarPath,
                    x,
                    y,
                    widthRatio * cropInfo.cropWidth / cropInfo.scale,
                    heightRatio * cropInfo.cropHeight / cropInfo.scale
                )
                //Start animate button
                AnimatedButton().startAnim(fragment.baseActivity.sendImageButton)
            }
        }
    }
}
