/*
 * Does no work of its own. Returning START_STICKY asks the system to recreate it after the process
 * is killed, and onBind returns null, so it cannot be bound.
 */
package com.brisatix.weather.forecast.daily.news;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Sticky service that keeps the app process, and with it the ScreenStateReceiver that
 * BaseApplication registers, alive while the daily weather news is on.
 */
public class ScreenService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
