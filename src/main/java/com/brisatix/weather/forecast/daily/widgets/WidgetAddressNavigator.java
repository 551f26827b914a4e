/*
 * Keeps track of which saved address each home-screen widget shows, and moves it forward or back
 * through the address list. resolveAddress clamps a stored position into the current list and
 * writes the address id and position back through WidgetPreferences. showNextAddress and
 * showPreviousAddress step that position with wrap-around, then broadcast an update to every
 * instance of the given provider class, so each redraw reads the new position. loadWeather returns
 * the weather data for an address id, and WidgetProvider_5x3's load task calls it off the main
 * thread.
 */
package com.brisatix.weather.forecast.daily.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.database.ApplicationModules;
import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.brisatix.weather.forecast.daily.models.weather.WeatherEntity;
import com.utility.DebugLog;

import java.util.List;

public class WidgetAddressNavigator {

    /**
     * Returns whatever the application module holds for this address id. WeatherLoadTask calls it
     * from doInBackground, so it runs on a worker thread and may return null.
     */
    public WeatherEntity loadWeather(Context context, String addressId) {
        return ApplicationModules.getInstants().getWeatherData(context, addressId);
    }

    public Address resolveAddress(Context context, int addressPosition, int appWidgetId) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        if (!addresses.isEmpty()) {
            // Clamps a stored position into the list. A missing entry, read as -1, becomes 0. A
            // position of 5 with three saved addresses becomes 2.
            if (addressPosition < 0) {
                addressPosition = 0;
            }
            if (addressPosition >= addresses.size()) {
                addressPosition = addresses.size() - 1;
            }
            try {
                Address address = addresses.get(addressPosition);
                // Writing back the clamped position keeps later next and previous steps within the
                // list.
                WidgetPreferences.saveWidgetAddress(context, appWidgetId, WeatherUtils.getAddressId(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), addressPosition);
                return address;
            } catch (Exception e) {
                // Any failure reading the address or its coordinates yields null without saving
                // anything, and the provider then draws its empty layout.
                return null;
            }
        } else {
            // With no saved addresses, the widget's entry is reset to an empty id and position 0.
            WidgetPreferences.saveWidgetAddress(context, appWidgetId, "", 0);
            return null;
        }
    }

    public void showNextAddress(Context context, int appWidgetId, Class widgetProviderClass) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        int curPosition = WidgetPreferences.getWidgetAddressPosition(context, appWidgetId);
        DebugLog.loge("[" + appWidgetId + "]: " + curPosition);
        if (addresses.isEmpty()) {
        } else {
            // Wraps forward. With three addresses, position 2, or any larger stale value, goes to
            // 0. A missing entry (-1) reaches 0 through the increment branch.
            if (curPosition >= addresses.size() - 1) {
                Address address = addresses.get(0);
                WidgetPreferences.saveWidgetAddress(context, appWidgetId, WeatherUtils.getAddressId(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), 0);
            } else {
                curPosition ++;
                Address address = addresses.get(curPosition);
                WidgetPreferences.saveWidgetAddress(context, appWidgetId, WeatherUtils.getAddressId(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), curPosition);
            }
        }
        // The broadcast is sent even when the list is empty and nothing was saved.
        sendUpdateBroadcast(context, widgetProviderClass);
        DebugLog.loge("-> [" + appWidgetId + "]: " + WidgetPreferences.getWidgetAddressPosition(context, appWidgetId));
    }

    public void showPreviousAddress(Context context, int appWidgetId, Class widgetProviderClass) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        int curPosition = WidgetPreferences.getWidgetAddressPosition(context, appWidgetId);
        DebugLog.loge("[" + appWidgetId + "]: " + curPosition);
        if (addresses.isEmpty()) {
        } else {
            // Wraps backward. With three addresses, position 0, -1 or a stale 5 goes to 2, while
            // position 2 goes to 1.
            if (curPosition <= 0 || curPosition > addresses.size() - 1) {
                Address address = addresses.get(addresses.size() - 1);
                WidgetPreferences.saveWidgetAddress(context, appWidgetId, WeatherUtils.getAddressId(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), addresses.size() - 1);
            } else {
                curPosition--;
                Address address = addresses.get(curPosition);
                WidgetPreferences.saveWidgetAddress(context, appWidgetId, WeatherUtils.getAddressId(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), curPosition);
            }
        }
        sendUpdateBroadcast(context, widgetProviderClass);
        DebugLog.loge("-> [" + appWidgetId + "]: " + WidgetPreferences.getWidgetAddressPosition(context, appWidgetId));
    }

    public void sendUpdateBroadcast(Context context, Class clazz) {
        // Explicit intent to the provider class. It carries the id of every placed instance, so
        // all of them redraw, not only appWidgetId.
        Intent update = new Intent(context, clazz);
        update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int[] ids = widgetManager.getAppWidgetIds(new ComponentName(context, clazz));
        // Skipped when no instance of this provider is on the home screen.
        if (ids != null && ids.length > 0) {
            update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(update);
        }

    }
}
