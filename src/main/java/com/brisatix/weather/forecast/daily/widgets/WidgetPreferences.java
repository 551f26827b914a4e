/*
 * Holds per-widget state in two forms. A JSON object persisted in shared preferences maps each
 * widget id to its address id and list position. Static collections live in memory and are shared
 * by the widget classes in the same process. The JSON helpers read the whole object, change or
 * look up one widget's entry, and fall back to "" or -1 when that entry is missing or unreadable.
 * The class also stores a display-size flag and manages one runtime-registered clock receiver kept
 * in a static field.
 */
package com.brisatix.weather.forecast.daily.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.brisatix.weather.forecast.daily.receiver.ClockReceiver;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetPreferences {
    private static Map<String, Bitmap> bitmapCache = new HashMap<>();
    /**
     * Kept only in memory, so it starts empty whenever the process starts. An empty string counts
     * as no key.
     */
    private static Map<Integer, String> addressKeysByWidget = new HashMap<>();
    private static ClockReceiver clockReceiver;

    /**
     * Address ids the provider checks before starting a refresh for an address that has no
     * weather. An id already in this list does not start another one.
     */
    public static List<String> loadingAddressKeys = new ArrayList<>();
    public static List<String> hourlyNextPageWidgetIds = new ArrayList<>();
    public static List<String> dailyNextPageWidgetIds = new ArrayList<>();

    /**
     * True only when the widget has an entry and that entry is non-empty. The provider then shows
     * the animated refresh icon.
     */
    public static boolean hasAddressKey(int widgetId) {
        return addressKeysByWidget.containsKey(widgetId) && !addressKeysByWidget.get(widgetId).isEmpty();
    }

    public static void removeAddressKey(String addressKey) {
        // Replacing the value of an existing key is not a structural change, so the iterator stays
        // valid. Every widget holding the key is cleared.
        Iterator<Integer> iter = addressKeysByWidget.keySet().iterator();
        while (iter.hasNext()) {
            int widgetId = iter.next();
            if (addressKeysByWidget.get(widgetId).equals(addressKey)) {
                addressKeysByWidget.put(widgetId, "");
            }
        }
    }
    
    public static void setAddressKey(int widgetId, String addressKey) {
        addressKeysByWidget.put(widgetId, addressKey);
    }

    public static void saveWidgetAddress(Context context, int appWidgetId, String addressId, int addressIndex) {
        try {
            // The whole map lives under one preference key as JSON, for example
            // {"7":{"address_id":"x","address_position":1}}. Each save reads it, replaces one
            // widget's entry and writes the whole object back.
            String widgetList = SharedPreference.getString(context, "com.forecast.brisatix.WIDGET_APP_IDS", "");
            if (widgetList.isEmpty())
                widgetList = "{}";
            JSONObject jsonObject = new JSONObject(widgetList);
            JSONObject widgetElement = new JSONObject();
            widgetElement.put("address_id", addressId);
            widgetElement.put("address_position", addressIndex);
            jsonObject.put(String.valueOf(appWidgetId), widgetElement);
            SharedPreference.setString(context, "com.forecast.brisatix.WIDGET_APP_IDS", jsonObject.toString());
        } catch (Exception e) {
        }
    }


    public static String getWidgetAddressId(Context context, int appWidgetId) {
        try {
            String widgetList = SharedPreference.getString(context, "com.forecast.brisatix.WIDGET_APP_IDS", "");
            if (widgetList.isEmpty())
                widgetList = "{}";
            JSONObject jsonObject = new JSONObject(widgetList);
            // getJSONObject throws when the widget has no entry. The catch turns that into the ""
            // default and logs it.
            JSONObject widgetElement = jsonObject.getJSONObject(String.valueOf(appWidgetId));
            return widgetElement.getString("address_id");
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return "";
    }

    public static int getWidgetAddressPosition(Context context, int appWidgetId) {
        try {
            String widgetList = SharedPreference.getString(context, "com.forecast.brisatix.WIDGET_APP_IDS", "");
            if (widgetList.isEmpty())
                widgetList = "{}";
            JSONObject jsonObject = new JSONObject(widgetList);
            JSONObject widgetElement = jsonObject.getJSONObject(String.valueOf(appWidgetId));
            return widgetElement.getInt("address_position");
        } catch (Exception e) {
        }
        // -1 means no entry or an unreadable one. resolveAddress clamps it to 0, and the next and
        // previous steps treat it as before the first address.
        return -1;
    }


    public static void setLargeResolution(Context context, boolean widgetLargeResolution) {
        SharedPreference.setBoolean(context, "com.forecast.brisatixLARGE_RESOLUTION", widgetLargeResolution);
    }

    public static boolean isLargeResolution(Context context) {
        // Defaults to false when it has never been set.
        return SharedPreference.getBoolean(context, "com.forecast.brisatixLARGE_RESOLUTION", false);
    }

    public static void registerClockReceiver(Context context){
        try {
            IntentFilter intentFilter = new IntentFilter();
            // ACTION_TIME_TICK arrives once a minute, and only to receivers registered at runtime
            // like this one.
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
            intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
            // The instance is kept in the static field so unregisterClockReceiver can pass the
            // same object back.
            clockReceiver = new ClockReceiver();
            context.registerReceiver(clockReceiver, intentFilter);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void unregisterClockReceiver(Context context){
        try {
            // Only the instance that was registered can be unregistered
            if (clockReceiver != null) {
                context.unregisterReceiver(clockReceiver);
                // Clearing the field makes a second unregister call do nothing.
                clockReceiver = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
