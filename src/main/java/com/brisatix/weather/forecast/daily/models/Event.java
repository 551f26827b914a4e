/*
 * Defines a single event constant, WEATHER_NEWS_STATUS_CHANGED.
 */
package com.brisatix.weather.forecast.daily.models;

public enum Event {
	WEATHER_NEWS_STATUS_CHANGED
}
