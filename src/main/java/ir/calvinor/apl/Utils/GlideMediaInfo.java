/*
 * Loads one image URL with Glide, either into a gallery's full-size view or into its thumbnail
 * view. The full-size load shows a spinning white progress drawable until the bitmap arrives. The
 * thumbnail load is resized to the width and height given to the constructor. Both methods call
 * the success callback as soon as the request is handed to Glide, not when the image is shown. On
 * an exception they skip the callback silently.
 */
package ir.calvinor.apl.Utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.veinhorn.scrollgalleryview.loader.MediaLoader;

public class GlideMediaInfo implements MediaLoader {
    private String url;
    private int thumbnailWidth, thumbnailHeight;
    public GlideMediaInfo(String url, int thumbnailWidth, int thumbnailHeight) {
        this.url = url;
        this.thumbnailWidth = thumbnailWidth;
        this.thumbnailHeight = thumbnailHeight;
    }

    @Override
    public void loadMedia(Context context, ImageView imageView, final SuccessCallback callback) {
        try {
            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
            circularProgressDrawable.setStrokeWidth(5f);
            circularProgressDrawable.setCenterRadius(30f);
            // ARGB opaque white, drawn over the spinner's own colour with SRC_ATOP.
            circularProgressDrawable.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
            circularProgressDrawable.start();
            Glide.with(context)
                    .asBitmap()
                    .load(url)
                    .apply(new RequestOptions().placeholder(circularProgressDrawable))
                    .into(imageView);
            // Glide loads asynchronously, so this runs before the bitmap is decoded. It is skipped
            // if an exception is thrown above.
            if (callback != null) {
                callback.onSuccess();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void loadThumbnail(Context context, ImageView thumbnailView, final SuccessCallback callback) {
        try {
            Glide.with(context)
                    .asBitmap()
                    .load(url)
                    .apply(RequestOptions.overrideOf(thumbnailWidth, thumbnailHeight))
                    .into(thumbnailView);
            if (callback != null) {
                callback.onSuccess();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean isImage() {
        // Every item is reported as an image, never a video.
        return true;
    }

}
