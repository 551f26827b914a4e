package com.brisatix.weather.forecast.daily.models.weather;

/**
 * One hour of the forecast; it carries the same fields as the current conditions.
 */
public class DataHour extends Currently {
}
