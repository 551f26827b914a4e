// Stand-in for MPAndroidChart (com.github.mikephil.charting.data.LineData), which no registry
// serves. The data sets of a LineChart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    /**
     * An index out of range throws here, while the library returns null.
     */
    public ILineDataSet getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    /** The stand-in caches nothing computed from the values, so there is nothing to refresh. */
    public void notifyDataChanged() {
    }

    /** The stand-in chart handles no touch, so nothing is highlighted. */
    public void setHighlightEnabled(boolean enabled) {
    }
}
