package com.brisatix.weather.forecast.daily.weather.listeners;

import android.view.View;

/**
 * Item click callback giving the view, its position and whether it was long.
 */
public interface WeatherClickListener {
    void onItemClick(View view, int position, boolean longClick);
}
