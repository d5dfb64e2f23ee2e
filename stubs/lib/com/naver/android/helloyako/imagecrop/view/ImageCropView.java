// Stand-in for ImageCropView (com.naver.android.helloyako.imagecrop), which no registry serves
// here: an ImageView that shows a bitmap under a crop frame of a set aspect ratio (centred, 90%
// of the view at most), the area outside the frame dimmed. The image starts scaled to just cover
// the frame; it can be dragged, pinched (up to 4x) and, when enabled, double-tapped (1x <-> 2x),
// and always keeps covering the frame. getCropInfo tells where the frame lies over the image.
package com.naver.android.helloyako.imagecrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.naver.android.helloyako.imagecrop.model.CropInfo;

public class ImageCropView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private Bitmap bitmap;
    private int aspectX = 1;
    private int aspectY = 1;
    private boolean doubleTapEnabled;
    private float zoom = 1f;
    private float panX;
    private float panY;
    private final RectF cropRect = new RectF();
    private final RectF imageRect = new RectF();
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ImageCropView(Context context) {
        this(context, null);
    }

    public ImageCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        dimPaint.setColor(Color.argb(160, 0, 0, 0));
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                layoutImage();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                panX -= distanceX;
                panY -= distanceY;
                layoutImage();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!doubleTapEnabled) {
                    return false;
                }
                zoom = zoom > 1f ? 1f : 2f;
                layoutImage();
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
        resetMatrix();
    }

    /** The bitmap shown, as given to setImageBitmap. */
    public Bitmap getViewBitmap() {
        return bitmap;
    }

    public void setDoubleTapEnabled(boolean enabled) {
        doubleTapEnabled = enabled;
    }

    public void setAspectRatio(int x, int y) {
        aspectX = x;
        aspectY = y;
        resetDisplay();
    }

    /** Lays the frame and the image out again for the view's present size. */
    public void resetDisplay() {
        layoutImage();
    }

    /** Drops the zoom and drag, so the image just covers the frame, centred. */
    public void resetMatrix() {
        zoom = 1f;
        panX = 0f;
        panY = 0f;
        layoutImage();
    }

    public CropInfo getCropInfo() {
        layoutImage();
        return new CropInfo(scale(), imageRect.left, imageRect.top,
                cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        canvas.drawRect(0, 0, w, cropRect.top, dimPaint);
        canvas.drawRect(0, cropRect.bottom, w, h, dimPaint);
        canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, dimPaint);
        canvas.drawRect(cropRect.right, cropRect.top, w, cropRect.bottom, dimPaint);
        canvas.drawRect(cropRect, framePaint);
    }

    /** View pixels per bitmap pixel. */
    private float scale() {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return 1f;
        }
        float cover = Math.max(cropRect.width() / bitmap.getWidth(), cropRect.height() / bitmap.getHeight());
        return cover * zoom;
    }

    /** Places the frame and the image (keeping it over the whole frame) and sets the matrix. */
    private void layoutImage() {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        if ((viewWidth == 0 || viewHeight == 0) && bitmap != null) {
            // not laid out yet: frame the bitmap as if the view had its size
            viewWidth = bitmap.getWidth();
            viewHeight = bitmap.getHeight();
        }
        float frameWidth = viewWidth * 0.9f;
        float frameHeight = frameWidth * aspectY / aspectX;
        if (frameHeight > viewHeight * 0.9f) {
            frameHeight = viewHeight * 0.9f;
            frameWidth = frameHeight * aspectX / aspectY;
        }
        cropRect.set((viewWidth - frameWidth) / 2, (viewHeight - frameHeight) / 2,
                (viewWidth + frameWidth) / 2, (viewHeight + frameHeight) / 2);
        if (bitmap == null) {
            imageRect.set(cropRect);
            invalidate();
            return;
        }
        float scale = scale();
        float imageWidth = bitmap.getWidth() * scale;
        float imageHeight = bitmap.getHeight() * scale;
        float maxPanX = (imageWidth - cropRect.width()) / 2;
        float maxPanY = (imageHeight - cropRect.height()) / 2;
        panX = Math.max(-maxPanX, Math.min(maxPanX, panX));
        panY = Math.max(-maxPanY, Math.min(maxPanY, panY));
        float left = cropRect.centerX() - imageWidth / 2 + panX;
        float top = cropRect.centerY() - imageHeight / 2 + panY;
        imageRect.set(left, top, left + imageWidth, top + imageHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(left, top);
        setImageMatrix(matrix);
        invalidate();
    }
}
