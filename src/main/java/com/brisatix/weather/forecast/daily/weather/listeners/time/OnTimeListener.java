package com.brisatix.weather.forecast.daily.weather.listeners.time;

/**
 * AppGlobals.TimeNotifier calls these on format changes and the minute tick.
 */
public interface OnTimeListener {
    void onTimeFormatChanged();

    void onDateFormatChanged();

    void updateCurrentTime();
}
