// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3.0 shape), which no registry serves
// here: the data sets a LineChart draws, and the range of their values.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LineData {

    private final List<ILineDataSet> dataSets;
    private boolean highlightEnabled = true;

    public LineData(ILineDataSet... dataSets) {
        this.dataSets = new ArrayList<>(Arrays.asList(dataSets));
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }

    /** Whether a touched value may be highlighted (the stand-in chart highlights nothing). */
    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    /** {xMin, xMax, yMin, yMax} over every entry, or null when there is none. */
    public float[] getBounds() {
        float[] bounds = null;
        for (ILineDataSet set : dataSets) {
            for (Entry entry : set.getValues()) {
                if (bounds == null) {
                    bounds = new float[]{entry.getX(), entry.getX(), entry.getY(), entry.getY()};
                } else {
                    bounds[0] = Math.min(bounds[0], entry.getX());
                    bounds[1] = Math.max(bounds[1], entry.getX());
                    bounds[2] = Math.min(bounds[2], entry.getY());
                    bounds[3] = Math.max(bounds[3], entry.getY());
                }
            }
        }
        return bounds;
    }
}
