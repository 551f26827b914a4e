package com.brisatix.weather.forecast.daily.weather.listeners;

import android.view.View;

/**
 * Click callback giving the view and whether the click was long.
 */
public interface ItemActionListener {
    void onViewClick(View view, boolean longClick);
}
