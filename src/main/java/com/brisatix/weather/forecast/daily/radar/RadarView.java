package com.brisatix.weather.forecast.daily.radar;

import com.brisatix.weather.forecast.daily.base.MvpView;
import com.brisatix.weather.forecast.daily.models.AppSettings;

/**
 * Also a RadarTypeListener so the screen receives drop menu picks.
 */
public interface RadarView  extends MvpView, RadarTypeListener {
	void showSettings(AppSettings settings);
	/**
	 * Shows the given address name and the saved radar type in the title bar.
	 */
	void showTitle(String addressName);
}
