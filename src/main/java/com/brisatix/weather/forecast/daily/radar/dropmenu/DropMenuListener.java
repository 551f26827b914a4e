/*
 * Callback contract for reporting a radar type picked from a menu.
 */
package com.brisatix.weather.forecast.daily.radar.dropmenu;

import com.brisatix.weather.forecast.daily.models.radar.RadarType;

public interface DropMenuListener {
	void onRadarTypeSelected(RadarType radarType);
}
