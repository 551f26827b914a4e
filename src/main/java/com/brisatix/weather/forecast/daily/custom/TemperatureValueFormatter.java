/*
 * Formats MPAndroidChart values as whole numbers using Math.round, then adds a small raised o on
 * Lollipop and later. For example, 21.6 becomes "22" plus that mark, and below Lollipop it becomes
 * just "22".
 */
package com.brisatix.weather.forecast.daily.custom;

import android.content.Context;
import android.os.Build;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;

public class TemperatureValueFormatter implements IValueFormatter {

    private Context context;

    public TemperatureValueFormatter(Context context) {
        this.context = context;
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, com.github.mikephil.charting.utils.ViewPortHandler viewPortHandler) {
        StringBuilder builder = new StringBuilder();
        builder.append(Math.round(value));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.append("ᵒ");
        return builder.toString().trim();
    }
}
