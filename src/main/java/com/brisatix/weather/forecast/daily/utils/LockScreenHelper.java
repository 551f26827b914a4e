/*
 * A singleton that registers one LockScreenReceiver at run time and unregisters it again. The
 * receiver field also serves as the running flag: null means not registered. Registration and
 * removal both go through the application context, so the receiver outlives the activity that
 * started it and is removed from the same context it was added to.
 */
package com.brisatix.weather.forecast.daily.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brisatix.weather.forecast.daily.receiver.LockScreenReceiver;

/**
 * Keeps LockScreenReceiver registered at run time for SCREEN_ON and SCREEN_OFF, which a receiver
 * declared in the manifest never gets.
 */
public class LockScreenHelper {
    private static LockScreenHelper instance;
    private LockScreenReceiver receiver;

    public static synchronized LockScreenHelper getInstance() {
        if (instance == null) {
            instance = new LockScreenHelper();
        }
        return instance;
    }

    public boolean isRunning(Context context) {
        return receiver != null;
    }

    public void start(Context context) {
        if (receiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        receiver = new LockScreenReceiver();
        context.getApplicationContext().registerReceiver(receiver, filter);
    }

    public void stop(Context context) {
        if (receiver == null) {
            return;
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The field is cleared either way, so a later start registers a new receiver.
        try {
            context.getApplicationContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
        }
        receiver = null;
    }
}
