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
     * Labels follow declaration order, so index i maps back via values()[i].
     */
    public static List<String> getList(Context context){
        List<String> _list = new ArrayList<>();
        for(Precipitation w : Precipitation.values()){
            _list.add(WeatherUtils.getPrecipitationLabel(context, w));
        }

        return _list;
    }
}
