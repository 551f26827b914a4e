package com.brisatix.weather.forecast.daily.weather.events.screen;

/**
 * Callback pair for a screen being shown or hidden.
 */
public interface ScreenStateListener {
    void onShow();

    void onHide();
}
