/*
 * Maps a forecast icon code to a widget background drawable through one switch. Several codes
 * share a background: rain, sleet, hail and thunderstorm share one, and cloudy, fog and wind share
 * another. Any code not listed gets the partly-cloudy-day background, and so does null.
 */
package com.brisatix.weather.forecast.daily.utils;

import com.forecast.brisatix.R;

/**
 * The home-screen widgets' backgrounds by forecast icon code; the app's own background is
 * WeatherUtils.getBackgroundResource.
 */
public class BackgroundResolver {

    public static int getBackground(String icon) {
        if (icon == null) {
            return R.drawable.partly_cloudy_day_widget_bg;
        }
        switch (icon) {
            case "clear-day":
                return R.drawable.clear_day_widget_bg;
            case "clear-night":
                return R.drawable.clear_night_widget_bg;
            case "rain":
            case "sleet":
            case "hail":
            case "thunderstorm":
                return R.drawable.rain_widget_bg;
            case "snow":
                return R.drawable.snow_widget_bg;
            case "cloudy":
            case "fog":
            case "wind":
                return R.drawable.cloudy_widget_bg;
            case "partly-cloudy-night":
                return R.drawable.partly_cloudy_night_widget_bg;
            // partly-cloudy-day has no case of its own and lands here, along with every unknown
            // code.
            default:
                return R.drawable.partly_cloudy_day_widget_bg;
        }
    }
}
