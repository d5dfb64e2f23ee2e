// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3.0 shape), which no registry serves
// here: the chart's description text; the stand-in chart draws none, so only its switch is kept.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
