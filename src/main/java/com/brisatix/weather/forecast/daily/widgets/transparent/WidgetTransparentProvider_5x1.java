/*
 * Builds and pushes the RemoteViews for a one-row 5x1 widget that shows address, day, summary,
 * icon, current, maximum and minimum temperature, and a clock. updateWidget resolves the widget's
 * stored address and pushes a placeholder if there is none. Otherwise it runs a WidgetLoadTask
 * that loads weather by coordinate key and hands the result to populateViews on the main thread.
 * Missing or stale weather starts the refresh service, and an animated icon stands in for the
 * refresh button while a load is tracked. The navigator, temperatureUnit and timeFormat fields are
 * inherited from the base class.
 */
package com.brisatix.weather.forecast.daily.widgets.transparent;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.brisatix.weather.forecast.daily.activities.SettingActivity;
import com.brisatix.weather.forecast.daily.utils.TimeFormatter;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.brisatix.weather.forecast.daily.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.daily.widgets.WidgetAddressNavigator;
import com.brisatix.weather.forecast.daily.widgets.WidgetPreferences;
import com.brisatix.weather.forecast.daily.widgets.base.BaseWidgetProvider;
import com.forecast.brisatix.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Transparent 5x1 widget provider.
 */
public class WidgetTransparentProvider_5x1 extends BaseWidgetProvider {
    /**
     * Only the latest load per widget is kept. Each updateWidget cancels the previous
     * task first.
     */
    private WidgetLoadTask refreshTask = null;

