/*
 * Draws a 4x4 home-screen weather widget for one saved address at a time. updateWidget finds the
 * widget's address through the shared navigator. If there is none, it posts an empty layout that
 * opens settings; otherwise it starts an AsyncTask that loads stored weather off the main thread.
 * onPostExecute hands the result to populateViews, which fills the clock, date, current
 * conditions, temperatures, rain chance and humidity, wires the click intents and pushes the
 * views. When data is missing or older than 30 minutes and the network is up, it also starts a
 * refresh service. The navigator, timeFormat, temperatureUnit and addressCount fields are
 * inherited from the base class.
 */
package com.brisatix.weather.forecast.daily.widgets.hourly;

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
import com.brisatix.weather.forecast.daily.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.daily.widgets.WidgetAddressNavigator;
import com.brisatix.weather.forecast.daily.widgets.WidgetPreferences;
import com.brisatix.weather.forecast.daily.widgets.base.BaseWidgetProvider;
import com.forecast.brisatix.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.TimeZone;

public class WidgetProvider_4x4 extends BaseWidgetProvider {
    /**
     * Holds only the most recently started task across all widgets of this provider. A new update
     * overwrites it, so a pending load can be cancelled only by a newer update for the same
     * widget.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_4x4.class;
    }

    /**
     * Checks run in order and the first true one wins: details height, then tall enough, then
     * extra height, else the default 4x4 layout.
     */
    public int getLayoutResource(Context context) {
        return isHeightForDetails(context) ? R.layout.view_widget_4x4_note8 : (isTallEnough(context) ? R.layout.view_widget_4x4_s8 : (hasExtraHeight(context) ? R.layout.view_widget_4x4_hl : R.layout.view_widget_4x4));
    }

    @Override
    public int getRowCount() {
        return 4;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        // Created lazily on the first update and then reused by later updates and by the
        // background load.
        if (navigator == null) {
            navigator = new WidgetAddressNavigator();
        }
        int addressPosition = WidgetPreferences.getWidgetAddressPosition(context, widgetId);
        Address address = navigator.resolveAddress(context, addressPosition, widgetId);
        // Built before the null check but used only in the loaded branch, where the task fills it
        // once the data arrives.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutResource(context));
        if (address == null) {
            appWidgetManager.updateAppWidget(widgetId, createEmptyViews(context, widgetId));
        } else {
            // The key derived from latitude and longitude selects the stored weather to load. It
            // is also checked against loadingAddressKeys so a second refresh is not started for
            // the same place.
            String currentAddressKey = WeatherUtils.getAddressId(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            // Starting a load cancels the pending one of the same widget; other widgets' loads
            // still run.
            if (loadTask != null && loadTask.widgetId == widgetId) {
                loadTask.cancel(true);
            }
            loadTask = new WeatherLoadTask(context, appWidgetManager, widgetId, remoteViews, address, currentAddressKey);
            // The empty-string argument is ignored, since doInBackground takes its input from the
            // captured fields.
            loadTask.execute("");
        }
    }

    /**
     * Fallback layout shown when no address resolves: the device's current date and time, plus a
     * tap target that opens settings for this widget.
     */
    public RemoteViews createEmptyViews(Context context, int widgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        remoteViews.setTextViewText(R.id.tv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + WeatherUtils.getDatePattern(context)));
        // With a 12h setting, 14:05 shows as "02:05 PM"; otherwise it shows as "14:05".
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent settingIntent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action keeps the PendingIntents of different widgets
        // distinct, because request code 0 is shared and extras alone don't separate them.
        settingIntent.setAction(String.valueOf(widgetId));
        settingIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget_empty, PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        return remoteViews;
    }

