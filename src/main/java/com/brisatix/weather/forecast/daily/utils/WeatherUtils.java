package com.brisatix.weather.forecast.daily.utils;

import android.content.Context;

import com.brisatix.weather.forecast.daily.models.Precipitation;
import com.brisatix.weather.forecast.daily.models.Pressure;
import com.brisatix.weather.forecast.daily.models.WindSpeed;
import com.forecast.brisatix.R;

public class WeatherUtils {

    public static String getWindSpeedLabel(Context context, WindSpeed windSpeed) {
        switch (windSpeed) {
            case Mph:
                return context.getString(R.string.unit_mph);
            case Ms:
                return context.getString(R.string.unit_ms);
            case Knot:
                return context.getString(R.string.unit_knot);
            case Fts:
                return context.getString(R.string.unit_fts);
            default:
                return context.getString(R.string.unit_kmh);
        }
    }

    public static String getPressureLabel(Context context, Pressure pressure) {
        switch (pressure) {
            case mmHg:
                return context.getString(R.string.unit_mmhg);
            case inHg:
                return context.getString(R.string.unit_inhg);
            case hPa:
                return context.getString(R.string.unit_hpa);
            default:
                return context.getString(R.string.unit_mbar);
        }
    }

    public static String getPrecipitationLabel(Context context, Precipitation precipitation) {
        return context.getString(precipitation == Precipitation.in ? R.string.unit_in : R.string.unit_mm);
    }
}
