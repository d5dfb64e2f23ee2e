// Stand-in for ImageCropView (com.naver.android.helloyako.imagecrop), which no registry serves
// here: where the crop frame lies over the shown image. All values are in view pixels: the
// image's top-left corner, the crop frame's top-left corner and size, and the scale (view pixels
// per bitmap pixel); so (cropLeft - viewImageLeft) / scale is the frame's left edge in the bitmap.
package com.naver.android.helloyako.imagecrop.model;

public class CropInfo {

    private final float scale;
    private final float viewImageLeft;
    private final float viewImageTop;
    private final float cropLeft;
    private final float cropTop;
    private final float cropWidth;
    private final float cropHeight;

    public CropInfo(float scale, float viewImageLeft, float viewImageTop,
                    float cropLeft, float cropTop, float cropWidth, float cropHeight) {
        this.scale = scale;
        this.viewImageLeft = viewImageLeft;
        this.viewImageTop = viewImageTop;
        this.cropLeft = cropLeft;
        this.cropTop = cropTop;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
    }

    public float getScale() {
        return scale;
    }

    public float getViewImageLeft() {
        return viewImageLeft;
    }

    public float getViewImageTop() {
        return viewImageTop;
    }

    public float getCropLeft() {
        return cropLeft;
    }

    public float getCropTop() {
        return cropTop;
    }

    public float getCropWidth() {
        return cropWidth;
    }

    public float getCropHeight() {
        return cropHeight;
    }
}
