/*
 * Serializable group of display and notification toggles, all false by default: 12-hour time,
 * Fahrenheit, lock screen, daily and ongoing notifications.
 */
package com.brisatix.weather.forecast.daily.models;

import java.io.Serializable;

public class Settings implements Serializable{
	public boolean isTimeFormat12 = false;
	public boolean isTemperatureF = false;
	public boolean isLockScreen = false;
	public boolean isDailyNotification = false;
	public boolean isOngoingNotification = false;
}
