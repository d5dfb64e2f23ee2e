// Stand-in for StepperIndicator (com.rakshakhegde.stepperindicator), which no registry serves
// here: a row of numbered step circles joined by lines, each step's label under it, drawn in the
// layout direction (first step on the right in an RTL layout). Steps before the current one and
// the lines between them are filled in the accent colour, the current step is ringed, later steps
// are grey. There are as many steps as labels (2 until labels are set); the current step is kept
// within them.
package com.rakshakhegde.stepperindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

public class StepperIndicator extends View {

    private static final int DONE_COLOR = Color.rgb(0x3F, 0x51, 0xB5);
    private static final int TODO_COLOR = Color.rgb(0xB0, 0xB0, 0xB0);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private CharSequence[] labels;
    private int stepCount = 2;
    private int currentStep;

    public StepperIndicator(Context context) {
        this(context, null);
    }

    public StepperIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
        labelPaint.setColor(Color.DKGRAY);
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(int currentStep) {
        this.currentStep = Math.max(0, Math.min(currentStep, stepCount - 1));
        invalidate();
    }

    /** One label per step; the number of labels sets the number of steps. */
    public void setLabels(CharSequence[] labels) {
        this.labels = labels;
        if (labels != null && labels.length > 0) {
            stepCount = labels.length;
            setCurrentStep(currentStep);
        }
        requestLayout();
        invalidate();
    }

    public void setLabelTypeface(Typeface typeface) {
        labelPaint.setTypeface(typeface);
        requestLayout();
        invalidate();
    }

    private float radius() {
        return 12 * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float height = getPaddingTop() + getPaddingBottom() + 2 * radius() + 4 * density;
        if (labels != null) {
            height += 6 * density + labelPaint.descent() - labelPaint.ascent();
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) Math.ceil(height), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = radius();
        float cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) stepCount;
        float centerY = getPaddingTop() + 2 * density + radius;
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        float[] centers = new float[stepCount];
        for (int i = 0; i < stepCount; i++) {
            int cell = rtl ? stepCount - 1 - i : i;
            centers[i] = getPaddingLeft() + cellWidth * (cell + 0.5f);
        }
        paint.setStrokeWidth(2 * density);
        for (int i = 0; i + 1 < stepCount; i++) {
            paint.setColor(i < currentStep ? DONE_COLOR : TODO_COLOR);
            float direction = Math.signum(centers[i + 1] - centers[i]);
            canvas.drawLine(centers[i] + direction * radius, centerY, centers[i + 1] - direction * radius, centerY, paint);
        }
        Paint numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        numberPaint.setTextAlign(Paint.Align.CENTER);
        numberPaint.setTextSize(radius);
        for (int i = 0; i < stepCount; i++) {
            if (i < currentStep) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(DONE_COLOR);
                numberPaint.setColor(Color.WHITE);
            } else if (i == currentStep) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(DONE_COLOR);
                numberPaint.setColor(DONE_COLOR);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(TODO_COLOR);
                numberPaint.setColor(TODO_COLOR);
            }
            canvas.drawCircle(centers[i], centerY, radius - density, paint);
            float numberY = centerY - (numberPaint.ascent() + numberPaint.descent()) / 2;
            canvas.drawText(String.valueOf(i + 1), centers[i], numberY, numberPaint);
            if (labels != null && i < labels.length && labels[i] != null) {
                CharSequence label = TextUtils.ellipsize(labels[i], labelPaint, cellWidth, TextUtils.TruncateAt.END);
                float labelY = centerY + radius + 6 * density - labelPaint.ascent();
                canvas.drawText(label, 0, label.length(), centers[i], labelY, labelPaint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
    }
}
