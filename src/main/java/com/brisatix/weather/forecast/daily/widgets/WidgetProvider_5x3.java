/*
 * Renders a weather widget. It picks one of four layouts from height checks and resolves the
 * widget's current address. It then loads that address's weather on a background AsyncTask and
 * fills a RemoteViews with clock, date, temperatures, sun times, rain, wind and navigation
 * controls. With no address, the widget gets a separate empty layout that opens settings; with an
 * address but no weather, it shows dashes and may start a refresh. Control runs updateWidget,
 * WidgetAddressNavigator.resolveAddress, WeatherLoadTask.doInBackground, populateViews, then
 * AppWidgetManager.updateAppWidget. timeFormat, temperatureUnit, addressCount and navigator are
 * not declared here but are read as shared state.
 */
package com.brisatix.weather.forecast.daily.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.brisatix.weather.forecast.daily.activities.SettingActivity;
import com.brisatix.weather.forecast.daily.utils.BackgroundResolver;
import com.brisatix.weather.forecast.daily.utils.TimeFormatter;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.brisatix.weather.forecast.daily.models.weather.DataDay;
import com.brisatix.weather.forecast.daily.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.daily.widgets.base.BaseWidgetProvider;
import com.forecast.brisatix.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider_5x3 extends BaseWidgetProvider {

    /**
     * One pending load per provider instance. updateWidget cancels it only when it belongs to the
     * same widget id; a load for another widget is simply replaced in this field and still
     * completes.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_5x3.class;
    }

    /**
     * Checks run from first to last and the first match wins, so a host passing several checks
     * gets the earlier layout. The plain layout is the fallback.
     */
    public int getLayoutId(Context context) {
        if (isHeightForDetails(context))
            return R.layout.view_widget_5x3_note8;
        if (isTallEnough(context))
            return R.layout.view_widget_5x3_s8;
        if (hasExtraHeight(context))
            return R.layout.view_widget_5x3_hl;
        return R.layout.view_widget_5x3;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The navigator is created lazily on the first update that finds it null.
        if (navigator == null)
            navigator = new WidgetAddressNavigator();
        // A widget with no stored entry reads -1 here, which resolveAddress clamps to 0 and saves.
        int addressPosition = WidgetPreferences.getWidgetAddressPosition(context, appWidgetId);
        Address address = navigator.resolveAddress(context, addressPosition, appWidgetId);
        // Built before the null check but used only on the address path, because the empty path
        // builds its own layout.
        final RemoteViews rv = new RemoteViews(context.getPackageName(), this.getLayoutId(context));
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, createEmptyViews(context, appWidgetId));
        } else {
            // This is the same id that resolveAddress saved. It is the key for loading weather and
            // for the loadingAddressKeys check.
            String addressId = WeatherUtils.getAddressId(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            // Each widget keeps one load. A cancelled AsyncTask never reaches
            // onPostExecute, so only the most recent request draws its views.
            if (loadTask != null && loadTask.widgetId == appWidgetId) {
                loadTask.cancel(true);
            }
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, rv, address, addressId);
            // The string argument is ignored by doInBackground.
            loadTask.execute("");
        }
    }

    private void populateViews(Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, RemoteViews rv, Address address, String addressId, WeatherEntity weatherEntity) {
        // Device-local time and the default zone's date are drawn first, so the clock still shows
        // when there is no weather. In 12h mode the AM/PM marker goes in its own view, and in 24h
        // mode that view is blank. The weather path overwrites these values using the address's
        // zone.
        rv.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        rv.setTextViewText(R.id.tv_widget_hour_type, "");
        if (timeFormat.equals("12h")) {
            rv.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            rv.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        rv.setTextViewText(R.id.tv_widget_date, formatDayHeader(context, TimeZone.getDefault().getID()));
        rv.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
        rv.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.getBackground(""));
        // Set only when this call starts a refresh for an address with no weather, which forces
        // the animated refresh icon near the end.
        boolean needToRefresh = false;

        if (weatherEntity != null) {
            // Starts from the feed's offset in hours, so "5.5" gives 5.5 × 3,600,000 = 19,800,000
            // ms. It is then replaced by the live zone offset whenever the two differ. If parsing
            // throws, the offset stays 0.
            int offsetMillis = 0;
            // Today's entry supplies sunrise, sunset, maximum and minimum. An empty daily list
            // would throw here, before any weather view is set.
            DataDay dataDay = weatherEntity.getDaily().getData().get(0);
            try {
                offsetMillis = (int) ((Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000));
                // The device location uses the device zone. Any other address uses the zone named
                // by the feed's timezone id.
                if (address.isCurrentAddress) {
                    int timezoneOffsets = TimeZone.getDefault().getRawOffset();
                    // DST savings are added only while the zone is in daylight time now. For
                    // example, a raw +1 h plus 1 h of DST gives 7,200,000 ms.
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()))
                        timezoneOffsets += TimeZone.getDefault().getDSTSavings();
                    if (offsetMillis != timezoneOffsets) {
                        offsetMillis = timezoneOffsets;
                    }
                } else {
                    // TimeZone.getTimeZone returns GMT for an unknown id, so such an id yields an
                    // offset of 0.
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int timezoneOffsets = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime()))
                        timezoneOffsets += timeZone.getDSTSavings();
                    if (offsetMillis != timezoneOffsets) {
                        offsetMillis = timezoneOffsets;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            rv.setTextViewText(R.id.tv_widget_date, formatDayHeader(context, weatherEntity.getTimezone()));
            // Humidity comes as a fraction: 0.63 × 100 rounds to 63 and is shown as "63%".
            rv.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
            rv.setTextViewText(R.id.tv_uv_index, WeatherUtils.formatUvIndex(context, weatherEntity.getCurrently().getUvIndex()));
            rv.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            rv.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            rv.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            rv.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.getBackground(weatherEntity.getCurrently().getIcon()));
            if (timeFormat.equals("12h")) {
                rv.setTextViewText(R.id.tv_sunrise, TimeFormatter.formatTime(dataDay.getSunriseTime() * 1000L, offsetMillis, "hh:mm a"));
                rv.setTextViewText(R.id.tv_sunset, TimeFormatter.formatTime(dataDay.getSunsetTime() * 1000L, offsetMillis, "hh:mm a"));
                rv.setTextViewText(R.id.tv_widget_hour, TimeFormatter.formatCurrentTime(offsetMillis, "hh:mm"));
                rv.setTextViewText(R.id.tv_widget_hour_type, TimeFormatter.formatCurrentTime(offsetMillis, "a"));
            } else {
                rv.setTextViewText(R.id.tv_sunrise, TimeFormatter.formatTime(dataDay.getSunriseTime() * 1000L, offsetMillis, "HH:mm"));
                rv.setTextViewText(R.id.tv_sunset, TimeFormatter.formatTime(dataDay.getSunsetTime() * 1000L, offsetMillis, "HH:mm"));
                rv.setTextViewText(R.id.tv_widget_hour, TimeFormatter.formatCurrentTime(offsetMillis, "HH:mm"));
                rv.setTextViewText(R.id.tv_widget_hour_type, "");
            }

            // Stored temperatures are treated as Fahrenheit. In Celsius mode each value is rounded
            // to a whole degree, converted, then rounded again.
            if (temperatureUnit.equals("C")) {
                rv.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                rv.setTextViewText(R.id.tv_widget_temp_unit, "C");
                rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                rv.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                rv.setTextViewText(R.id.tv_widget_temp_unit, "F");
                rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }
            rv.setImageViewBitmap(R.id.iv_background_widget, null);
            // Builds text such as "(name) 50%". The type name in parentheses appears only when a
            // type is present. A probability string of "0.5" × 100 is truncated to 50; null counts
            // as "0", and an unparsable value prints 0.
            StringBuilder rain = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                rain.append("(");
                rain.append(WeatherUtils.getPrecipTypeName(context, weatherEntity.getCurrently().getPrecipType()));
                rain.append(")");
            }
            try {
                rain.append(" ");
                rain.append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                rain.append(" 0");
            }
            rain.append("%");
            rv.setTextViewText(R.id.tv_rain_probability, rain.toString());
            rv.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));
            // Weather older than 30 minutes (1,800,000 ms) starts a background refresh while the
            // old data is still drawn, but only when the device is online.
            if ((System.currentTimeMillis() - weatherEntity.getUpdatedTime()) >= (30 * 60 * 1000) && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
            }

            // The hourly and daily lists are bound and notified only when weather exists.
            bindListAdapters(context, rv, appWidgetId);
            WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
        } else {
            // Skips starting a refresh for an address already in loadingAddressKeys, and skips it
            // when offline.
            if (!WidgetPreferences.loadingAddressKeys.contains(addressId) && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
                needToRefresh = true;
            }
            // Without weather the address name is also replaced by dashes, overwriting the name
            // set earlier.
            rv.setTextViewText(R.id.tv_widget_address_name, "--");
            rv.setTextViewText(R.id.tv_widget_summary, "--");
            rv.setTextViewText(R.id.tv_humidity, "--");
            rv.setTextViewText(R.id.tv_uv_index, "--");
            rv.setTextViewText(R.id.tv_wind, "--");
            rv.setTextViewText(R.id.tv_rain_probability, "--");
            rv.setTextViewText(R.id.tv_temp_max, "--");
            rv.setTextViewText(R.id.tv_temp_min, "--");
            rv.setTextViewText(R.id.tv_sunrise, "--");
            rv.setTextViewText(R.id.tv_sunset, "--");
            rv.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getIconResource(""));
            rv.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.getBackground(""));
            rv.setTextViewText(R.id.tv_widget_temperature, "--");
            rv.setTextViewText(R.id.tv_widget_temp_unit, "");
        }

        // Set up the pending intent for onclick event
        PendingIntent nextWidgetPendingIntent = createActionIntent(context, appWidgetId, "com.forecast.brisatixWIDGET_NEXT");
        PendingIntent previousWidgetPendingIntent = createActionIntent(context, appWidgetId, "com.forecast.brisatixWIDGET_PREVIOUS");
        PendingIntent refreshWidgetPendingIntent = createActionIntent(context, appWidgetId, "com.forecast.brisatixWIDGET_REFRESH");
        PendingIntent hourlyNextPendingIntent = createActionIntent(context, appWidgetId, "com.forecast.brisatix.WIDGET_HOURLY_NEXT");
        PendingIntent dailyNextPendingIntent = createActionIntent(context, appWidgetId, "com.forecast.brisatix.WIDGET_DAILY_NEXT");

        rv.setOnClickPendingIntent(R.id.iv_next_widget, nextWidgetPendingIntent);
        rv.setOnClickPendingIntent(R.id.iv_previous_widget, previousWidgetPendingIntent);
        rv.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshWidgetPendingIntent);
        rv.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyNextPendingIntent);
        rv.setPendingIntentTemplate(R.id.widget_daily_list, dailyNextPendingIntent);

        //Click refresh live widget
        PendingIntent fakePendingIntent = createActionIntent(context, 11, "fake");
        rv.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, fakePendingIntent);

        // Next and previous are hidden when there is one saved address or none.
        if (addressCount <= 1) {
            rv.setViewVisibility(R.id.iv_next_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            rv.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            rv.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }
        // A non-empty in-memory address key for this widget shows the animated icon in place of
        // the plain refresh icon.
        if (WidgetPreferences.hasAddressKey(appWidgetId)) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // Applied last, so a refresh started above overrides the key check.
        if (needToRefresh) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        Intent clickIntent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action keeps each widget's PendingIntent distinct, since
        // request code 0 is shared and intents differing only in extras would match.
        // FLAG_UPDATE_CURRENT then replaces the extras with this address.
        clickIntent.setAction(String.valueOf(appWidgetId));
        clickIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent clickPI = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.rl_widget, clickPI);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    public RemoteViews createEmptyViews(Context context, int appWidgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        // Date and time here are device-local, since no address or weather is known.
        rv.setTextViewText(R.id.tv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + TimeFormatter.getDatePattern(context, System.currentTimeMillis())));
        rv.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);
        if (timeFormat.equals("12h")) {
            rv.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            rv.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent settingIntent = new Intent(context, SettingActivity.class);
        // The widget id as action keeps each empty widget's settings intent separate, for the same
        // reason as on the populated layout.
        settingIntent.setAction(String.valueOf(appWidgetId));
        settingIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent settingPI = PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        rv.setOnClickPendingIntent(R.id.ll_widget_empty, settingPI);

        return rv;
    }

    @Override
    public int getRowCount() {
        return 3;
    }

    /**
     * A task that loads the stored weather of an address and applies it to the widget views
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        /**
         * Captures the whole update request, so populateViews draws for the widget, views and
         * address resolved when the load began, even if the saved position changes meanwhile.
         */
        private Context context;
        private AppWidgetManager manager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String addressKey;

        public WeatherLoadTask(Context context, AppWidgetManager manager, int widgetId, RemoteViews views, Address address, String addressKey) {
            this.context = context;
            this.manager = manager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.addressKey = addressKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Runs on a worker thread. The result may be null, which populateViews renders as
            // dashes and a possible refresh.
            return navigator.loadWeather(context, addressKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Runs on the main thread and only for a task that was not cancelled, then pushes the
            // filled views to the host.
            populateViews(context, manager, widgetId, views, address, addressKey, weatherEntity);
        }
    }

}
