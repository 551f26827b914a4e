/*
 * Builds the radar screen's display state for one location. refresh first reads the temperature
 * and wind speed units into an AppSettings and passes it to the attached view. It then passes the
 * address name for the title.
 */
package com.brisatix.weather.forecast.daily.radar;

import android.content.Context;

import com.brisatix.weather.forecast.daily.base.Presenter;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.models.AppSettings;
import com.brisatix.weather.forecast.daily.models.WindSpeed;
import com.utility.DebugLog;
import com.utility.SharedPreference;

public class RadarPresenter extends Presenter<RadarView> {
	private Context context;
	private String addressName = "";
	private double latitude = 0.0;
	private double longitude = 0.0;
	private int retryCount = 0;
	private AppSettings settings;
	private String temperatureUnit = "";
	private String windSpeedUnit = "";

	/**
	 * latitude and longitude are unboxed on assignment, so passing null for either throws a
	 * NullPointerException here.
	 */
	RadarPresenter(Context context, String addressName, Double latitude, Double longitude) {
		this.context = context;
		this.addressName = addressName;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Settings are pushed before the title so the page loads with current units.
	 */
	void refresh() {
		loadSettings();
		pushTitle();
	}

	/**
	 * Any exception raised while showing the title is logged and swallowed, so refresh never fails
	 * because of it.
	 */
	private void pushTitle() {
		try {
			// With a null address name the view is not asked to show anything.
			if (addressName != null) {
				getView().showTitle(addressName);
			}
		} catch (Exception e) {
			DebugLog.loge(e);
		}
	}

	private void loadSettings() {
		if (WeatherUtils.isFahrenheit(context)) {
			temperatureUnit = "F";
		}else{
			temperatureUnit = "C";
		}
		// Falls back to the km/h unit's string when no wind speed unit has been saved.
		windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT",WindSpeed.Kmh.toString());
		settings = new AppSettings(temperatureUnit,windSpeedUnit);

		// The settings object is rebuilt even with no view attached; it is only delivered when a
		// view is present.
		if (getView() != null) {
			getView().showSettings(settings);
		}
	}

}
