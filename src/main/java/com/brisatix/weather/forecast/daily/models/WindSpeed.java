/*
 * Enumerates wind speed units, whose text values equal their names. getList returns localized
 * labels from WeatherUtils for all five units.
 */
package com.brisatix.weather.forecast.daily.models;

import android.content.Context;

import com.brisatix.weather.forecast.daily.utils.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum WindSpeed {
    Mph("Mph"),
    Kmh("Kmh"),
    Ms("Ms"),
    Knot("Knot"),
    Fts("Fts");

    protected String value;

    public String getValue() {
        return value;
    }

    WindSpeed(String value) {
        this.value = value;
    }

    /**
     * Labels are added in declaration order, so a list index matches ordinal(); for example, the
     * Kmh label is at index 1.
     */
    public static List<String> getList(Context context){
        List<String> labels = new ArrayList<>();
        for(WindSpeed unit : WindSpeed.values()){
            labels.add(WeatherUtils.getWindSpeedLabel(context, unit));
        }

        return labels;
    }
}
