package com.brisatix.weather.forecast.daily.weather.events.update;

/**
 * Callback pair named after onResume and onDestroy, with no arguments.
 */
public interface WeatherUpdateListener {
    void onResume();

    void onDestroy();
}
