/*
 * Stores and reads values through PreferenceHelper under fixed keys: each place under GEO_PLACE_
 * followed by its latitude and longitude text, a single country value, and one JSON string of
 * famous cities. savePlace and findPlace build the same key, so a lookup succeeds only when its
 * strings equal the text the saved fields produce.
 */
package com.brisatix.weather.forecast.daily.utils;

import android.content.Context;

import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.models.GeoPlace;

/**
 * Geocoded places, kept by their coordinates as the callers round them ("#.####"), the detected
 * country, and the famous cities that the locations screen offers.
 */
public class GeoPlaceRepository {
    public static final String KEY_FAMOUS_CITIES = "KEY_FAMOUS_CITIES";

    public static void savePlace(Context context, GeoPlace place) {
        // For example, 21.0285 and 105.8542 give the key GEO_PLACE_21.0285,105.8542, and a later
        // save at the same coordinates replaces the earlier place.
        PreferenceHelper.saveObjectSPR(place, "GEO_PLACE_" + place.latitude + "," + place.longitude, context);
    }

    /**
     * Null when no place was saved at these coordinates.
     */
    public static GeoPlace findPlace(Context context, String latitude, String longitude) {
        return (GeoPlace) PreferenceHelper.getObjectSPR("GEO_PLACE_" + latitude + "," + longitude, GeoPlace.class, context);
    }

    public static void saveCountry(Context context, String country) {
        // Holds only one value, so each save overwrites the last.
        PreferenceHelper.saveStringSPR("KEY_COUNTRY", country, context);
    }

    /**
     * Stores the JSON list of famous cities, read back by ApplicationModules.getFamousCities.
     */
    public static void saveFamousCities(Context context, String json) {
        PreferenceHelper.saveStringSPR(KEY_FAMOUS_CITIES, json, context);
    }
}
