/*
 * Draws the large transparent widget: a current-conditions header plus hourly and daily lists for
 * the address stored for each widget id. updateWidget resolves the address and pushes placeholder
 * views when none is found. Otherwise it starts a WeatherLoadTask that loads the weather off the
 * main thread. The task's onPostExecute calls fillViews, which fills text, icons and times from
 * the data (or dashes when there is none), starts a refresh when data is stale or missing, wires
 * the click intents and pushes the views. The navigator, temperature unit and time format it reads
 * come from BaseWidgetProvider.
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

public class WidgetTransparentProvider_5x4 extends BaseWidgetProvider {
    /**
     * The most recent load started by this provider instance; it is used to cancel a pending load
     * for the same widget before a new one starts.
     */
    private WeatherLoadTask weatherTask = null;

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_5x4.class;
    }

    public int getLayoutId(Context context) {
        // The checks run in order and the first true one picks the layout; the plain 5x4 layout is
        // used when none matches.
        return isHeightForDetails(context) ? R.layout.view_widget_transparent_5x4_note8 :
                isTallEnough(context) ? R.layout.view_widget_transparent_5x4_s8 :
                        hasExtraHeight(context) ? R.layout.view_widget_transparent_5x4_hl :
                                R.layout.view_widget_transparent_5x4;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        // The navigator is created on the first update and then reused, including by
        // WeatherLoadTask.
        if (navigator == null) {
            navigator = new WidgetAddressNavigator();
        }

        int widgetAddressPosition = WidgetPreferences.getWidgetAddressPosition(context, appWidgetId);
        Address address = navigator.resolveAddress(context, widgetAddressPosition, appWidgetId);

        // The views are built here on the calling thread and handed to the task, which fills and
        // pushes them later.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));

        if (address == null) {
            // Without an address, the placeholder is pushed at once and no load starts, so nothing
            // later overwrites it.
            appWidgetManager.updateAppWidget(appWidgetId, createPlaceholderViews(context, appWidgetId));
            return;
        }

        // This coordinate-derived id is the key the task loads weather by and the key checked
        // against loadingAddressKeys.
        String addressId = WeatherUtils.getAddressId(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());

        // Only the newest task per widget is kept. A cancelled AsyncTask never reaches
        // onPostExecute, so its views are never pushed.
        if (weatherTask != null && weatherTask.appWidgetId == appWidgetId) {
            weatherTask.cancel(true);
        }

        weatherTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address, addressId);
        // The string argument reaches loadWeather, which does not use it.
        weatherTask.execute("");
    }

    private void fillViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String addressId, WeatherEntity weatherEntity) {
        // The header date starts in the device zone and is rewritten below with the forecast zone
        // when data exists.
        views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        views.setTextViewText(R.id.tv_widget_day, formatDayHeader(context, TimeZone.getDefault().getID()));
        boolean refreshStarted = false;
        if (weatherEntity != null) {
            int timeZoneOffset = 0;
            try {
                // The server offset is in hours, possibly fractional, and is turned into
                // milliseconds: "5.5" gives 5.5 × 3,600,000 = 19,800,000. If parsing throws, the
                // offset stays 0 and the zone checks below are skipped.
                timeZoneOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 1000 * 60 * 60);
                // The device or location time zone, including daylight saving, wins over the server offset
                if (address.isCurrentAddress) {
                    // For the device's own address, the offset becomes the default zone's raw
                    // offset plus its DST savings when daylight time is in effect now.
                    int zoneOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        zoneOffset += TimeZone.getDefault().getDSTSavings();
                    }
                    if (timeZoneOffset != zoneOffset) {
                        timeZoneOffset = zoneOffset;
                    }
                } else {
                    // Other addresses use the forecast's named zone the same way; an unknown id
                    // yields GMT from TimeZone.getTimeZone.
                    TimeZone addressTimeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int zoneOffset = addressTimeZone.getRawOffset();
                    if (addressTimeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        zoneOffset += addressTimeZone.getDSTSavings();
                    }
                    if (timeZoneOffset != zoneOffset) {
                        timeZoneOffset = zoneOffset;
                    }
                }

            } catch (Exception e) {
                DebugLog.loge(e);
            }

            views.setTextViewText(R.id.tv_widget_day, formatDayHeader(context, weatherEntity.getTimezone()));
            views.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));

            // Humidity is a fraction, so 0.63 becomes 63%.
            views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
            views.setTextViewText(R.id.tv_uv_index, WeatherUtils.formatUvIndex(context, weatherEntity.getCurrently().getUvIndex()));
            views.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            // Today's moon phase comes from the first daily entry as a string and is parsed to a
            // double before picking the icon.
            views.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));


            if (temperatureUnit.equals("C")) {
                // The Fahrenheit value is rounded to a whole degree before conversion, and the
                // result is rounded again, so 71.6 is converted as 72.
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // In 12h mode the AM/PM marker goes in its own view; 24h mode blanks that view.
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, TimeFormatter.formatCurrentTime(timeZoneOffset, "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, TimeFormatter.formatCurrentTime(timeZoneOffset, "a"));
            } else {
                views.setTextViewText(R.id.tv_time, TimeFormatter.formatCurrentTime(timeZoneOffset, "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");

            }

            // The text reads "(type) 40%" when a precipitation type is present, and " 40%"
            // otherwise.
            StringBuilder precipSummary = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                precipSummary.append("(");
                precipSummary.append(WeatherUtils.getPrecipTypeName(context, weatherEntity.getCurrently().getPrecipType()));
                precipSummary.append(")");
            }

            try {
                precipSummary.append(" ");
                String precipProbStr = weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability();
                // The probability is a fraction string: "0.4" gives 40 after truncation to int,
                // and a null value counts as "0".
                float floatRain = Float.parseFloat(precipProbStr) * 100;
                precipSummary.append((int) floatRain);
            } catch (NumberFormatException e) {
                precipSummary.append(" ").append("0");
            }

            precipSummary.append("%");

            views.setTextViewText(R.id.tv_rain_probability, precipSummary.toString());
            views.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));

            // Data older than 30 minutes (1,800,000 ms) is still shown, but a refresh is also
            // started when a network connection exists.
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000L) { //30m
                if (UtilsLib.isNetworkConnect(context)) {
                    startRefreshService(context, address, null);
                }
            }

            // List binding and the data-changed notice happen only on this path, when weather data
            // exists.
            bindListAdapters(context, views, appWidgetId);
            WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
        } else {
            // A refresh starts only if this address is not already loading and a network is
            // available; refreshStarted then forces the spinning icon on below.
            if (!WidgetPreferences.loadingAddressKeys.contains(addressId)) {
                if (UtilsLib.isNetworkConnect(context)) {
                    startRefreshService(context, address, null);
                    refreshStarted = true;
                }
            }
            // With no data, the header and clock use the device time and every field shows dashes.
            views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            views.setTextViewText(R.id.tv_summary, "--");
            views.setTextViewText(R.id.tv_temp, "--");
            views.setTextViewText(R.id.tv_temp_max, "--");
            views.setTextViewText(R.id.tv_temp_min, "--");
            views.setTextViewText(R.id.tv_wind, "--");
            views.setTextViewText(R.id.tv_rain_probability, "--");
            views.setTextViewText(R.id.tv_humidity, "--");
            views.setTextViewText(R.id.tv_uv_index, "--");
            views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");

            }

        }

        PendingIntent refreshIntent = createActionIntent(context, appWidgetId, "com.forecast.brisatixWIDGET_REFRESH");
        PendingIntent hourlyIntent = createActionIntent(context, appWidgetId, "com.forecast.brisatix.WIDGET_HOURLY_NEXT");
        PendingIntent dailyIntent = createActionIntent(context, appWidgetId, "com.forecast.brisatix.WIDGET_DAILY_NEXT");
        // The animation icon gets its own intent, so tapping it while a refresh runs does not send
        // the refresh action.
        PendingIntent fakeIntent = createActionIntent(context, 11, "fake");

        views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
        // Taps on list rows send the hourly or daily action through these templates, merged with
        // each row's fill-in extras.
        views.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyIntent);
        views.setPendingIntentTemplate(R.id.widget_daily_list, dailyIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, fakeIntent);

        // The spinner shows while this widget has a pending address key, and the plain refresh
        // button shows otherwise.
        if (WidgetPreferences.hasAddressKey(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // A refresh started in this call shows the spinner even when no key is recorded yet.
        if (refreshStarted) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent settingsIntent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action keeps each widget's settings PendingIntent distinct,
        // since they all share request code 0 and FLAG_UPDATE_CURRENT would otherwise overwrite
        // one widget's extras with another's.
        settingsIntent.setAction(String.valueOf(appWidgetId));
        settingsIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


    public RemoteViews createPlaceholderViews(Context context, int appWidgetId) {
        // The placeholder always uses the 4x2 layout, whatever this widget's size, and reports
        // that the location was not found.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        views.setTextViewText(R.id.tv_summary, "--");
        views.setTextViewText(R.id.tv_temp, "--");
        views.setTextViewText(R.id.tv_temp_max, "--");
        views.setTextViewText(R.id.tv_temp_min, "--");
        views.setTextViewText(R.id.tv_wind, "--");
        views.setTextViewText(R.id.tv_rain_probability, "--");
        views.setTextViewText(R.id.tv_humidity, "--");
        views.setTextViewText(R.id.tv_uv_index, "--");
        views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_time_type, "");

        }

        Intent settingsIntent = new Intent(context, SettingActivity.class);
        settingsIntent.setAction(String.valueOf(appWidgetId));
        // Unlike the data path, this intent carries the widget id extra instead of an address name
        // and leaves out FLAG_ACTIVITY_CLEAR_TASK.
        settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        views.setOnClickPendingIntent(R.id.rl_widget,
                PendingIntent.getActivity(context, 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }

    @Override
    public int getRowCount() {
        return 4;
    }

    /**
     * Loads weather for one widget off the main thread; the result, which may be null, goes to
     * fillViews on the main thread, which handles both the data and no-data cases.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        /**
         * Compared in updateWidget to decide whether this task is cancelled in favour of a newer
         * one.
         */
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String addressId;

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            deliverWeather(result);
        }

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String addressId) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.addressId = addressId;
        }

        protected WeatherEntity loadWeather(String... params) {
            // Runs on the background thread through doInBackground, keyed by the
            // coordinate-derived address id.
            return navigator.loadWeather(context, addressId);
        }

        protected void deliverWeather(WeatherEntity weatherEntity) {
            fillViews(context, appWidgetManager, appWidgetId, views, address, addressId, weatherEntity);
        }
    }
}
