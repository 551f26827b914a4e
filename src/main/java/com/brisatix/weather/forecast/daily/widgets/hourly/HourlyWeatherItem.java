/*
 * A plain data holder with public fields and no behaviour. Callers fill and read the fields
 * directly, so nothing here checks, converts or bounds them.
 */
package com.brisatix.weather.forecast.daily.widgets.hourly;

/**
 * One row of a widget's hourly or daily list. time is in ms, temperatures in °F.
 */
public class HourlyWeatherItem {
    public String icon;
    public long time;
    public double temperature;
    public double displayTemperature;
    public double temperatureMin;
    public double temperatureMax;
}
