/*
 * Draws a one-row transparent weather widget with the address, date, conditions, temperatures and
 * a local clock. updateWidget resolves the widget's address and shows an error layout when there
 * is none. Otherwise it starts an AsyncTask that loads weather for the address key in the
 * background and binds it on the main thread through bindWidgetViews. bindWidgetViews fills the
 * views from the weather, or with "--" placeholders when no weather is stored, and may start a
 * refresh service. It then sets the refresh and settings click intents and pushes the views to
 * AppWidgetManager.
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
import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.brisatix.weather.forecast.daily.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.daily.utils.TimeFormatter;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.widgets.WidgetAddressNavigator;
import com.brisatix.weather.forecast.daily.widgets.WidgetPreferences;
import com.brisatix.weather.forecast.daily.widgets.base.BaseWidgetProvider;
import com.forecast.brisatix.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetTransparentProvider_4x1 extends BaseWidgetProvider {
    /**
     * A single field shared by every widget id, so it holds only the most recently started task.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_4x1.class;
    }

    /**
     * The first matching height check wins, in this order, and the plain layout is the default.
     */
    public int getLayoutId(Context context) {
        int layoutId;
        if (isHeightForDetails(context)) {
            layoutId = R.layout.view_widget_transparent_4x1_note8;
        } else if (isTallEnough(context)) {
            layoutId = R.layout.view_widget_transparent_4x1_s8;
        } else if (hasExtraHeight(context)) {
            layoutId = R.layout.view_widget_transparent_4x1_hl;
        } else {
            layoutId = R.layout.view_widget_transparent_4x1;
        }

        return layoutId;
    }

    @Override
    public void updateWidget(Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {

        // Created on first use and reused for later updates.
        if (navigator == null) {
            navigator = new WidgetAddressNavigator();
        }

        final Address address = navigator.resolveAddress(context, WidgetPreferences.getWidgetAddressPosition(context, appWidgetId), appWidgetId);
        final RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // Uses the device zone first; bindWidgetViews replaces it with the forecast's zone once
        // weather is loaded.
        rv.setTextViewText(R.id.tv_widget_day, formatDayHeader(context, TimeZone.getDefault().getID()));


        if (address == null) {
            // The error layout replaces rv entirely, so the header just set on rv is not shown.
            appWidgetManager.updateAppWidget(appWidgetId, buildErrorViews(context, appWidgetId));
        } else {

            // The same key is used to load weather and to check
            // WidgetPreferences.loadingAddressKeys.
            final String locationKey = WeatherUtils.getAddressId(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());

            // A new load cancels the load still running for the same widget; other widgets'
            // loads still run.
            if (loadTask != null && loadTask.widgetId == appWidgetId) {
                // A cancelled AsyncTask skips onPostExecute, so the views of the older task are
                // never pushed.
                loadTask.cancel(true);
            }

            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, rv, address, locationKey);
            // The string argument reaches loadWeather, which does not use it.
            loadTask.execute("");
        }
    }

    /**
     * An inner, non-static class, so it reaches the outer navigator and bindWidgetViews.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager manager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public WeatherLoadTask(Context context, AppWidgetManager manager, int widgetId, RemoteViews rv, Address address,
                               String locationKey) {
            this.context = context;
            this.manager = manager;
            this.widgetId = widgetId;
            this.views = rv;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Runs off the main thread; the result may be null when no weather is stored.
            return loadWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Runs on the main thread with the background result, null or not.
            applyWeather(weatherEntity);
        }

        protected WeatherEntity loadWeather(String... params) {
            return navigator.loadWeather(context, locationKey);
        }

        protected void applyWeather(WeatherEntity weatherEntity) {
            bindWidgetViews(context, manager, widgetId, views, address, locationKey, weatherEntity);
        }


    }


    private void bindWidgetViews(Context context, final AppWidgetManager appWidgetManager, final int appWidgetId,
                                 RemoteViews views, final Address address, final String locationKey, WeatherEntity weatherEntity) {
        // The address name is set in both the weather branch and the placeholder branch.
        views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        // Set only in the no-weather branch, when a refresh is started from here.
        boolean refreshStarted = false;
        if (weatherEntity != null) {
            // The clock offset starts from the forecast's offset in hours. It is then replaced by
            // the live offset of the device zone for the current address, or of the forecast's
            // zone otherwise, with daylight saving added when in effect. For example, a +1h zone
            // in summer time gives 7,200,000 ms. If parsing throws, offsetMillis stays 0.
            int offsetMillis = 0;
            try {
                offsetMillis = (int) (Float.parseFloat(weatherEntity.getOffset())
                        * 60
                        * 60
                        * 1000L);
                if (address.isCurrentAddress) {
                    int offset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        offset += TimeZone.getDefault().getDSTSavings();
                    }
                    if (offsetMillis != offset) {
                        offsetMillis = offset;
                    }
                } else {
                    // TimeZone.getTimeZone falls back to GMT for an unrecognised id.
                    TimeZone timeZoneAddress = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int offset = timeZoneAddress.getRawOffset();
                    if (timeZoneAddress.inDaylightTime(Calendar.getInstance().getTime())) {
                        offset += timeZoneAddress.getDSTSavings();
                    }
                    if (offsetMillis != offset) {
                        offsetMillis = offset;
                    }
                }


            } catch (final Exception ex) {
                // If the zone step throws after parsing succeeded, the parsed forecast offset is
                // kept.
                DebugLog.loge(ex);
            }

            views.setTextViewText(R.id.tv_widget_day, formatDayHeader(context, weatherEntity.getTimezone()));
            views.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            views.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            if (temperatureUnit.equals("C")) {
                // Celsius rounds the stored value, converts it, then rounds again. The first daily
                // entry supplies today's max and min, so the daily list must not be empty.
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                // Fahrenheit shows the stored values rounded.
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }
            if (timeFormat.equals("12h")) {
                // 12h splits the time and the AM/PM marker into two views; 24h clears the marker
                // view.
                views.setTextViewText(R.id.tv_time, TimeFormatter.formatCurrentTime(offsetMillis, "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, TimeFormatter.formatCurrentTime(offsetMillis, "a"));
            } else {
                views.setTextViewText(R.id.tv_time, TimeFormatter.formatCurrentTime(offsetMillis, "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");

            }

            // 30 * 60000 is 1,800,000 ms, so stored data older than 30 minutes is refreshed when a
            // network is present. This path leaves refreshStarted false.
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30*60000 && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
            }
        } else {
            // Skips the refresh when a load for this key is already listed, so repeated updates do
            // not stack refresh requests.
            if (!WidgetPreferences.loadingAddressKeys.contains(locationKey) && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
                refreshStarted = true;
            }
            // Placeholders use the device clock and zone, since there is no forecast zone to use.
            views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            views.setTextViewText(R.id.tv_summary, "--");
            views.setTextViewText(R.id.tv_temp, "--");
            views.setTextViewText(R.id.tv_temp_max, "--");
            views.setTextViewText(R.id.tv_temp_min, "--");
            views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");

            }
        }

        views.setOnClickPendingIntent(R.id.iv_refresh_widget, createActionIntent(context, appWidgetId, "com.forecast.brisatixWIDGET_REFRESH"));
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));
        // Only one of the two refresh icons is visible, and the animated one shows while
        // hasAddressKey reports a load for this widget.
        if (WidgetPreferences.hasAddressKey(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // A refresh started in this call shows the animated icon even when hasAddressKey is false.
        if (refreshStarted) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent settingIntent = new Intent(context, SettingActivity.class);
        // PendingIntent matching compares the action but not the extras. With request code 0 and
        // FLAG_UPDATE_CURRENT, a per-widget action keeps each widget's settings intent separate.
        settingIntent.setAction(String.valueOf(appWidgetId));
        settingIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // CLEAR_TASK together with NEW_TASK clears any existing task before the settings screen
        // starts.
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


    /**
     * Uses the 4x2 layout whatever the widget's height, and shows the "location not found" label
     * with "--" values.
     */
    public RemoteViews buildErrorViews(final Context context, final int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.view_widget_transparent_4x2);
        views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        views.setTextViewText(R.id.tv_summary, "--");
        views.setTextViewText(R.id.tv_temp, "--");
        views.setTextViewText(R.id.tv_temp_max, "--");
        views.setTextViewText(R.id.tv_temp_min, "--");
        views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_time_type, "");

        }
        final Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        // Unlike the normal settings intent, this one carries the widget id as an extra and does
        // not clear the task.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        return views;
    }

    @Override
    public int getRowCount() {
        // This widget takes up one row.
        return 1;
    }


}
