package com.brisatix.weather.forecast.daily.weather.listeners.data;

/**
 * Single no-argument callback for changed weather data.
 */
public interface OnWeatherDataListener {
    void onWeatherDataChanged();
}
