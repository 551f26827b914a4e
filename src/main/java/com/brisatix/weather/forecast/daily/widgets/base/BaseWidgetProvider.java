/*
 * Abstract app widget provider that subclasses complete by giving a row count, a widget class and
 * an updateWidget that builds the views. The system calls onUpdate, which counts the saved
 * addresses, loads the time and temperature units into fields and then calls updateWidget for each
 * id. onAppWidgetOptionsChanged stores the widget's maximum height under a key for its row count,
 * and hasExtraHeight, isTallEnough and isHeightForDetails later compare that stored height with
 * thresholds. Buttons built by createActionIntent broadcast back to this provider. onReceive reads
 * their action extra to move between addresses, start a refresh through WidgetService, or mark a
 * widget for its next hourly or daily page.
 */
package com.brisatix.weather.forecast.daily.widgets.base;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.brisatix.weather.forecast.daily.utils.TimeFormatter;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.database.ApplicationModules;
import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.brisatix.weather.forecast.daily.models.WindSpeed;
import com.brisatix.weather.forecast.daily.service.WidgetService;
import com.brisatix.weather.forecast.daily.widgets.WidgetAddressNavigator;
import com.brisatix.weather.forecast.daily.widgets.WidgetPreferences;
import com.brisatix.weather.forecast.daily.widgets.hourly.WidgetDailyService;
import com.brisatix.weather.forecast.daily.widgets.hourly.WidgetHourlyService;
import com.forecast.brisatix.R;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

/**
 * BaseWidgetProvider is the base class of our weather widgets
 */
public abstract class BaseWidgetProvider extends AppWidgetProvider
{
    /**
     * Created lazily in onReceive the first time a button action arrives, then reused for later
     * actions handled by this instance.
     */
    protected WidgetAddressNavigator navigator;
    /**
     * Stays at these defaults until loadUnitSettings runs, which onUpdate does before any
     * updateWidget call.
     */
    protected String temperatureUnit = "C";
    protected String timeFormat      = "12h";

