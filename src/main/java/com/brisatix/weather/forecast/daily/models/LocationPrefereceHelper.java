/*
 * Saves and reads one integer location position in shared preferences under the key "POSITION"
 * through PreferenceHelper.
 */
package com.brisatix.weather.forecast.daily.models;

import android.content.Context;

import com.brisatix.weather.forecast.daily.database.PreferenceHelper;

public class LocationPrefereceHelper {

    public void setLocationPosition(int position, Context context){
        PreferenceHelper.saveIntSPR("POSITION", position, context);
    }

    public int getLocationPosition(Context context){
        return PreferenceHelper.getIntSPR("POSITION", context);
    }
}
