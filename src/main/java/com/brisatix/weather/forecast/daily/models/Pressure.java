/*
 * Enumerates pressure units, each with its text value. getList maps every constant to a label from
 * WeatherUtils in declaration order.
 */
package com.brisatix.weather.forecast.daily.models;

import android.content.Context;

import com.brisatix.weather.forecast.daily.utils.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Pressure {
    mmHg("mmHg"),
    inHg("inHg"),
    hPa("hPa"),
    mbar("mbar");

    protected String value;

    public String getValue() {
        return value;
    }

    Pressure(String value) {
        this.value = value;
    }

    /**
     * List positions match ordinal(): the label for mmHg is at index 0 and the label for mbar is
     * at index 3.
     */
    public static List<String> getList(Context context){
        List<String> labels = new ArrayList<>();
        for(Pressure unit : Pressure.values()){
            labels.add(WeatherUtils.getPressureLabel(context, unit));
        }

        return labels;
    }
}
