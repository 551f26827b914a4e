// Stand-in for MPAndroidChart (com.github.mikephil.charting.formatter.IValueFormatter), which no
// registry serves. Gives the text drawn at each chart value.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

public interface IValueFormatter {

    String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler);
}
