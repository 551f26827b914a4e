package com.brisatix.weather.forecast.daily.weather.listeners;

import android.view.View;

/**
 * Callback giving a touched view and its item position.
 */
public interface ItemTouchListener {
    void onItemTouch(View view, int position);
}
