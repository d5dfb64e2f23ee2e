/*
 * Paints one round-capped white arc in the largest square that fits inside the padding, centred in
 * the view. start() and setProgress() only switch the mode, record the state and invalidate, and
 * onDraw recomputes stroke and bounds from the current size on every frame. In spinning mode
 * onDraw schedules the next frame itself, so the rotation runs only while the view keeps being
 * drawn and shown.
 */
package ir.calvinor.apl.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress view. start() makes it spin (indeterminate); setting progress (0..1) makes it
 * show that share of the circle instead, until start() is called again.
 */
public class CircularProgressView extends View {
    private static final long TURN_MILLIS = 1000;

    private float progress;
    private boolean spinning;
    private long spinStart;

    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeCap(Paint.Cap.ROUND);
        arc.setColor(Color.WHITE);
    }

    public void start() {
        spinning = true;
        spinStart = SystemClock.uptimeMillis();
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        // Out-of-range values are pinned: 1.4 draws a full circle and -0.2 draws nothing. Any call
        // stops spinning, even one that repeats the old value.
        this.progress = Math.max(0f, Math.min(1f, progress));
        spinning = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float side = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (side <= 0) return;
        float stroke = Math.max(2f, side / 10f);
        arc.setStrokeWidth(stroke);
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - side) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - side) / 2f;
        // Inset by half the stroke so the stroke stays inside the square. A 100 by 60 view with no
        // padding gives side 60, stroke 6, left 20, top 0, and bounds from (23, 3) to (77, 57).
        bounds.set(left + stroke / 2, top + stroke / 2, left + side - stroke / 2, top + side - stroke / 2);
        if (spinning) {
            // Phase within the current turn: 250 ms after start() gives 0.25, so the 270-degree
            // arc starts at 0 degrees (three o'clock) instead of -90 (twelve o'clock).
            float turn = ((SystemClock.uptimeMillis() - spinStart) % TURN_MILLIS) / (float) TURN_MILLIS;
            canvas.drawArc(bounds, turn * 360f - 90f, 270f, false, arc);
            // Once the view is no longer shown, the loop stops; a later invalidate, such as the
            // one in start(), draws again and restarts it.
            if (isShown()) postInvalidateOnAnimation();
        } else if (progress > 0f) {
            canvas.drawArc(bounds, -90f, progress * 360f, false, arc);
        }
    }
}