    /**
     * Reports this provider's own class to the base class.
     */
    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_5x1.class;
    }

    /**
     * The first passing height check wins, tried as isHeightForDetails, then isTallEnough, then
     * hasExtraHeight. Otherwise the plain 5x1 layout is used.
     */
    public int getLayoutId(Context context) {
        return isHeightForDetails(context)
                ? R.layout.view_widget_transparent_5x1_note8
                : isTallEnough(context)
                        ? R.layout.view_widget_transparent_5x1_s8
                        : hasExtraHeight(context)
                                ? R.layout.view_widget_transparent_5x1_hl
                                : R.layout.view_widget_transparent_5x1;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created lazily because the address lookup and the background load both call the
        // inherited navigator.
        if (navigator == null) {
            navigator = new WidgetAddressNavigator();
        }
        // The per-widget position picks which saved address this instance shows.
        int addressPosition = WidgetPreferences.getWidgetAddressPosition(context, appWidgetId);
        Address address = navigator.resolveAddress(context, addressPosition, appWidgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // No address means no load; the placeholder is pushed immediately.
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, createPlaceholderViews(context, appWidgetId));
            return;
        }
        // The key that drives both the weather load and the loadingAddressKeys check.
        String latLng = WeatherUtils.getAddressId(address.getGeometry().getLocation().getLat(),
                address.getGeometry().getLocation().getLng());
        // Cancels only a pending task for this same widget, so its onPostExecute never pushes
        // older views. Tasks for other widgets run on.
        if (refreshTask != null && refreshTask.appWidgetId == appWidgetId) {
            refreshTask.cancel(true);
        }
        refreshTask = new WidgetLoadTask(context, appWidgetManager, appWidgetId, remoteViews, address, latLng);
        // A String[] argument keeps the cast in doInBackground valid; the value itself is unused.
        refreshTask.execute(new String[]{""});
    }

    /**
     * Called from onPostExecute with either loaded weather or null. Null fills dashes and may
     * start a load. Intents and refresh icon state are set in both cases, and the views are pushed
     * last.
     */
    private void populateViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                               RemoteViews remoteViews, Address address, String latLng, WeatherEntity weatherEntity) {
        boolean refreshStarted = false;
        remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        // Provisional header in device time; both branches replace it.
        remoteViews.setTextViewText(R.id.tv_widget_day, formatDayHeader(context, TimeZone.getDefault().getID()));
        if (weatherEntity != null) {
            // Remains 0 when the offset string fails to parse.
            int gmtOffsetMs = 0;
            try {
                // Hours become milliseconds, e.g. "-3" gives -3 × 3600000 = -10800000.
                gmtOffsetMs = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60.0f * 60.0f * 1000.0f);
                // Prefer the time zone's current offset, daylight saving time included
                if (address.isCurrentAddress) {
                    // The device zone's raw offset, plus its DST savings while daylight time is in
                    // effect, overrides the parsed value.
                    int defaultOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        defaultOffset += TimeZone.getDefault().getDSTSavings();
                    }
                    if (gmtOffsetMs != defaultOffset) {
                        gmtOffsetMs = defaultOffset;
                    }
                } else {
                    // An unknown ID yields GMT, so the offset used becomes 0.
                    TimeZone addressTimeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int addrOffset = addressTimeZone.getRawOffset();
                    if (addressTimeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        addrOffset += addressTimeZone.getDSTSavings();
                    }
                    if (gmtOffsetMs != addrOffset) {
                        gmtOffsetMs = addrOffset;
                    }
                }
            } catch (Exception e) {
                // The offset keeps whatever value it had when the exception hit, and the rest of
                // the views still render.
                DebugLog.loge(e);
            }
            // Header in the location's zone instead of the device's.
            remoteViews.setTextViewText(R.id.tv_widget_day, formatDayHeader(context, weatherEntity.getTimezone()));
            remoteViews.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            remoteViews.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            // Fahrenheit values are rounded, converted when the unit is "C", then rounded again,
            // e.g. 71.6 is rounded to 72 before conversion. Maximum and minimum come from the
            // first daily entry, so at least one is required.
            if (temperatureUnit.equals("C")) {
                remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }
            // The location offset drives the clock. 12h mode writes the AM/PM marker separately;
            // 24h mode blanks it.
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_time, TimeFormatter.formatCurrentTime(gmtOffsetMs, "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, TimeFormatter.formatCurrentTime(gmtOffsetMs, "a"));
            } else {
                remoteViews.setTextViewText(R.id.tv_time, TimeFormatter.formatCurrentTime(gmtOffsetMs, "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, "");
            }
            // Data older than 30 minutes is refreshed in the background
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000 && UtilsLib.isNetworkConnect(context)) {
                // The current values stay on screen for this push.
                startRefreshService(context, address, null);
            }
        } else {
            // Skips starting a load when latLng is already in loadingAddressKeys. A load started
            // here sets refreshStarted.
            if (!WidgetPreferences.loadingAddressKeys.contains(latLng) && UtilsLib.isNetworkConnect(context)) {
                refreshStarted = true;
                startRefreshService(context, address, null);
            }
            // No zone is known without weather, so date and time here come from the device.
            remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            remoteViews.setTextViewText(R.id.tv_summary, "--");
            remoteViews.setTextViewText(R.id.tv_temp, "--");
            remoteViews.setTextViewText(R.id.tv_temp_max, "--");
            remoteViews.setTextViewText(R.id.tv_temp_min, "--");
            remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, "");
            }
        }
        // This size wires only the refresh button; it has no list templates.
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, createActionIntent(context, appWidgetId, "com.forecast.brisatixWIDGET_REFRESH"));
        // 11 and "fake" fill the widget-id and action slots, so a tap on the animation does not
        // send this widget's refresh action.
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));
        // The animated icon replaces the refresh button while hasAddressKey holds.
        if (WidgetPreferences.hasAddressKey(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // A load begun in this pass forces the animation regardless of hasAddressKey.
        if (refreshStarted) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        Intent settingIntent = new Intent(context, SettingActivity.class);
        // The widget-id action keeps each widget's PendingIntent separate, despite the shared
        // request code 0 and FLAG_UPDATE_CURRENT.
        settingIntent.setAction(String.valueOf(appWidgetId));
        settingIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // NEW_TASK with CLEAR_TASK opens settings in a fresh task.
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget,
                PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // The only point where the built views are applied.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Placeholder for an unresolved address: "location not found", dashes, and device date and
     * time. Its settings intent carries the widget id extra and no address, and no refresh intent
     * is set.
     */
    public RemoteViews createPlaceholderViews(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        remoteViews.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        remoteViews.setTextViewText(R.id.tv_summary, "--");
        remoteViews.setTextViewText(R.id.tv_temp, "--");
        remoteViews.setTextViewText(R.id.tv_temp_max, "--");
        remoteViews.setTextViewText(R.id.tv_temp_min, "--");
        remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_time_type, "");
        }
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget,
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        return remoteViews;
    }

    /**
     * This size reports a single row to the base class.
     */
    @Override
    public int getRowCount() {
        return 1;
    }

    /**
     * Inner, non-static task: it loads weather off the main thread with the provider's navigator
     * and returns the result on the main thread to populateViews.
     */
    private class WidgetLoadTask extends AsyncTask {
        private Address address;
        private AppWidgetManager appWidgetManager;
        /**
         * Compared in updateWidget to decide whether a newer update cancels this task.
         */
        private int appWidgetId;
        private Context context;
        private String latLng;
        private RemoteViews remoteViews;

        public WidgetLoadTask(Context context, AppWidgetManager appWidgetManager,
                               int appWidgetId, RemoteViews remoteViews, Address address, String latLng) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.remoteViews = remoteViews;
            this.address = address;
            this.latLng = latLng;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The varargs array is the String[] given to execute, so the cast holds.
            return loadWeather((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Null arrives here when nothing was loaded, which selects the dash branch.
            applyWeather((WeatherEntity) result);
        }

        protected WeatherEntity loadWeather(String... params) {
            // Only latLng matters for the load; params are ignored.
            return navigator.loadWeather(context, latLng);
        }

        protected void applyWeather(WeatherEntity weatherEntity) {
            // Fills and pushes the views built in updateWidget with the captured address and key.
            populateViews(context, appWidgetManager, appWidgetId, remoteViews, address, latLng, weatherEntity);
        }
    }
}
