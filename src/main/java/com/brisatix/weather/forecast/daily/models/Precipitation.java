/*
 * Enumerates precipitation units, each carrying its short text value. getList turns every constant
 * into a localized label from WeatherUtils.
 */
package com.brisatix.weather.forecast.daily.models;

import android.content.Context;

import com.brisatix.weather.forecast.daily.utils.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Precipitation {
    mm("mm"),
    in("in");

    protected String value;

    public String getValue() {
        return value;
    }

    Precipitation(String value) {
        this.value = value;
    }

    /**
     * Labels follow the order of values(), so index i in the list belongs to the constant with
     * ordinal i; mm is 0 and in is 1.
     */
    public static List<String> getList(Context context){
        List<String> labels = new ArrayList<>();
        for(Precipitation unit : Precipitation.values()){
            labels.add(WeatherUtils.getPrecipitationLabel(context, unit));
        }

        return labels;
    }
}
