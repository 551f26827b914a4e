/*
 * Builds and pushes the RemoteViews for a 4x4 home-screen widget that shows weather for the
 * address stored for each widget instance. updateWidget resolves that address and pushes a
 * placeholder if none is found. Otherwise it starts a WidgetLoadTask that loads weather through
 * the navigator by the address's coordinate key. The task's result comes back on the main thread
 * to populateViews, which fills the text, icons, list adapters and click intents, then pushes the
 * views. Missing weather, or weather 30 minutes old or more, starts the refresh service. An
 * animated icon replaces the refresh button while a load is tracked for the widget. The navigator,
 * temperatureUnit and timeFormat fields are inherited from the base class.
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
 * Transparent 4x4 widget provider.
 */
public class WidgetTransparentProvider_4x4 extends BaseWidgetProvider {
    /**
     * Only the latest load per widget is kept. updateWidget cancels the previous task
     * before starting another.
     */
    private WidgetLoadTask refreshTask = null;

    /**
     * Reports this provider's own class to the base class.
     */
    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_4x4.class;
    }

    /**
     * Uses the first height check that passes, in the order isHeightForDetails, isTallEnough,
     * hasExtraHeight, and falls back to the plain 4x4 layout when none passes. The order decides
     * the result whenever more than one check is true.
     */
    public int getLayoutId(Context context) {
        return isHeightForDetails(context)
                ? R.layout.view_widget_transparent_4x4_note8
                : isTallEnough(context)
                        ? R.layout.view_widget_transparent_4x4_s8
                        : hasExtraHeight(context)
                                ? R.layout.view_widget_transparent_4x4_hl
                                : R.layout.view_widget_transparent_4x4;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The inherited navigator is created on first use, before both the address lookup below
        // and the load task, which calls it from a worker thread.
        if (navigator == null) {
            navigator = new WidgetAddressNavigator();
        }
        // The stored position, keyed by widget id, selects which saved address this widget
        // instance shows.
        int addressPosition = WidgetPreferences.getWidgetAddressPosition(context, appWidgetId);
        Address address = navigator.resolveAddress(context, addressPosition, appWidgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // With no address there is nothing to load, so the placeholder views are pushed at once
        // and no task is started.
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, createPlaceholderViews(context, appWidgetId));
            return;
        }
        // This coordinate key is what the task loads weather by and what populateViews checks
        // against loadingAddressKeys.
        String latLng = WeatherUtils.getAddressId(address.getGeometry().getLocation().getLat(),
                address.getGeometry().getLocation().getLng());
        // Only a pending task for the same widget is cancelled. A cancelled AsyncTask does not
        // reach onPostExecute, so its older views are never pushed. A task for another widget is
        // left to run.
        if (refreshTask != null && refreshTask.appWidgetId == appWidgetId) {
            refreshTask.cancel(true);
        }
        refreshTask = new WidgetLoadTask(context, appWidgetManager, appWidgetId, remoteViews, address, latLng);
        // The single empty string goes in as a String[] so that the cast in doInBackground holds;
        // loadWeather ignores it.
        refreshTask.execute(new String[]{""});
    }

    /**
     * Runs on the main thread from onPostExecute. A null weatherEntity selects the dash branch,
     * which may start a load. In both cases the click intents and the refresh icon state are set,
     * and the views are pushed at the end.
     */
    private void populateViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                               RemoteViews remoteViews, Address address, String latLng, WeatherEntity weatherEntity) {
        boolean refreshStarted = false;
        remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        // This device-zone header is provisional; each branch below overwrites it.
        remoteViews.setTextViewText(R.id.tv_widget_day, formatDayHeader(context, TimeZone.getDefault().getID()));
        if (weatherEntity != null) {
            // Stays 0 if the parse below throws.
            int gmtOffsetMs = 0;
            try {
                // Converts hours to milliseconds, e.g. "5.5" gives 5.5 × 60 × 60 × 1000 =
                // 19800000.
                gmtOffsetMs = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60.0f * 60.0f * 1000.0f);
                // Prefer the time zone's current offset, daylight saving time included
                if (address.isCurrentAddress) {
                    // Raw offset plus DST savings when the current instant is in daylight time,
                    // e.g. a raw 3600000 plus 3600000 gives 7200000.
                    int defaultOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        defaultOffset += TimeZone.getDefault().getDSTSavings();
                    }
                    if (gmtOffsetMs != defaultOffset) {
                        gmtOffsetMs = defaultOffset;
                    }
                } else {
                    // An ID that TimeZone does not recognise yields GMT, so addrOffset becomes 0
                    // and replaces the parsed offset.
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
                // A failed parse leaves gmtOffsetMs at 0. A failure after a successful parse keeps
                // the parsed value. In both cases rendering continues.
                DebugLog.loge(e);
            }
            // The header now uses the location's own time zone.
            remoteViews.setTextViewText(R.id.tv_widget_day, formatDayHeader(context, weatherEntity.getTimezone()));
            remoteViews.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            // Humidity arrives as a fraction, e.g. 0.63 is shown as "63%".
            remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0d)) + "%");
            remoteViews.setTextViewText(R.id.tv_uv_index, WeatherUtils.formatUvIndex(context, weatherEntity.getCurrently().getUvIndex()));
            remoteViews.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            // Requires at least one daily entry; that entry's moon-phase string is parsed as a
            // double to pick the icon.
            remoteViews.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
            // Temperatures are read as Fahrenheit and converted only when the unit is "C". Each
            // value is rounded both before and after conversion, e.g. 71.6 becomes 72 before
            // fahrenheitToCelsius sees it.
            if (temperatureUnit.equals("C")) {
                remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }
            // Both formats pass gmtOffsetMs, so the clock follows the location. In 12h mode the
            // AM/PM marker goes into its own view; in 24h mode that view is cleared.
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_time, TimeFormatter.formatCurrentTime(gmtOffsetMs, "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, TimeFormatter.formatCurrentTime(gmtOffsetMs, "a"));
            } else {
                remoteViews.setTextViewText(R.id.tv_time, TimeFormatter.formatCurrentTime(gmtOffsetMs, "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, "");
            }
            // Builds "(type) N%", e.g. a non-empty type with probability "0.357" gives "(type)
            // 35%" because the int cast truncates. An empty type leaves " 35%".
            StringBuilder precipBuilder = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                precipBuilder.append("(").append(WeatherUtils.getPrecipTypeName(context, weatherEntity.getCurrently().getPrecipType())).append(")");
            }
            try {
                // A null probability counts as "0", and an unparsable one falls through to " 0",
                // so the text always ends in a number and "%".
                String probability = weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability();
                precipBuilder.append(" ").append((int) (Float.parseFloat(probability) * 100.0f));
            } catch (NumberFormatException e2) {
                precipBuilder.append(" 0");
            }
            precipBuilder.append("%");
            remoteViews.setTextViewText(R.id.tv_rain_probability, precipBuilder.toString());
            remoteViews.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));
            // Data older than 30 minutes is refreshed in the background
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000 && UtilsLib.isNetworkConnect(context)) {
                // The current, older data is still rendered and pushed in this pass.
                startRefreshService(context, address, null);
            }
            // List adapters are bound only when weather exists; the dash branch leaves the lists
            // unbound.
            bindListAdapters(context, remoteViews, appWidgetId);
            WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
        } else {
            // No second load is started while latLng is already in loadingAddressKeys. When one is
            // started here, refreshStarted forces the animated icon below.
            if (!WidgetPreferences.loadingAddressKeys.contains(latLng) && UtilsLib.isNetworkConnect(context)) {
                refreshStarted = true;
                startRefreshService(context, address, null);
            }
            // With no weather there is no location zone, so this date and the clock below use
            // device time.
            remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            remoteViews.setTextViewText(R.id.tv_summary, "--");
            remoteViews.setTextViewText(R.id.tv_temp, "--");
            remoteViews.setTextViewText(R.id.tv_temp_max, "--");
            remoteViews.setTextViewText(R.id.tv_temp_min, "--");
            remoteViews.setTextViewText(R.id.tv_wind, "--");
            remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
            remoteViews.setTextViewText(R.id.tv_humidity, "--");
            remoteViews.setTextViewText(R.id.tv_uv_index, "--");
            // A fixed cloud icon stands in for the summary icon.
            remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, "");
            }
        }
        // The refresh intent goes straight onto the button. The hourly and daily intents become
        // templates that each list item fills in.
        PendingIntent refreshPendingIntent = createActionIntent(context, appWidgetId, "com.forecast.brisatixWIDGET_REFRESH");
        PendingIntent hourlyPendingIntent = createActionIntent(context, appWidgetId, "com.forecast.brisatix.WIDGET_HOURLY_NEXT");
        PendingIntent dailyPendingIntent = createActionIntent(context, appWidgetId, "com.forecast.brisatix.WIDGET_DAILY_NEXT");
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshPendingIntent);
        remoteViews.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyPendingIntent);
        remoteViews.setPendingIntentTemplate(R.id.widget_daily_list, dailyPendingIntent);
        // Passes 11 and "fake" where the widget id and action go, so tapping the animation does
        // not send this widget's refresh action.
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));
        // The animated icon replaces the refresh button while hasAddressKey holds for this widget.
        if (WidgetPreferences.hasAddressKey(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // A load started in this pass shows the animation whatever hasAddressKey returned above.
        if (refreshStarted) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        // Setting the action to the widget id keeps each widget's PendingIntent distinct. With
        // request code 0 and FLAG_UPDATE_CURRENT, identical intents would be shared and their
        // address extra overwritten.
        Intent settingIntent = new Intent(context, SettingActivity.class);
        settingIntent.setAction(String.valueOf(appWidgetId));
        settingIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // NEW_TASK together with CLEAR_TASK starts the settings screen in a fresh task.
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget,
                PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // None of the changes above reach the home screen until this call.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Pushed when no address resolves: a "location not found" title, dashes, and device date and
     * time. Its settings intent carries the widget id extra instead of an address, omits
     * CLEAR_TASK, and no refresh or list intents are set.
     */
    public RemoteViews createPlaceholderViews(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        remoteViews.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        remoteViews.setTextViewText(R.id.tv_summary, "--");
        remoteViews.setTextViewText(R.id.tv_temp, "--");
        remoteViews.setTextViewText(R.id.tv_temp_max, "--");
        remoteViews.setTextViewText(R.id.tv_temp_min, "--");
        remoteViews.setTextViewText(R.id.tv_wind, "--");
        remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
        remoteViews.setTextViewText(R.id.tv_humidity, "--");
        remoteViews.setTextViewText(R.id.tv_uv_index, "--");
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
     * The row count this size reports to the base class.
     */
    @Override
    public int getRowCount() {
        return 4;
    }

    /**
     * Being non-static, the task holds the provider and uses its navigator. doInBackground runs on
     * a worker thread, and onPostExecute runs on the main thread, where populateViews is then
     * called.
     */
    private class WidgetLoadTask extends AsyncTask {
        private Address address;
        private AppWidgetManager appWidgetManager;
        /**
         * Read by updateWidget to decide whether a newer update for the same widget cancels this
         * task.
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
            // The cast succeeds because execute receives a String[] as its varargs array.
            return loadWeather((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A null result means no weather was loaded and leads to the dash branch of
            // populateViews.
            applyWeather((WeatherEntity) result);
        }

        protected WeatherEntity loadWeather(String... params) {
            // Loads by coordinate key alone; params plays no part.
            return navigator.loadWeather(context, latLng);
        }

        protected void applyWeather(WeatherEntity weatherEntity) {
            // Hands over everything captured at construction, so the views built in updateWidget
            // are the ones filled and pushed.
            populateViews(context, appWidgetManager, appWidgetId, remoteViews, address, latLng, weatherEntity);
        }
    }
}
