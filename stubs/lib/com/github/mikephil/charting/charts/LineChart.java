// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3.0 shape), which no registry serves
// here: a view that draws its LineData as lines (straight or horizontal bezier) with their fills,
// circles and values, over the grid and labels of its x axis and left/right y axes, each label
// written by the axis's value formatter. animateY grows the lines up from the bottom. The
// legend and description are not drawn, and there is no touch zoom or drag (the settings are
// only kept).
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.DecimalFormat;
import java.util.List;

public class LineChart extends View implements LineDataProvider {

    private static final DecimalFormat VALUE_FORMAT = new DecimalFormat("###,###,##0.0");

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF content = new RectF();
    private final float density;
    private LineData data;
    /**
     * Defaults to true here, so a light grey background fills the plot; MPAndroidChart's line
     * chart leaves the grid background off until setDrawGridBackground(true) is called.
     */
    private boolean drawGridBackground = true;
    private boolean drawBorders;
    private float[] extraOffsets = new float[4];
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom;
    private float phaseY = 1f;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        calculateAxes();
        invalidate();
    }

    @Override
    public LineData getLineData() {
        return data;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    @Override
    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    /** Extra room (dp) left, top, right and bottom of the plot. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets = new float[]{left, top, right, bottom};
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    /** Grows the lines from the bottom of the plot to their values over the given time. */
    public void animateY(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private void calculateAxes() {
        float[] bounds = data != null ? data.getBounds() : null;
        if (bounds == null) {
            return;
        }
        xAxis.calculate(bounds[0], bounds[1]);
        axisLeft.calculate(bounds[2], bounds[3]);
        axisRight.calculate(bounds[2], bounds[3]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without data this draws nothing at all, where MPAndroidChart draws its no-data message
        // centred in the view.
        if (data == null || data.getBounds() == null) {
            return;
        }
        calculateAxes();
        float left = dp(extraOffsets[0]) + getPaddingLeft();
        float top = dp(extraOffsets[1]) + getPaddingTop();
        float right = getWidth() - dp(extraOffsets[2]) - getPaddingRight();
        float bottom = getHeight() - dp(extraOffsets[3]) - getPaddingBottom();
        if (xAxis.isEnabled()) {
            textPaint(xAxis);
            float labelHeight = paint.descent() - paint.ascent() + dp(4);
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                bottom -= labelHeight;
            } else {
                top += labelHeight;
            }
        }
        if (axisLeft.isEnabled() && axisLeft.getPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART) {
            left += widestLabel(axisLeft) + dp(4);
        }
        if (axisRight.isEnabled() && axisRight.getPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART) {
            right -= widestLabel(axisRight) + dp(4);
        }
        if (right <= left || bottom <= top) {
            return;
        }
        content.set(left, top, right, bottom);

        if (drawGridBackground) {
            paint.reset();
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawXAxis(canvas);
        drawYAxis(canvas, axisLeft, true);
        drawYAxis(canvas, axisRight, false);
        for (ILineDataSet set : data.getDataSets()) {
            drawDataSet(canvas, set);
        }
        if (drawBorders) {
            paint.reset();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(dp(1));
            canvas.drawRect(content, paint);
        }
    }

    private void drawXAxis(Canvas canvas) {
        if (!xAxis.isEnabled()) {
            return;
        }
        boolean atBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float lineY = atBottom ? content.bottom : content.top;
        for (float value : xAxis.labelValues()) {
            float x = toX(value);
            if (xAxis.isDrawGridLinesEnabled()) {
                linePaint(xAxis.getGridColor(), xAxis.getGridDashPathEffect());
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
            textPaint(xAxis);
            paint.setTextAlign(Paint.Align.CENTER);
            float y = atBottom ? content.bottom + dp(4) - paint.ascent() : content.top - dp(4) - paint.descent();
            canvas.drawText(xAxis.getValueFormatter().getFormattedValue(value, xAxis), x, y, paint);
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            linePaint(xAxis.getAxisLineColor(), null);
            canvas.drawLine(content.left, lineY, content.right, lineY, paint);
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean leftSide) {
        if (!axis.isEnabled()) {
            return;
        }
        boolean inside = axis.getPosition() == YAxis.YAxisLabelPosition.INSIDE_CHART;
        for (float value : axis.labelValues()) {
            float y = toY(value, axis);
            if (axis.isDrawGridLinesEnabled()) {
                linePaint(axis.getGridColor(), axis.getGridDashPathEffect());
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            textPaint(axis);
            String label = axis.getValueFormatter().getFormattedValue(value, axis);
            float x;
            if (leftSide) {
                paint.setTextAlign(inside ? Paint.Align.LEFT : Paint.Align.RIGHT);
                x = inside ? content.left + dp(4) : content.left - dp(4);
            } else {
                paint.setTextAlign(inside ? Paint.Align.RIGHT : Paint.Align.LEFT);
                x = inside ? content.right - dp(4) : content.right + dp(4);
            }
            // inside the plot the label sits just above its grid line, outside it is centred on it
            float textY = inside ? y - dp(2) - paint.descent() : y - (paint.ascent() + paint.descent()) / 2;
            canvas.drawText(label, x, textY, paint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            linePaint(axis.getAxisLineColor(), null);
            float x = leftSide ? content.left : content.right;
            canvas.drawLine(x, content.top, x, content.bottom, paint);
        }
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set) {
        List<Entry> entries = set.getValues();
        if (entries.isEmpty()) {
            return;
        }
        Path line = new Path();
        float previousX = 0;
        float previousY = 0;
        for (int i = 0; i < entries.size(); i++) {
            float x = toX(entries.get(i).getX());
            float y = toY(entries.get(i).getY(), axisLeft);
            if (i == 0) {
                line.moveTo(x, y);
            } else if (set.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                float middle = previousX + (x - previousX) / 2;
                line.cubicTo(middle, previousY, middle, y, x, y);
            } else {
                line.lineTo(x, y);
            }
            previousX = x;
            previousY = y;
        }

        if (set.isDrawFilledEnabled()) {
            float fillValue = set.getFillFormatter() != null
                    ? set.getFillFormatter().getFillLinePosition(set, this)
                    : Math.max(axisLeft.getAxisMinimum(), Math.min(0f, axisLeft.getAxisMaximum()));
            float fillY = toY(fillValue, axisLeft);
            Path fill = new Path(line);
            fill.lineTo(previousX, fillY);
            fill.lineTo(toX(entries.get(0).getX()), fillY);
            fill.close();
            Drawable drawable = set.getFillDrawable();
            if (drawable != null) {
                canvas.save();
                canvas.clipPath(fill);
                drawable.setBounds((int) content.left, (int) content.top, (int) content.right, (int) content.bottom);
                drawable.draw(canvas);
                canvas.restore();
            } else {
                paint.reset();
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(85);
                canvas.drawPath(fill, paint);
            }
        }

        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.getColor());
        paint.setStrokeWidth(dp(set.getLineWidth()));
        canvas.drawPath(line, paint);

        for (Entry entry : entries) {
            float x = toX(entry.getX());
            float y = toY(entry.getY(), axisLeft);
            if (set.isDrawCirclesEnabled()) {
                paint.reset();
                paint.setAntiAlias(true);
                // Circles are solid discs in the line colour; the library by default draws them in
                // its own circle colour, which setColor does not change, with a white hole in the
                // middle.
                paint.setColor(set.getColor());
                canvas.drawCircle(x, y, dp(set.getCircleRadius()), paint);
            }
            if (set.isDrawValuesEnabled()) {
                paint.reset();
                paint.setAntiAlias(true);
                paint.setColor(set.getValueTextColor());
                paint.setTextSize(dp(set.getValueTextSize()));
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(VALUE_FORMAT.format(entry.getY()), x, y - dp(5), paint);
            }
        }
    }

    private float toX(float value) {
        float range = xAxis.getAxisMaximum() - xAxis.getAxisMinimum();
        return content.left + (value - xAxis.getAxisMinimum()) / range * content.width();
    }

    private float toY(float value, AxisBase axis) {
        float range = axis.getAxisMaximum() - axis.getAxisMinimum();
        float height = (value - axis.getAxisMinimum()) / range * content.height();
        return content.bottom - height * phaseY;
    }

    private float widestLabel(YAxis axis) {
        textPaint(axis);
        float widest = 0;
        for (float value : axis.labelValues()) {
            widest = Math.max(widest, paint.measureText(axis.getValueFormatter().getFormattedValue(value, axis)));
        }
        return widest;
    }

    private void textPaint(AxisBase axis) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(axis.getTextColor());
        paint.setTextSize(dp(axis.getTextSize()));
        paint.setTypeface(axis.getTypeface());
    }

    private void linePaint(int color, DashPathEffect dash) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(color);
        paint.setPathEffect(dash);
    }

    private float dp(float value) {
        return value * density;
    }
}
