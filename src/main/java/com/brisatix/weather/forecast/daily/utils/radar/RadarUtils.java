/*
 * Maps a radar type key to what the radar screen needs: a localized title, the overlay key, which
 * is the type itself, and the unit the overlay's values are shown in, read from the saved unit
 * settings. getUrlSuffix builds on getMetricUnit, so an overlay without a unit adds nothing to the
 * radar URL.
 */
package com.brisatix.weather.forecast.daily.utils.radar;

import android.content.Context;

import com.brisatix.weather.forecast.daily.models.Precipitation;
import com.brisatix.weather.forecast.daily.models.WindSpeed;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.forecast.brisatix.R;
import com.utility.SharedPreference;

/**
 * The radar map's overlay types: "rain", "wind", "temp" and "clouds". The type is also the map's
 * overlay key; the metric follows the app's unit settings.
 */
public class RadarUtils {
    public static final String DEFAULT_RADAR_TYPE = "rain";

    /**
     * Any key other than wind, temp or clouds, an unknown one included, gets the rain title; type
     * must not be null, since a switch on a null String throws.
     */
    public static String getTitle(Context context, String type) {
        switch (type) {
            case "wind":
                return context.getString(R.string.radar_wind);
            case "temp":
                return context.getString(R.string.radar_temperature);
            case "clouds":
                return context.getString(R.string.radar_clouds);
            default:
                return context.getString(R.string.radar_rain);
        }
    }

    public static String getOverlayKey(String type) {
        return type;
    }

    /**
     * The unit the overlay shows its values in, or "" for an overlay without one.
     */
    public static String getMetricUnit(Context context, String type) {
        switch (type) {
            case "temp":
                return WeatherUtils.isFahrenheit(context) ? "°F" : "°C";
            case "wind":
                // The stored wind unit defaults to Kmh when none is saved; Enum.valueOf throws if
                // a stored name matches no WindSpeed constant.
                return WeatherUtils.getWindSpeedLabel(context,
                        WindSpeed.valueOf(SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())));
            case "rain":
                // Same pattern for precipitation, defaulting to mm.
                return WeatherUtils.getPrecipitationLabel(context,
                        Precipitation.valueOf(SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString())));
            default:
                return "";
        }
    }

    /**
     * The query part that sets the overlay's metric in the radar URL.
     */
    public static String getUrlSuffix(Context context, String type) {
        String metric = getMetricUnit(context, type);
        // For temp with Celsius this yields "&metric=" plus the URL-encoded "°C"; for clouds the
        // unit is empty, so the suffix is empty too.
        return metric.isEmpty() ? "" : "&metric=" + WeatherUtils.urlEncode(metric);
    }
}
