/*
 * Turns the two notification features on and off through AlarmManager. Each enable and disable
 * pair rebuilds an identical PendingIntent, with the same target and request code, and that match
 * is how cancel finds the alarm that enable set. The daily alarm starts AlarmService at 7:00 local
 * time and then every day. The ongoing alarm broadcasts to AlarmOngoingNotification every half
 * hour, and enabling it also starts NotificationService directly.
 */
package com.brisatix.weather.forecast.daily.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.brisatix.weather.forecast.daily.receiver.AlarmOngoingNotification;
import com.brisatix.weather.forecast.daily.service.AlarmService;
import com.brisatix.weather.forecast.daily.service.NotificationService;

import java.util.Calendar;

/**
 * Schedules the daily weather notification (AlarmService, once a day at DAILY_NOTIFICATION_HOUR)
 * and the ongoing temperature notification (NotificationService, now and every 30 minutes through
 * AlarmOngoingNotification).
 */
public class NotificationUtils {
    /**
     * Serves both as the alarm hour and as the daily PendingIntent's request code. A new value no
     * longer matches an alarm already set under the old code.
     */
    public static final int DAILY_NOTIFICATION_HOUR = 7;

    private static PendingIntent dailyIntent(Context context) {
        Intent intent = new Intent(context, AlarmService.class);
        // Extras play no part in PendingIntent matching, so FLAG_UPDATE_CURRENT replaces them on
        // an existing intent instead of creating a second one.
        intent.putExtra("HOUR_OF_DAY", DAILY_NOTIFICATION_HOUR);
        return PendingIntent.getService(context, DAILY_NOTIFICATION_HOUR, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void enableDailyNotification(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, DAILY_NOTIFICATION_HOUR);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // If 7:00 today is now or already past, the first run moves to tomorrow. At 9:30 the alarm
        // is set for 7:00 the next day; at 6:00 it is set for 7:00 today.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // On API 19 and later, repeating alarms are inexact, so the actual run may drift from
        // 7:00.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, dailyIntent(context));
    }

    public static void disableDailyNotification(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(dailyIntent(context));
    }

    private static PendingIntent ongoingIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmOngoingNotification.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void enableOngoingNotification(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first trigger is the current moment, then every 30 minutes after it; RTC_WAKEUP
        // wakes the device for each one.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_HALF_HOUR, ongoingIntent(context));
        context.startService(new Intent(context, NotificationService.class));
    }

    public static void disableOngoingNotification(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(ongoingIntent(context));
        // MainActivity and LocationService schedule the service itself under request code 0.
        alarmManager.cancel(PendingIntent.getService(context, 0, new Intent(context, NotificationService.class), PendingIntent.FLAG_UPDATE_CURRENT));
        // Removes the notification already on screen under id 1122. Cancelling the alarms alone
        // would leave it showing.
        NotificationManagerCompat.from(context).cancel(1122);
    }
}
