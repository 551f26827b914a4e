/*
 * Forwards every broadcast it receives to WeatherUtils.onClockTick with the receiving context,
 * without looking at the intent or its action.
 */
package com.brisatix.weather.forecast.daily.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brisatix.weather.forecast.daily.utils.WeatherUtils;

public class ClockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WeatherUtils.onClockTick(context);
    }
}
