/*
 * checked holds the state and fraction holds what onDraw paints. The three-argument setChecked is
 * the one path that changes them: it cancels any running animator, then either animates fraction
 * over 150 ms or sets it at once. The constructor's click handler calls it with fromUser true, and
 * the shorter overloads pass false. onDraw scales stroke, corner radius and tick from the smaller
 * content side, and fades the fill and tick in with fraction.
 */
package ir.calvinor.apl.Utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A square check box drawn by hand. A tap toggles it unless it is disabled; a click listener set by
 * the caller replaces that toggle. The change listener hears every change of state, with fromUser
 * telling taps and user-driven calls apart from the program's own.
 */
public class CustomCheckBox extends View {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(CustomCheckBox checkBox, boolean isChecked, boolean fromUser);
    }

    /**
     * The colours are fixed; attrs only reach the View constructor, so layouts cannot change them.
     */
    private static final int CHECKED_COLOR = Color.parseColor("#4CAF50");
    private static final int BORDER_COLOR = Color.parseColor("#9E9E9E");
    private static final int DISABLED_COLOR = Color.parseColor("#D6D6D6");

    private boolean checked;
    private boolean disabled;
    /**
     * This runs from 0 (unchecked look) to 1 (checked look) and trails checked while an animation
     * runs.
     */
    private float fraction;
    private ValueAnimator animator;
    private OnCheckedChangeListener listener;

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tick = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final Path tickPath = new Path();

    public CustomCheckBox(Context context) {
        this(context, null);
    }

    public CustomCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fill.setStyle(Paint.Style.FILL);
        border.setStyle(Paint.Style.STROKE);
        tick.setStyle(Paint.Style.STROKE);
        tick.setColor(Color.WHITE);
        tick.setStrokeCap(Paint.Cap.ROUND);
        tick.setStrokeJoin(Paint.Join.ROUND);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The disabled check lives only here, so setChecked still changes a disabled box.
                if (!disabled) setChecked(!checked, true, true);
            }
        });
    }

    public boolean isChecked() {
        return checked;
    }

    /** The checked state, under the name some callers use. */
    public boolean isOpen() {
        return checked;
    }

    public void setChecked(boolean checked) {
        setChecked(checked, true, false);
    }

    public void setChecked(boolean checked, boolean animate) {
        setChecked(checked, animate, false);
    }

    public void setChecked(boolean checked, boolean animate, boolean fromUser) {
        // Setting the current value again calls no listener and starts no animation. It still
        // cancels a running animation and snaps fraction to the target.
        boolean changed = this.checked != checked;
        this.checked = checked;
        if (animator != null) animator.cancel();
        float target = checked ? 1f : 0f;
        if (animate && changed) {
            // The animation starts from wherever fraction stopped: reversing at 0.4 animates from
            // 0.4 to 0 over the full 150 ms.
            animator = ValueAnimator.ofFloat(fraction, target);
            animator.setDuration(150);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    fraction = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            fraction = target;
            invalidate();
        }
        // The listener is called after the animation starts, so isChecked() already returns the
        // new value while the box is still animating.
        if (changed && listener != null) listener.onCheckedChanged(this, checked, fromUser);
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        // Only the colours and tap handling change; the checked state is kept.
        this.disabled = disabled;
        invalidate();
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 20 dp, which is 60 px at density 3. resolveSize keeps an exact size from the
        // parent and caps the request under an at-most limit.
        int size = (int) (20 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float side = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (side <= 0) return;
        float stroke = Math.max(1f, side / 10f);
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - side) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - side) / 2f;
        box.set(left + stroke / 2, top + stroke / 2, left + side - stroke / 2, top + side - stroke / 2);
        // Side 60 gives stroke 6 and corner radius 10.
        float radius = side / 6f;

        int color = disabled ? DISABLED_COLOR : CHECKED_COLOR;
        if (fraction > 0f) {
            fill.setColor(color);
            // This is set after setColor, which also sets alpha; at fraction 0.5 the fill is drawn
            // with alpha 127.
            fill.setAlpha((int) (255 * fraction));
            canvas.drawRoundRect(box, radius, radius, fill);
        }
        border.setStrokeWidth(stroke);
        // The border turns green only past halfway, so at 0.5 it is still grey.
        border.setColor(disabled ? DISABLED_COLOR : (fraction > 0.5f ? CHECKED_COLOR : BORDER_COLOR));
        canvas.drawRoundRect(box, radius, radius, border);

        if (fraction > 0f) {
            tick.setStrokeWidth(stroke * 1.4f);
            tick.setAlpha((int) (255 * fraction));
            tickPath.reset();
            // Tick points are fractions of side measured from left and top. Side 60 at the origin
            // gives (15, 31.2), (25.8, 42) and (45.6, 19.8).
            tickPath.moveTo(left + side * 0.25f, top + side * 0.52f);
            tickPath.lineTo(left + side * 0.43f, top + side * 0.70f);
            tickPath.lineTo(left + side * 0.76f, top + side * 0.33f);
            canvas.drawPath(tickPath, tick);
        }
    }
}
