// Stand-in for MPAndroidChart (com.github.mikephil.charting.charts.LineChart), which no registry
// serves. A renderer, not rebuilt: it holds its LineData and draws each data set plainly, a
// polyline through the points (with the set's fill below it when enabled) and each value's text
// from the set's IValueFormatter. The y range is the left axis's minimum and maximum when set, else
// the values' own. It draws no axes, grid, legend or description and handles no touch.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Extends View, whereas the library's chart classes extend ViewGroup.
 */
public class LineChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    // Touch, zoom and grid settings: the stand-in handles no touch and draws no grid.
    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setDragDecelerationEnabled(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data the library draws its no-data text, while this stub draws nothing.
        if (data == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            int count = set.getEntryCount();
            if (count == 0) {
                continue;
            }
            float textSize = set.getValueTextSize() * density;
            // Each set is scaled here to its own x and y range, while the library scales all sets
            // on an axis to one shared range, padded by the axis spacing unless a minimum or
            // maximum is set.
            float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            for (int j = 0; j < count; j++) {
                Entry e = set.getEntryForIndex(j);
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
            if (!Float.isNaN(axisLeft.getAxisMinimum())) {
                minY = axisLeft.getAxisMinimum();
            }
            if (!Float.isNaN(axisLeft.getAxisMaximum())) {
                maxY = axisLeft.getAxisMaximum();
            }
            // Room for the value texts above the points and at both ends.
            float left = textSize, right = getWidth() - textSize;
            float top = textSize * 2, bottom = getHeight() - density * 2;

            Path line = new Path();
            float[] xs = new float[count];
            float[] ys = new float[count];
            for (int j = 0; j < count; j++) {
                Entry e = set.getEntryForIndex(j);
                xs[j] = maxX > minX ? left + (e.getX() - minX) / (maxX - minX) * (right - left) : getWidth() / 2f;
                ys[j] = maxY > minY ? bottom - (e.getY() - minY) / (maxY - minY) * (bottom - top) : (top + bottom) / 2;
                if (j == 0) {
                    line.moveTo(xs[j], ys[j]);
                } else {
                    line.lineTo(xs[j], ys[j]);
                }
            }

            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(xs[count - 1], getHeight());
                fill.lineTo(xs[0], getHeight());
                fill.close();
                Drawable drawable = set.getFillDrawable();
                if (drawable != null) {
                    canvas.save();
                    canvas.clipPath(fill);
                    drawable.setBounds(0, 0, getWidth(), getHeight());
                    drawable.draw(canvas);
                    canvas.restore();
                } else {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(set.getFillColor());
                    paint.setAlpha(85);
                    canvas.drawPath(fill, paint);
                }
            }

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(line, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getValueTextColor());
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            for (int j = 0; j < count; j++) {
                Entry e = set.getEntryForIndex(j);
                // A missing formatter gives plain String.valueOf text here, such as "3.5" for
                // 3.5f, while in the library a set without one falls back to a default formatter.
                String text = set.getValueFormatter() != null
                        ? set.getValueFormatter().getFormattedValue(e.getY(), e, i, viewPortHandler)
                        : String.valueOf(e.getY());
                canvas.drawText(text, xs[j], ys[j] - density * 5, paint);
            }
        }
    }
}
