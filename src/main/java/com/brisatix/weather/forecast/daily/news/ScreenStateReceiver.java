/*
 * Checks each screen-on broadcast: the news must be enabled and not yet shown today, judged by a
 * stored day string, before the news card is started.
 */
package com.brisatix.weather.forecast.daily.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.utility.SharedPreference;
import com.utility.UtilsLib;

/**
 * Opens the daily weather news card on the first screen-on of the day while the news is on. The
 * card itself closes when the app is in the foreground or no location is saved, and marks the day.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_SCREEN_ON.equals(intent.getAction())
                || !WeatherNewsManager.isWeatherNewsEnabled(context)) {
            return;
        }
        // The day is compared as dd/MM/yyyy text. The flag must be saved in that exact format, or
        // the card opens on every screen-on.
        String today = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy");
        if (today.equals(SharedPreference.getString(context, "com.utilityFLAG_SHOW_WEATHER_NEWS", ""))) {
            return;
        }
        Intent newsIntent = new Intent(context, DailyNewsDIalogActivity.class);
        // NEW_TASK is required because a receiver's context is not an activity.
        newsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(newsIntent);
    }
}
