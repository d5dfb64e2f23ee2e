// Stand-in for CircleProgress's ArcProgress (com.github.lzyzsd.circleprogress). The served 1.1.0
// lacks members the app calls (bottom text colour and typefaces, int text sizes), so this view of
// the same name replaces it: an open arc of 288 degrees (the gap at the bottom) whose first part,
// progress / max of it, is drawn in the finished colour and the rest in the unfinished colour,
// the progress number with its suffix in the middle and the bottom text in the gap.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class ArcProgress extends View {

    private static final float ARC_ANGLE = 288f;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bottomTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private final float strokeWidth;

    private int progress;
    private int max = 100;
    private String suffixText = "%";
    private String bottomText = "";
    private int finishedStrokeColor = Color.WHITE;
    private int unfinishedStrokeColor = Color.rgb(72, 106, 176);

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = dp(4);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(strokeWidth);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(sp(40));
        bottomTextPaint.setTextAlign(Paint.Align.CENTER);
        bottomTextPaint.setColor(Color.WHITE);
        bottomTextPaint.setTextSize(sp(10));
    }

    public int getProgress() {
        return progress;
    }

    /** Kept between 0 and max. */
    public void setProgress(int progress) {
        // Clamps into 0 to max, so a larger value shows a full arc and a negative one an empty
        // arc; CircleProgress's ArcProgress instead keeps the value and, past max, wraps it with
        // progress % max.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        if (max > 0) {
            this.max = max;
            // Lowering max also lowers a larger progress here; the library's setMax only stores a
            // positive max and leaves progress alone.
            if (progress > max) {
                progress = max;
            }
            invalidate();
        }
    }

    public String getSuffixText() {
        return suffixText;
    }

    public void setSuffixText(String suffixText) {
        this.suffixText = suffixText;
        invalidate();
    }

    public String getBottomText() {
        return bottomText;
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public int getBottomTextColor() {
        return bottomTextPaint.getColor();
    }

    public void setBottomTextColor(int color) {
        bottomTextPaint.setColor(color);
        invalidate();
    }

    /** In pixels. */
    public void setTextSize(float textSize) {
        textPaint.setTextSize(textSize);
        invalidate();
    }

    public void setTextSize(int textSize) {
        setTextSize((float) textSize);
    }

    public float getBottomTextSize() {
        return bottomTextPaint.getTextSize();
    }

    /** In pixels. */
    public void setBottomTextSize(float textSize) {
        bottomTextPaint.setTextSize(textSize);
        invalidate();
    }

    public void setBottomTextSize(int textSize) {
        setBottomTextSize((float) textSize);
    }

    public void setTextTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        invalidate();
    }

    public void setBottomTextTypeface(Typeface typeface) {
        bottomTextPaint.setTypeface(typeface);
        invalidate();
    }

    public int getFinishedStrokeColor() {
        return finishedStrokeColor;
    }

    public void setFinishedStrokeColor(int color) {
        finishedStrokeColor = color;
        invalidate();
    }

    public int getUnfinishedStrokeColor() {
        return unfinishedStrokeColor;
    }

    public void setUnfinishedStrokeColor(int color) {
        unfinishedStrokeColor = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // square, as wide as allowed
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = Math.round(dp(100));
        }
        setMeasuredDimension(width, resolveSize(width, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float half = strokeWidth / 2;
        arcRect.set(half + (getWidth() - size) / 2, half + (getHeight() - size) / 2,
                (getWidth() + size) / 2 - half, (getHeight() + size) / 2 - half);
        float startAngle = 270 - ARC_ANGLE / 2;
        float finishedSweep = ARC_ANGLE * progress / max;
        arcPaint.setColor(unfinishedStrokeColor);
        canvas.drawArc(arcRect, startAngle + finishedSweep, ARC_ANGLE - finishedSweep, false, arcPaint);
        if (finishedSweep > 0) {
            arcPaint.setColor(finishedStrokeColor);
            canvas.drawArc(arcRect, startAngle, finishedSweep, false, arcPaint);
        }
        // The suffix is drawn with the number's paint and size, straight after it; the library
        // draws the suffix with its own smaller text size beside the number.
        String text = progress + (suffixText != null ? suffixText : "");
        float textY = arcRect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, arcRect.centerX(), textY, textPaint);
        if (bottomText != null && !bottomText.isEmpty()) {
            // the gap of the arc spans the bottom (1 - cos 36 degrees) of its radius
            float radius = arcRect.width() / 2;
            float gapTop = arcRect.centerY() + radius * (float) Math.cos(Math.toRadians(360 - ARC_ANGLE) / 2);
            float bottomY = (gapTop + arcRect.bottom) / 2 - (bottomTextPaint.descent() + bottomTextPaint.ascent()) / 2;
            canvas.drawText(bottomText, arcRect.centerX(), bottomY, bottomTextPaint);
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }
}
