package com.brisatix.weather.forecast.daily.weather.events.time;

/**
 * Single callback AppGlobals.TimeNotifier calls on a time-format change and each minute tick.
 */
public interface TimeTickListener {
    void updateTime();
}
