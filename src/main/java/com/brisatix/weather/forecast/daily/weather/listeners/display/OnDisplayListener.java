package com.brisatix.weather.forecast.daily.weather.listeners.display;

/**
 * Display callbacks; AppGlobals.BackgroundNotifier calls only onBackgroundChanged.
 */
public interface OnDisplayListener {
    void onBackgroundChanged();

    void onHourlyDisplayChanged();
}
