package com.brisatix.weather.forecast.daily.weather.listeners.settings;

/**
 * AppGlobals' unit notifiers call the four unit methods on each registered implementer.
 */
public interface OnSettingsListener {
    void onSettingsChanged();

    void onTemperatureUnitChanged();

    void onWindSpeedUnitChanged();

    void onPressureUnitChanged();

    void onPrecipitationUnitChanged();
}
