/*
 * Debounces clicks: onClick passes a click to onSafeClick only when at least 1000 ms of
 * elapsedRealtime have passed since the last click it passed on.
 */
package com.brisatix.weather.forecast.daily.weather.listeners;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that ignores a click coming within one second of the last one it passed on.
 */
public abstract class SafeClickListener implements View.OnClickListener {
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // A click dropped here leaves lastClickTime unchanged, so it does not restart the
        // one-second window.
        if (lastClickTime != 0 && now - lastClickTime < 1000) {
            return;
        }
        lastClickTime = now;
        onSafeClick(v);
    }

    public abstract void onSafeClick(View v);
}