    /**
     * Set from the size of the saved address list at the start of each onUpdate; it stays 0 until
     * the first update.
     */
    protected int addressCount = 0;

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions)
    {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // Bundle.get returns an Object, and the cast unboxes it to int, so a missing key throws a
        // NullPointerException here before anything is stored.
        int maxWidth  = (int) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int maxHeight = (int) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        // Each row count has its own preference key and threshold, the same ones isTallEnough
        // uses. For example, two rows with a max height of 230 stores 230 and sets large
        // resolution to true, because 230 >= 224. A row count outside 1 to 4 stores nothing and
        // leaves the flag as it was.
        if (getRowCount() == 1) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", maxHeight);
            if (maxHeight >= 100) {
                WidgetPreferences.setLargeResolution(context, true);
            } else {
                WidgetPreferences.setLargeResolution(context, false);
            }
        }
        else if (getRowCount() == 2) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", maxHeight);
            if (maxHeight >= 224) {
                WidgetPreferences.setLargeResolution(context, true);
            } else {
                WidgetPreferences.setLargeResolution(context, false);
            }
        }
        else if (getRowCount() == 3) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", maxHeight);
            if (maxHeight >= 345) {
                WidgetPreferences.setLargeResolution(context, true);
            } else {
                WidgetPreferences.setLargeResolution(context, false);
            }
        }
        else if (getRowCount() == 4) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", maxHeight);
            if (maxHeight >= 468) {
                WidgetPreferences.setLargeResolution(context, true);
            } else {
                WidgetPreferences.setLargeResolution(context, false);
            }
        }

        // Redraws the widgets so the new large-resolution flag and stored height take effect at
        // once.
        WeatherUtils.updateWidgets(context);

        DebugLog.loge("---------------");
        DebugLog.loge("appWidgetId: " + appWidgetId);
        DebugLog.loge("maxWidth: "    + maxWidth);
        DebugLog.loge("maxHeight: "   + maxHeight);
        DebugLog.loge("---------------");
    }

    /**
     * The ternary has lower precedence than ||, so the model check applies to the whole condition:
     * true if the stored height reaches the threshold or the model name starts with the listed
     * prefix. If no height was ever stored, the default of 1 fails every threshold. These
     * thresholds are below isTallEnough's, so two rows at 210 count as extra height but not as
     * tall enough.
     */
    protected boolean hasExtraHeight(Context context)
    {
        String buildModel = Build.MODEL;
        if (getRowCount() == 1) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW",1) >= 89 || buildModel.startsWith("SM-G950F") ? true : false;
        }
        else if (getRowCount() == 2) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW",1) >= 198 || buildModel.startsWith("SM-G950F") ? true : false;
        }
        else if (getRowCount() == 3) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW",1) >= 308 ? true : false;
        }
        else if (getRowCount() == 4) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW",1) >= 417 ? true : false;
        }

        return false;
    }

    /**
     * Uses the same thresholds that onAppWidgetOptionsChanged uses for the large-resolution flag,
     * so both agree for a given stored height.
     */
    protected boolean isTallEnough(Context context)
    {
        if (getRowCount() == 1) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW",1) >= 100 ? true : false;
        }
        else if (getRowCount() == 2) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW",1) >= 224 ? true : false;
        }
        else if (getRowCount() == 3) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW",1) >= 345 ? true : false;
        }
        else if (getRowCount() == 4) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW",1) >= 468 ? true : false;
        }

        return false;
    }

    /**
     * Highest of the three height checks. For three rows the thresholds rise from 308 to 345 to
     * 415, so a height that passes here also passes the other two.
     */
    protected boolean isHeightForDetails(Context context)
    {
         if (getRowCount() == 1) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW",1) >= 125 ? true : false;
        }
        else if (getRowCount() == 2) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW",1) >= 270 ? true : false;
        }
        else if (getRowCount() == 3) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW",1) >= 415 ? true : false;
        }
        else if (getRowCount() == 4) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW",1) >= 560 ? true : false;
        }

        return false;
    }

    /**
     * The weekday comes from getDateTime without the given time zone id, while the time is
     * formatted in that zone.
     */
    protected String formatDayHeader(Context context, String timeZoneId)
    {
        StringBuilder day      = new StringBuilder();
        String        weekday  = UtilsLib.getDateTime(System.currentTimeMillis(), "EEE");
        String        nowTime  = TimeFormatter.formatTime(context, System.currentTimeMillis(), timeZoneId);

        // Adds the weekday only if the formatted time does not already begin with it. For example,
        // "Mon" and "10:30 AM" give "Mon, 10:30 AM", while a time already starting with "Mon" is
        // used as it is.
        if (!nowTime.startsWith(weekday)) {
            day.append(weekday);
            day.append(", ");
        }

        day.append(nowTime);
        return day.toString().trim();
    }

    protected String formatWindSpeed(Context context, double windSpeed)
    {
        StringBuilder formattedValue = new StringBuilder();

        // The unit preference is read again for each branch, with km/h as the default when nothing
        // is saved. Each converted value is rounded to a whole number, so 3.6 becomes "4",
        // followed by a space and the unit string.
        if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
            formattedValue.append(String.valueOf(Math.round(WeatherUtils.toKmh(windSpeed))));
            formattedValue.append(" ");
            formattedValue.append(context.getString(R.string.distance_km));

        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
            formattedValue.append(String.valueOf(Math.round(WeatherUtils.toMs(windSpeed))));
            formattedValue.append(" ");
            formattedValue.append(context.getString(R.string.distance_ms));

        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
            formattedValue.append(String.valueOf(Math.round(WeatherUtils.toKnot(windSpeed))));
            formattedValue.append(" ");
            formattedValue.append(context.getString(R.string.distance_knot));

        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
            formattedValue.append(String.valueOf(Math.round(WeatherUtils.toFts(windSpeed))));
            formattedValue.append(" ");
            formattedValue.append(context.getString(R.string.distance_fts));

        } else {
            formattedValue.append(String.valueOf(Math.round(windSpeed)));
            formattedValue.append(" ");
            formattedValue.append(context.getString(R.string.distance_mi));
        }

        return formattedValue.toString().trim();
    }

    protected int getWeatherIcon(String summary, String iconId)
    {
        int resid =  WeatherUtils.getIconResource(iconId);

        // The match is case-sensitive and overrides whatever icon the id gave. A null summary
        // throws a NullPointerException.
        if (summary.contains("Humid")) {
            resid = R.drawable.humidity;
        }

        return resid;
    }

    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // The address count and unit settings are loaded once before the loop, so every
        // updateWidget call in this pass sees the same values.
        addressCount = ApplicationModules.getAddressList(context).size();

        loadUnitSettings(context);

        for (int appWidgetId : appWidgetIds) {
            DebugLog.logd("appWidgetId: " + appWidgetId);

            // An exception from one widget is printed and the loop goes on, so the remaining ids
            // are still updated.
            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Calls super first so the standard widget broadcasts still reach onUpdate and the other
        // callbacks. Intents without extras end here.
        super.onReceive(context, intent);

        if (intent == null || intent.getExtras() == null) {
            return;
        }

        String action     = "";
        // Stays -1 when the intent carries no widget id extra.
        int    appWidgetId = -1;
        Bundle extras     = intent.getExtras();

        if (extras.containsKey("com.forecast.brisatixWIDGET_ACTION")) {
            action = extras.getString("com.forecast.brisatixWIDGET_ACTION", "");
        }

        if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        }

        // Only intents built by createActionIntent carry the action extra, so any other broadcast
        // stops here.
        if (action.isEmpty()) {
            return;
        }

        DebugLog.loge("[" + appWidgetId + "]: " + action);

        if (navigator == null) {
            navigator = new WidgetAddressNavigator();
        }

        // The checks are separate ifs, not else-ifs. Each value must exactly match the action
        // given to createActionIntent. The hourly and daily action strings have a dot before
        // WIDGET and the others do not.
        if (action.equals("com.forecast.brisatixWIDGET_NEXT")) {
            navigator.showNextAddress(context, appWidgetId, getWidgetClass());
        }

        if (action.equals("com.forecast.brisatixWIDGET_PREVIOUS")) {
            navigator.showPreviousAddress(context, appWidgetId, getWidgetClass());
        }

        if (action.equals("com.forecast.brisatixWIDGET_REFRESH")) {
            // Looks up the address key assigned to this widget, clears its loading marker and
            // records the key for the widget. It then redraws the widgets before starting the
            // service with a null address and only the key.
            String widgetAddressKey = WidgetPreferences.getWidgetAddressId(context, appWidgetId);

            if (WidgetPreferences.loadingAddressKeys.contains(widgetAddressKey)) {
                WidgetPreferences.loadingAddressKeys.remove(widgetAddressKey);
            }

            WidgetPreferences.setAddressKey(appWidgetId, widgetAddressKey);
            WeatherUtils.updateWidgets(context);

            startRefreshService(context, null, widgetAddressKey);
        }

        if (action.equals("com.forecast.brisatix.WIDGET_HOURLY_NEXT")) {
            // Records the widget id as a string before notifying that the widget's data changed,
            // so the change is already recorded when the data is reloaded.
            WidgetPreferences.hourlyNextPageWidgetIds.add(String.valueOf(appWidgetId));

            WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
        }

        if (action.equals("com.forecast.brisatix.WIDGET_DAILY_NEXT")) {
            WidgetPreferences.dailyNextPageWidgetIds.add(String.valueOf(appWidgetId));

            WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
        }
    }

    /**
     * Chooses which preference key and threshold every height check uses; any value other than 1
     * to 4 makes those checks return false.
     */
    abstract public int getRowCount();

    /**
     * Attaches the daily and hourly list services to their list views, and each list shows the
     * shared empty view when it has no items.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void bindListAdapters(Context context, RemoteViews remoteViews, int appWidgetId)
    {
        Intent serviceIntent = new Intent(context, WidgetDailyService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Turning the intent into its own data URI makes each widget id produce a distinct intent,
        // since extras alone do not tell intents apart when the system compares them.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(R.id.widget_daily_list, serviceIntent);
        remoteViews.setEmptyView(R.id.widget_daily_list, R.id.widget_empty_view);

        serviceIntent = new Intent(context, WidgetHourlyService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(R.id.widget_hourly_list, serviceIntent);
        remoteViews.setEmptyView(R.id.widget_hourly_list, R.id.widget_empty_view);
    }

    /**
     * Called once per id from onUpdate, after the units and address count are loaded; any
     * exception it throws is caught there.
     */
    abstract public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    /**
     * Passed to the navigator when moving to the next or previous address.
     */
    abstract public Class getWidgetClass();

    /**
     * Maps the two settings checks onto the fields, so a change in settings shows up only at the
     * next onUpdate.
     */
    protected void loadUnitSettings(Context context)
    {
        if (WeatherUtils.is12HourFormat(context)) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        if (WeatherUtils.isFahrenheit(context)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    protected PendingIntent createActionIntent(Context context, int widgetId, String action)
    {
        // Uses getClass() so the broadcast goes back to the concrete subclass and is handled by
        // its onReceive.
        Intent intent = new Intent(context, getClass());

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra("com.forecast.brisatixWIDGET_ACTION", action);

        // The action is made unique per widget and button, for example
        // "com.forecast.brisatixWIDGET_NEXT" plus id 7 gives
        // "com.forecast.brisatixWIDGET_NEXT7". With request code 0 and FLAG_UPDATE_CURRENT,
        // intents that differ only in extras would share one PendingIntent and overwrite each
        // other's extras. onReceive reads the action from the extra, not from getAction.
        intent.setAction(action + String.valueOf(widgetId));

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The address may be null, as in the refresh action, and then only the key identifies what to
     * load. A failure to start the service is logged and not rethrown, so the widget keeps its
     * current content.
     */
    protected void startRefreshService(Context context, Address address, String addressKey)
    {
        try {
            Intent intent = new Intent(context, WidgetService.class);
            intent.putExtra("com.forecast.brisatixWIDGET_REFRESH", "com.forecast.brisatixWIDGET_REFRESH");

            intent.putExtra("ADDRESS_ENTITY",    address);
            intent.putExtra("ADDRESS_ENTITY_ID", addressKey);

            WidgetService.startService(context, intent);

        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
