package com.brisatix.weather.forecast.daily.weather.listeners;

/**
 * Callback giving the lock screen's new on or off state and a source string.
 */
public interface LockSettingsListener {
    void onLockScreenChanged(boolean isLockScreenOn, String source);
}
