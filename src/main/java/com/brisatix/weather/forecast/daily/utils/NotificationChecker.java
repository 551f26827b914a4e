/*
 * Keeps the context it was given and asks NotificationManagerCompat on every call, so each answer
 * reflects the user's current setting for the whole app.
 */
package com.brisatix.weather.forecast.daily.utils;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Whether the user lets the app post notifications.
 */
public class NotificationChecker {
    private Context context;

    public NotificationChecker(Context context) {
        this.context = context;
    }

    public boolean isNotificationEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
