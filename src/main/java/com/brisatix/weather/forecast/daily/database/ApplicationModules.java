/*
 * Reads and writes the location list and the cached forecasts in the default SharedPreferences
 * through PreferenceHelper. The static methods build the pages' list from the current location and
 * Preference's saved list. The singleton's methods store each forecast as JSON under a prefixed
 * key and prune the hourly ones by age. Nothing is held in memory, so every call reads or writes
 * the preferences directly.
 */
package com.brisatix.weather.forecast.daily.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brisatix.weather.forecast.daily.models.FamousCity;
import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.brisatix.weather.forecast.daily.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.daily.utils.GeoPlaceRepository;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages' locations and the cached forecasts, kept in PreferenceHelper's store.
 * Forecasts are stored under their "lat,lng" key, the time-machine (hourly) ones under
 * "lat,lng,day" as HourlyWeatherFragment builds it.
 */
public class ApplicationModules {
    public static final String IS_NEED_UPDATE_CURRENT = "IS_NEED_UPDATE_CURRENT";

    /**
     * The prefixes keep the daily and hourly caches apart in the shared file, and let
     * clearOldDataOfHourlyWeather find the hourly keys by prefix alone.
     */
    private static final String WEATHER_PREFIX = "WEATHER_DATA_";
    private static final String HOURLY_WEATHER_PREFIX = "HOURLY_WEATHER_DATA_";

    private static ApplicationModules instance;

    /**
     * Synchronized so that two threads asking at the same moment cannot create two instances.
     */
    public static synchronized ApplicationModules getInstants() {
        if (instance == null) {
            instance = new ApplicationModules();
        }
        return instance;
    }

    /**
     * The pages' locations: with KEY_CURRENT_LOCATION on, the current location first (unnamed and
     * without coordinates until it is detected), then the saved ones.
     */
    public static ArrayList<Address> getAddressList(Context context) {
        ArrayList<Address> addresses = new ArrayList<>();
        // This switch reads as false when nothing is stored, so the list then holds only the saved
        // locations.
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            Address current = getCurrentAddress(context);
            if (current == null) {
                // The placeholder keeps the current location at index 0, so page positions match
                // this list whether or not the location has been detected.
                current = new Address();
                current.isCurrentAddress = true;
            }
            addresses.add(current);
        }
        // Preference.getAddressList returns an empty list instead of null, so this call needs no
        // null check.
        addresses.addAll(Preference.getAddressList(context));
        return addresses;
    }

    /**
     * The detected location stored under KEY_OBJECT_ADDRESS, or null before the first detection.
     */
    public static Address getCurrentAddress(Context context) {
        Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, context);
        if (address != null) {
            // Set on every read, so the returned object is always flagged as the current location.
            address.isCurrentAddress = true;
        }
        return address;
    }

    public WeatherEntity getWeatherData(Context context, String key) {
        return (WeatherEntity) PreferenceHelper.getObjectSPR(WEATHER_PREFIX + key, WeatherEntity.class, context);
    }

    public void saveWeatherData(Context context, String key, WeatherEntity weatherEntity) {
        PreferenceHelper.saveObjectSPR(weatherEntity, WEATHER_PREFIX + key, context);
    }

    public WeatherEntity getHourlyWeatherData(Context context, String key) {
        return (WeatherEntity) PreferenceHelper.getObjectSPR(HOURLY_WEATHER_PREFIX + key, WeatherEntity.class, context);
    }

    public void saveHourlyWeatherData(Context context, String key, WeatherEntity weatherEntity) {
        PreferenceHelper.saveObjectSPR(weatherEntity, HOURLY_WEATHER_PREFIX + key, context);
    }

    /**
     * Drops the hourly entries of days that began more than a day ago. The day's time in seconds
     * ends the key.
     */
    public void clearOldDataOfHourlyWeather(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // The cut-off is now minus 86,400,000 ms. Example: with now at 200,000,000 ms the cut-off
        // is 113,600,000. A key ending ",100000" gives 100,000,000 ms and is removed, while one
        // ending ",150000" gives 150,000,000 and is kept.
        long oldest = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(HOURLY_WEATHER_PREFIX)) {
                // Without a comma, lastIndexOf returns -1 and the whole remainder is parsed.
                String rest = key.substring(HOURLY_WEATHER_PREFIX.length());
                try {
                    // A tail that is not a number throws NumberFormatException, which is
                    // swallowed, so such a key is kept.
                    if (Long.parseLong(rest.substring(rest.lastIndexOf(',') + 1)) * 1000L < oldest) {
                        editor.remove(key);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // All removals are collected on one editor and written together after the loop.
        editor.apply();
    }

    /**
     * The cities GeoPlaceRepository.saveFamousCities stored; empty until then.
     */
    @SuppressWarnings("unchecked")
    public List<FamousCity> getFamousCities(Context context) {
        // The TypeToken keeps the element type, so Gson builds FamousCity objects rather than
        // generic maps.
        List<FamousCity> cities = (List<FamousCity>) PreferenceHelper.getObjectSPR(GeoPlaceRepository.KEY_FAMOUS_CITIES,
                new TypeToken<ArrayList<FamousCity>>() {
                }.getType(), context);
        return cities == null ? new ArrayList<FamousCity>() : cities;
    }
}
