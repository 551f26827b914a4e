/*
 * Stores the weather-news settings in preferences and runs a screen service and a screen on/off
 * receiver to match them. Enabling or disabling saves the flag, posts a status-changed event on
 * the default EventBus, then starts or stops ScreenService. The registered receiver sits in a
 * static field that the register and unregister methods share. A stored counter allows the
 * turn-off description only while it stays under 10.
 */
package com.brisatix.weather.forecast.daily.news;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.models.Event;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import org.greenrobot.eventbus.EventBus;

public class WeatherNewsManager {

    // The registered instance, kept so that it can be unregistered later.
    private static ScreenStateReceiver screenStateReceiver;

    /**
     * Stores the current day as day/month/year text rather than a timestamp, so every call on the
     * same day writes the same value.
     */
    public static void markShownToday(Context context) {
        SharedPreference.setString(context,
                "com.utilityFLAG_SHOW_WEATHER_NEWS",
                UtilsLib.getDateTime(System.currentTimeMillis(),
                        "dd/MM/yyyy"));
    }

    /**
     * Reads, increments and writes the counter back. Starting from 0, the tenth call stores 10,
     * after which canShowTurnOffDescription returns false.
     */
    public static void incrementTurnOffCount(Context context) {
        int count = PreferenceHelper.getIntSPR("com.utilityCOUNT_TURN_OFF_DESCRIPTION", context);
        count++;
        PreferenceHelper.saveIntSPR("com.utilityCOUNT_TURN_OFF_DESCRIPTION", count, context);
    }

    public static boolean canShowTurnOffDescription(Context context) {
        int count = PreferenceHelper.getIntSPR("com.utilityCOUNT_TURN_OFF_DESCRIPTION", context);
        // A count of 9 gives true, and 10 or more gives false.
        return count < 10;
    }

    public static boolean isWeatherNewsEnabled(Context context) {
        // Returns false until a value has been saved.
        return SharedPreference.getBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", false);
    }

    public static void setWeatherNewsEnabled(Context context, boolean enabled) {
        SharedPreference.setBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", enabled);
        // The event is posted after the flag is saved, so a subscriber reading
        // isWeatherNewsEnabled sees the new value.
        EventBus.getDefault().post(Event.WEATHER_NEWS_STATUS_CHANGED);

        if (enabled) {
            startScreenService(context);
        } else {
            stopScreenService(context);
        }
    }

    public static void registerScreenReceiver(Context context) {
        try {
            ScreenStateReceiver receiver = new ScreenStateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            context.registerReceiver(receiver, intentFilter);
            // The field is set only after registerReceiver succeeds, so a failed registration
            // leaves it as it was.
            screenStateReceiver = receiver;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void unregisterScreenReceiver(Context context) {
        try {
            // The null check makes a call with nothing registered a no-op. Clearing the field
            // stops the same receiver from being unregistered twice.
            if (screenStateReceiver != null) {
                context.unregisterReceiver(screenStateReceiver);
                screenStateReceiver = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void startScreenService(Context context) {
        // A stop request is always sent before the start, including when the service is not
        // running.
        stopScreenService(context);
        Intent intent = new Intent(context, ScreenService.class);
        context.startService(intent);
    }

    public static void stopScreenService(Context context) {
        Intent intent = new Intent(context, ScreenService.class);
        context.stopService(intent);
    }
}
