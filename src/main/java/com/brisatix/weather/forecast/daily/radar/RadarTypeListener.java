/*
 * Callback through which the type list and drop menu report a chosen radar type.
 */
package com.brisatix.weather.forecast.daily.radar;

import com.brisatix.weather.forecast.daily.models.radar.RadarType;

public interface RadarTypeListener {
	void onRadarTypeSelected(RadarType radarType);
}
