// Stand-in for MPAndroidChart (com.github.mikephil.charting.components.AxisBase), which no registry
// serves. A renderer, not rebuilt: grid and axis lines are never drawn; a set minimum and maximum
// give the range the stand-in chart scales its values to (NaN until set).
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    /**
     * The library's getters return the computed range, not NaN, when nothing is set.
     */
    private float axisMinimum = Float.NaN;
    private float axisMaximum = Float.NaN;

    public void setDrawGridLines(boolean enabled) {
    }

    public void setDrawAxisLine(boolean enabled) {
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }
}
