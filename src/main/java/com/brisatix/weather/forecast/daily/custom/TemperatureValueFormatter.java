package com.brisatix.weather.forecast.daily.custom;

import android.content.Context;
import android.os.Build;

import com.github.mikephil.charting.d.i;
import com.github.mikephil.charting.e.f;

public class TemperatureValueFormatter implements f {

    private Context context;

    public TemperatureValueFormatter(Context context) {
        this.context = context;
    }

    /**
     * Rounds to the nearest whole number, e.g. 23.5 gives "24". The superscript mark is added only
     * on API 21 and later.
     */
    @Override
    public String a(float value, i entry, int dataSetIndex, com.github.mikephil.charting.j.i viewPortHandler) {
        StringBuilder builder = new StringBuilder();
        builder.append(Math.round(value));
        if (Build.VERSION.SDK_INT >= 21)
            builder.append("ᵒ");
        return builder.toString().trim();
    }
}
