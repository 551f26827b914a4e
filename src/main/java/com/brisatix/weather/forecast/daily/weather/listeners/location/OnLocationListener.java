package com.brisatix.weather.forecast.daily.weather.listeners.location;

/**
 * Single no-argument callback for a changed location.
 */
public interface OnLocationListener {
    void onLocationChanged();
}