    /**
     * Captures every input at start, so the result is drawn for the widget and address the load
     * began with. A cancelled task gets onCancelled instead of onPostExecute, so a superseded load
     * never draws.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private RemoteViews remoteViews;
        private Address address;
        private String currentAddressKey;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews remoteViews, Address address, String currentAddressKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.remoteViews = remoteViews;
            this.address = address;
            this.currentAddressKey = currentAddressKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            // May return null when nothing is stored for this key; populateViews treats null as
            // "no data yet".
            return navigator.loadWeather(context, currentAddressKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            populateViews(context, appWidgetManager, widgetId, remoteViews, address, currentAddressKey, weatherEntity);
        }
    }

    /**
     * The device clock and timezone fill the time and date first as defaults. They are overwritten
     * with the location's own time only when weather data is present.
     */
    private void populateViews(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews remoteViews, Address address, String currentAddressKey, WeatherEntity weatherEntity) {
        remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
        // In 12h mode the AM/PM marker goes into its own view; in 24h mode that view is cleared.
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        remoteViews.setTextViewText(R.id.tv_widget_date, formatDayHeader(context, TimeZone.getDefault().getID()));
        remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
        remoteViews.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);
        boolean justRequest = false;
        if (weatherEntity != null) {
            // The offset is given in hours
            int timeOffsetMillis = 0;
            try {
                // The hours are converted to milliseconds, so "5.5" gives 5.5 × 3,600,000 =
                // 19,800,000. A null or unparsable offset throws and is caught, leaving the offset
                // at 0.
                timeOffsetMillis = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60.0f * 60.0f * 1000.0f);
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }
            remoteViews.setTextViewText(R.id.tv_widget_date, formatDayHeader(context, weatherEntity.getTimezone()));
            remoteViews.setTextViewText(R.id.tv_widget_hour, TimeFormatter.formatCurrentTime(timeOffsetMillis, "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_widget_hour, TimeFormatter.formatCurrentTime(timeOffsetMillis, "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, TimeFormatter.formatCurrentTime(timeOffsetMillis, "a"));
            }
            remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            remoteViews.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            remoteViews.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.getBackground(weatherEntity.getCurrently().getIcon()));
            // Today's high and low come from the first daily entry, so an empty daily list would
            // throw here. On the Celsius path, the Fahrenheit value is rounded before conversion
            // and the result is rounded again.
            if (temperatureUnit.equals("C")) {
                remoteViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                remoteViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "C");
            } else {
                remoteViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())));
                remoteViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())));
                remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "F");
            }
            remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
            // Builds text such as "(<type name>) 35%" from a probability of "0.35". The
            // parenthesised type is left out when the type is empty. A null probability counts as
            // "0" and gives " 0%"; an unparsable one ends up as "  0%".
            StringBuilder chanceRainBuilder = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                chanceRainBuilder.append("(");
                chanceRainBuilder.append(WeatherUtils.getPrecipTypeName(context, weatherEntity.getCurrently().getPrecipType()));
                chanceRainBuilder.append(")");
            }
            try {
                chanceRainBuilder.append(" ");
                chanceRainBuilder.append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100.0f));
            } catch (NumberFormatException ex) {
                chanceRainBuilder.append(" 0");
            }
            chanceRainBuilder.append("%");
            remoteViews.setTextViewText(R.id.tv_widget_chance_of_rain, chanceRainBuilder.toString());
            // Humidity is a fraction, so 0.63 rounds to "63%".
            remoteViews.setTextViewText(R.id.tv_widget_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
            // Refresh data older than 30 minutes
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000) {
                if (UtilsLib.isNetworkConnect(context)) {
                    startRefreshService(context, address, null);
                }
            }
            // The list adapters are bound first, and the data-changed notice then makes the hourly
            // and daily lists reload their rows.
            bindListAdapters(context, remoteViews, widgetId);
            WeatherUtils.notifyWidgetDataChanged(context, widgetId);
        } else {
            // With no data, a refresh is requested only if this address key isn't already loading
            // and the network is up. justRequest records that the request started here so the
            // spinner can be forced on below.
            if (!WidgetPreferences.loadingAddressKeys.contains(currentAddressKey)) {
                if (UtilsLib.isNetworkConnect(context)) {
                    justRequest = true;
                    startRefreshService(context, address, null);
                }
            }
            // Placeholder values stand in for the name, summary and temperature until data
            // arrives.
            remoteViews.setTextViewText(R.id.tv_widget_address_name, "--");
            remoteViews.setTextViewText(R.id.tv_widget_summary, "--");
            remoteViews.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getIconResource(""));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.getBackground(""));
            remoteViews.setTextViewText(R.id.tv_widget_temperature, "");
            remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");
            WeatherUtils.notifyWidgetDataChanged(context, widgetId);
        }
        // The next, previous and refresh buttons each send a widget-scoped broadcast action built
        // by createActionIntent.
        PendingIntent nextIntent = createActionIntent(context, widgetId, "com.forecast.brisatixWIDGET_NEXT");
        PendingIntent prevIntent = createActionIntent(context, widgetId, "com.forecast.brisatixWIDGET_PREVIOUS");
        PendingIntent refreshIntent = createActionIntent(context, widgetId, "com.forecast.brisatixWIDGET_REFRESH");

        PendingIntent hourlyNextIntent = createActionIntent(context, widgetId, "com.forecast.brisatix.WIDGET_HOURLY_NEXT");
        PendingIntent dailyNextIntent = createActionIntent(context, widgetId, "com.forecast.brisatix.WIDGET_DAILY_NEXT");
        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, prevIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
        // List rows can't carry their own PendingIntent, so each list gets a template that the row
        // factories fill in.
        remoteViews.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyNextIntent);
        remoteViews.setPendingIntentTemplate(R.id.widget_daily_list, dailyNextIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));

        // With zero or one saved address there is nothing to cycle to, so both arrows are hidden.
        if (addressCount <= 1) {
            remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }
        // While a refresh is pending for this widget, the animated icon replaces the refresh
        // button.
        if (WidgetPreferences.hasAddressKey(widgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // A refresh started in this same pass may not be registered yet, so the spinner is forced
        // on here as well.
        if (justRequest) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        // Tapping the widget body opens settings with the current address. The widget id as action
        // again keeps each widget's PendingIntent separate.
        Intent settingIntent = new Intent(context, SettingActivity.class);
        settingIntent.setAction(String.valueOf(widgetId));
        settingIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget, PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // Nothing set above reaches the home screen until this call, which replaces the widget's
        // whole view.
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }
}
