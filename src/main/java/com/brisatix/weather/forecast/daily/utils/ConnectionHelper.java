/*
 * Answers permission and settings questions about location and phone state, and sends the user to
 * the wireless settings. It is a lazily created singleton with no fields of its own, so every
 * answer is read from the system on each call.
 */
package com.brisatix.weather.forecast.daily.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.utility.RuntimePermissions;

/**
 * What the device allows the app: location detection, the call state, and the network settings.
 */
public class ConnectionHelper {
    private static ConnectionHelper instance;

    public static synchronized ConnectionHelper getInstance() {
        if (instance == null) {
            instance = new ConnectionHelper();
        }
        return instance;
    }

    /**
     * Location permission granted and a location provider on.
     */
    public boolean canDetectLocation(Context context) {
        // Both must hold: the permission alone is not enough while GPS and network location are
        // both off.
        return RuntimePermissions.checkAccessLocationPermission(context) && WeatherUtils.isLocationServiceEnabled(context);
    }

    public boolean canReadCallState(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the system's network settings, so the user can connect.
     */
    public void requestNetwork(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // The context may be a service or the application, and starting an activity from those
        // needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
