// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3.0 shape), which no registry serves
// here: a vertical axis (left or right), its labels inside or outside the plot.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum YAxisLabelPosition {
        OUTSIDE_CHART,
        INSIDE_CHART
    }

    private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;

    public YAxisLabelPosition getPosition() {
        return position;
    }

    public void setPosition(YAxisLabelPosition position) {
        this.position = position;
    }

    /** Spans the y values of the data with a tenth of their range spare above and below. */
    public void calculate(float dataMin, float dataMax) {
        float range = dataMax - dataMin;
        if (range == 0) {
            dataMin -= 1;
            dataMax += 1;
            range = 2;
        }
        axisMinimum = dataMin - range * 0.1f;
        axisMaximum = dataMax + range * 0.1f;
    }
}
