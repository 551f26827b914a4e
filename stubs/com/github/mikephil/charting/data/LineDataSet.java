// Stand-in for MPAndroidChart (com.github.mikephil.charting.data.LineDataSet), which no registry
// serves. Holds one line's points and how the stand-in LineChart draws them: line colour and width,
// an optional fill below the line, and each value's text from its IValueFormatter. Values are in dp
// like the library's.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {
    private List<Entry> values;
    /**
     * The library's default line and fill colour is a light blue rather than these greys.
     */
    private int color = Color.DKGRAY;
    /**
     * The library's default line width is 2.5 dp, not 1.
     */
    private float lineWidth = 1f;
    private boolean drawFilled = false;
    private Drawable fillDrawable;
    private int fillColor = Color.LTGRAY;
    /**
     * The library's default value text size is 17 dp.
     */
    private float valueTextSize = 10f;
    private int valueTextColor = Color.BLACK;
    private IValueFormatter valueFormatter;

    /** The label names the line in a legend, which the stand-in does not draw. */
    public LineDataSet(List<Entry> values, String label) {
        this.values = values;
    }

    public void setValues(List<Entry> values) {
        this.values = values;
    }

    /** The stand-in draws no circles at the points. */
    public void setDrawCircles(boolean enabled) {
    }

    public void setDrawFilled(boolean enabled) {
        drawFilled = enabled;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public void setFillDrawable(Drawable drawable) {
        fillDrawable = drawable;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    @Override
    public int getEntryCount() {
        return values.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return values.get(index);
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    @Override
    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    @Override
    public Drawable getFillDrawable() {
        return fillDrawable;
    }

    @Override
    public int getFillColor() {
        return fillColor;
    }

    @Override
    public float getValueTextSize() {
        return valueTextSize;
    }

    @Override
    public int getValueTextColor() {
        return valueTextColor;
    }

    @Override
    public IValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
