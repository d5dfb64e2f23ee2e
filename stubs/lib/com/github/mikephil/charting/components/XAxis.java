// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3.0 shape), which no registry serves
// here: the horizontal axis, its labels below or above the plot.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP,
        BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;

    public XAxisPosition getPosition() {
        return position;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    /** Spans the x values of the data exactly. */
    public void calculate(float dataMin, float dataMax) {
        if (dataMin == dataMax) {
            dataMin -= 0.5f;
            dataMax += 0.5f;
        }
        axisMinimum = dataMin;
        axisMaximum = dataMax;
    }
}
