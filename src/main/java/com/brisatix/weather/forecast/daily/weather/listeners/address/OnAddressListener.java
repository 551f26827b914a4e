package com.brisatix.weather.forecast.daily.weather.listeners.address;

/**
 * Single no-argument callback for a changed address.
 */
public interface OnAddressListener {
    void onAddressChanged();
}
