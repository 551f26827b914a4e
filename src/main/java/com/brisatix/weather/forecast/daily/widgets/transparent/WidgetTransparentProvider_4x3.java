/*
 * Fills a 4x3 home-screen weather widget for the address chosen for each widget instance.
 * updateWidget resolves the address from the widget's saved position, builds RemoteViews for a
 * layout picked by available height, and hands them to a background FetchWeatherTask that loads
 * the cached weather. When the task finishes, bindWeatherViews fills the same RemoteViews with
 * readings or placeholders, wires the click actions and pushes the result to AppWidgetManager. If
 * no address resolves, buildErrorViews replaces the layout instead, and no fetch is started.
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

public class WidgetTransparentProvider_4x3 extends BaseWidgetProvider {


	/**
	 * Holds the most recent fetch so a later update for the same widget can cancel it; it is
	 * shared by every widget this provider instance updates.
	 */
	private FetchWeatherTask fetchTask = null;

	@Override
	public Class getWidgetClass() {
		return WidgetTransparentProvider_4x3.class;
	}

	/**
	 * The checks run in order and the first match wins, so the details-height layout takes
	 * priority over the tall one, and that over the extra-height one; the plain 4x3 layout is the
	 * fallback.
	 */
	public int getLayoutId(Context context) {
		if(isHeightForDetails(context))
			return R.layout.view_widget_transparent_4x3_note8;
		else if(isTallEnough(context)) {
			return R.layout.view_widget_transparent_4x3_s8;
		}

		if(hasExtraHeight(context))
			return R.layout.view_widget_transparent_4x3_hl;

		return R.layout.view_widget_transparent_4x3;

	}

	@Override
	public int getRowCount() {
		return 3;
	}

	@Override
	public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		// navigator is created lazily here and reused afterwards, including by
		// FetchWeatherTask.loadWeather on its worker thread.
		if (navigator == null) {
			navigator = new WidgetAddressNavigator();
		}

		int currentPosition = WidgetPreferences.getWidgetAddressPosition(context, appWidgetId);
		Address address = navigator.resolveAddress(context, currentPosition, appWidgetId);
		RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));

		// Uses the device time zone at first; bindWeatherViews overwrites this header with the
		// location's zone once weather is available.
		views.setTextViewText(R.id.tv_widget_day, formatDayHeader(context, TimeZone.getDefault().getID()));
		if(address == null) {
			// Discards the views built above, day header included, and shows the fixed 4x2 error
			// layout.
			views = buildErrorViews(context, appWidgetId);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		} else {

			// The key is derived only from latitude and longitude; the task passes it to
			// navigator.loadWeather and checks it against WidgetPreferences.loadingAddressKeys.
			String addressKeyString = WeatherUtils.getAddressId(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
			// Only one fetch runs per widget. A cancelled AsyncTask gets onCancelled
			// instead of onPostExecute, so a superseded fetch never binds its views.
			if (fetchTask != null && fetchTask.widgetId == appWidgetId) {
				fetchTask.cancel(true);
			}
			fetchTask = new FetchWeatherTask(context, appWidgetManager, appWidgetId, views, address, addressKeyString);
			// The string argument is never read; loadWeather uses the captured addressKeyString
			// instead.
			fetchTask.execute(new String[]{""});
		}
	}

	/**
	 * Runs on the main thread from onPostExecute. A null weatherEntity means nothing is cached for
	 * the key, which may start a refresh and shows "--" everywhere.
	 */
	private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String addressKeyString, WeatherEntity weatherEntity) {
		boolean refreshStarted = false;

		// set address name
		views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());

		if (weatherEntity != null) {
			// time zone offset in milliseconds
			int offset = 0;
			try {
				// The entity's offset is in hours, so "5.5" becomes 5.5 × 3,600,000 = 19,800,000
				// ms. If parsing throws, offset stays 0 and the zone lookups below are skipped.
				offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60.0F * 60.0F * 1000.0F);

				// Either branch replaces the parsed offset whenever they differ, so the final
				// value is the zone's raw offset plus DST savings if daylight time is in effect
				// now.
				if (address.isCurrentAddress) {
					// current location
					TimeZone tz = TimeZone.getDefault();
					int tzOffset = tz.getRawOffset();
					if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
						tzOffset += tz.getDSTSavings();
					}
					if (offset != tzOffset) {
						offset = tzOffset;
					}
				} else {
					// Searched location
					TimeZone tz = TimeZone.getTimeZone(weatherEntity.getTimezone());
					int tzOffset = tz.getRawOffset();
					if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
						tzOffset += tz.getDSTSavings();
					}
					if (offset != tzOffset) {
						offset = tzOffset;
					}
				}
			} catch (Exception e) {
				DebugLog.loge(e);
			}

			views.setTextViewText(R.id.tv_widget_day, formatDayHeader(context, weatherEntity.getTimezone()));
			views.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
			// Humidity arrives as a fraction: 0.63 rounds to "63%".
			views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) +"%");
			views.setTextViewText(R.id.tv_uv_index, WeatherUtils.formatUvIndex(context, weatherEntity.getCurrently().getUvIndex()));

			views.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));

			// The first daily entry supplies the moon phase and the max and min below; its moon
			// phase string is parsed outside any try block.
			views.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));

			if (temperatureUnit.equals("C")) {
				// Readings are rounded before WeatherUtils.fahrenheitToCelsius and the result is
				// rounded again, so 71.6 goes in as 72.
				views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
				views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
				views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
			} else {
				views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
				views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
				views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
			}

			if (timeFormat.equals("12h")) {
				views.setTextViewText(R.id.tv_time, TimeFormatter.formatCurrentTime(offset, "hh:mm"));
				views.setTextViewText(R.id.tv_time_type, TimeFormatter.formatCurrentTime(offset, "a"));
			} else {
				views.setTextViewText(R.id.tv_time, TimeFormatter.formatCurrentTime(offset, "HH:mm"));
				views.setTextViewText(R.id.tv_time_type, "");
			}

			StringBuilder builder = new StringBuilder();

			// The precipitation type is shown in parentheses only when WeatherUtils reports it as
			// not empty, e.g. "(Rain) 40%" for a probability of "0.4".
			if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
				builder.append("(");
				builder.append(WeatherUtils.getPrecipTypeName(context, weatherEntity.getCurrently().getPrecipType()));
				builder.append(")");
			}
			try {
				builder.append(" ");
				// A null probability counts as "0", giving " 0%". An unparsable one appends " 0"
				// after the space already added, giving "  0%".
				builder.append((int)
						(Float.parseFloat((weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability())) * 100));

			} catch (NumberFormatException nfe) {
				builder.append(" 0");
			}
			builder.append("%");

			views.setTextViewText(R.id.tv_rain_probability, builder.toString());
			views.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));

			// 1,800,000 ms is 30 minutes. Older data is still shown, but a refresh starts only
			// when the network is up.
			if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000 && UtilsLib.isNetworkConnect(context)) {
				startRefreshService(context, address, null);
			}

			bindListAdapters(context, views, appWidgetId);
			WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
		} else {
			// Skips starting a second refresh while this address key is already marked as loading;
			// refreshStarted then forces the spinner below.
			if (!WidgetPreferences.loadingAddressKeys.contains(addressKeyString) && UtilsLib.isNetworkConnect(context)) {
				refreshStarted = true;
				startRefreshService(context, address, null);
			}

			// With no data, the header falls back to the device clock and a fixed "EEEE, MMMM dd"
			// pattern.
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


		// refresh button onClick
		PendingIntent refreshIntent = createActionIntent(context, appWidgetId, "com.forecast.brisatixWIDGET_REFRESH");
		views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);

		//ListView item onClick
		PendingIntent hourlyIntent = createActionIntent(context, appWidgetId, "com.forecast.brisatix.WIDGET_HOURLY_NEXT");
		PendingIntent dailyIntent = createActionIntent(context, appWidgetId, "com.forecast.brisatix.WIDGET_DAILY_NEXT");
		views.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyIntent);
		views.setPendingIntentTemplate(R.id.widget_daily_list, dailyIntent);
		// refresh animation onClick empty
		PendingIntent fakeIntent = createActionIntent(context, 11, "fake");
		views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, fakeIntent);

		// A stored address key for this widget means a load is in progress, so the spinner
		// replaces the refresh button.
		if (WidgetPreferences.hasAddressKey(appWidgetId)) {
			views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
			views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
			views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
		}

		if (refreshStarted) {
			views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
			views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
		}

		// widget item onClick
		Intent intent = new Intent(context, SettingActivity.class);
		// Setting the widget id as the action makes each widget's Intent distinct, so widgets do
		// not share one PendingIntent even though every request code is 0.
		intent.setAction(String.valueOf(appWidgetId));
		intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);

		// This single update publishes everything set above, including the header already set in
		// updateWidget on these same views.
		appWidgetManager.updateAppWidget(appWidgetId, views);

	}

	/**
	 * Always uses the 4x2 layout with placeholder text and the device clock. Its click Intent
	 * carries only the widget id, with no location extra and no CLEAR_TASK flag.
	 */
	public RemoteViews buildErrorViews(Context context, int appWidgetId) {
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

		// widget item onClick
		Intent intent = new Intent(context, SettingActivity.class);
		intent.setAction(String.valueOf(appWidgetId));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId); // only add widgetId
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);

		return views;
	}
	/**
	 * Captures everything bindWeatherViews needs, so the RemoteViews built in updateWidget travel
	 * through the worker thread and back to the main thread unchanged.
	 */
	private class FetchWeatherTask extends AsyncTask {

		private Context context = null;
		private AppWidgetManager manager = null;
		private RemoteViews views = null;
		private Address address = null;
		/**
		 * Compared in updateWidget to decide whether a newer update for the same widget should
		 * cancel this task.
		 */
		private int widgetId = 0;
		private String addressKeyString = null;

		public FetchWeatherTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String addressKeyString) {
			this.context = context;
			this.manager = appWidgetManager;
			this.widgetId = appWidgetId;
			this.views = views;
			this.address = address;
			this.addressKeyString = addressKeyString;
		}

		@Override
		protected WeatherEntity doInBackground(Object[] objects) {
			// Runs off the main thread; the weather lookup must not block the widget update
			// broadcast.
			return loadWeather((String[]) objects);
		}

		protected WeatherEntity loadWeather(String... params) {
			return navigator.loadWeather(context, addressKeyString);
		}

		@Override
		protected void onPostExecute(Object result) {
			// Called on the main thread only if the task was not cancelled; a null result still
			// binds, producing the placeholder state.
			onWeatherLoaded((WeatherEntity) result);
		}

		protected void onWeatherLoaded(WeatherEntity weatherEntity) {
			bindWeatherViews(context, manager, widgetId, views, address, addressKeyString, weatherEntity);
		}
	}
}
