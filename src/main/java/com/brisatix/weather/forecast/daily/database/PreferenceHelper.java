/*
 * Wraps the default SharedPreferences in small typed getters and setters, and stores objects as
 * Gson JSON text. Every setter writes through apply, so reads see the change at once while the
 * disk write happens later. The ad timers compare the current time with a stored last-shown time.
 * saveKeyWeatherDataCurAllChange reaches into ApplicationModules' forecast cache to zero the
 * current location's update time.
 */
package com.brisatix.weather.forecast.daily.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.brisatix.weather.forecast.daily.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.utils.radar.RadarUtils;
import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * The app's key-value store: the default SharedPreferences (the same file com.utility.SharedPreference
 * uses), with objects kept as Gson JSON. All members are static.
 */
public class PreferenceHelper {

    /**
     * Looked up on every call, so the class keeps no Context.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getStringKey(String key, Context context) {
        // Returns null, not an empty string, when the key is missing. getObjectSPR relies on this
        // to tell a stored value from an absent one.
        return prefs(context).getString(key, null);
    }

    public static void saveStringSPR(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBooleanSPR(String key, Context context) {
        // A missing key reads as false.
        return getBooleanSPR(key, context, false);
    }

    public static boolean getBooleanSPR(String key, Context context, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void saveBooleanSPR(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getIntSPR(String key, Context context) {
        // A missing key reads as 0.
        return prefs(context).getInt(key, 0);
    }

    public static void saveIntSPR(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public static Object getObjectSPR(String key, Type type, Context context) {
        String json = getStringKey(key, context);
        // The caller casts the result. Stored JSON that does not fit type makes fromJson throw.
        return json == null ? null : new Gson().fromJson(json, type);
    }

    public static void saveObjectSPR(Object object, String key, Context context) {
        // A null object is written as the text "null", which reads back as null.
        saveStringSPR(key, new Gson().toJson(object), context);
    }

    public static String getApiKeyFindLocation(Context context) {
        return prefs(context).getString("KEY_API_KEY_FIND_LOCATION", "");
    }

    public static void saveApiKeyFindLocation(Context context, String key) {
        prefs(context).edit().putString("KEY_API_KEY_FIND_LOCATION", key).apply();
    }

    public static String getRadarType(Context context) {
        return prefs(context).getString("KEY_RADAR_TYPE", RadarUtils.DEFAULT_RADAR_TYPE);
    }

    public static void setRadarType(Context context, String radarType) {
        prefs(context).edit().putString("KEY_RADAR_TYPE", radarType).apply();
    }

    public static boolean isLockScreenEnable(Context context) {
        return getBooleanSPR("KEY_LOCK_SCREEN", context);
    }

    /**
     * The gift ad may show again 2 minutes after it was last shown.
     */
    public static boolean canShowAdsGift(Context context) {
        // With nothing stored, the last time is 0, so the first check is true. Example: if the ad
        // was last shown at 1,000,000 ms and now is 1,100,000, then 100,000 is less than 120,000,
        // so the check is false.
        return System.currentTimeMillis() - prefs(context).getLong("KEY_TIME_SHOW_ADS_GIFT", 0) >= 2 * 60 * 1000;
    }

    public static void saveTimeShowAdsGift(Context context, long time) {
        prefs(context).edit().putLong("KEY_TIME_SHOW_ADS_GIFT", time).apply();
    }

    /**
     * The open-app ad may show again 10 minutes after it was last shown.
     */
    public static boolean canShowAdsOPA(Context context) {
        // The same test with a 600,000 ms window.
        return System.currentTimeMillis() - prefs(context).getLong("KEY_TIME_SHOW_ADS_OPA", 0) >= 10 * 60 * 1000;
    }

    public static void saveTimeShowAdsOPA(Context context, long time) {
        prefs(context).edit().putLong("KEY_TIME_SHOW_ADS_OPA", time).apply();
    }

    /**
     * Marks cached weather as stale so that its next show reloads it. The one mark there is,
     * ApplicationModules.IS_NEED_UPDATE_CURRENT, is for the current location's forecast.
     */
    public static void saveKeyWeatherDataCurAllChange(Context context, String mark) {
        Address current = ApplicationModules.getCurrentAddress(context);
        // Nothing is marked before the current location has been detected and given coordinates.
        if (current == null || current.getGeometry() == null) {
            return;
        }
        // The key is built from the coordinates with WeatherUtils.getAddressId, so it must match
        // the key used when this forecast was saved.
        String key = WeatherUtils.getAddressId(current.getGeometry().getLocation().getLat(), current.getGeometry().getLocation().getLng());
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(context, key);
        if (weather != null) {
            // The whole entity is read and rewritten with only updatedTime changed.
            weather.setUpdatedTime(0);
            ApplicationModules.getInstants().saveWeatherData(context, key, weather);
        }
    }
}
