/*
 * Adds the day's temperature range, the feels-like high, the sun times and the moon phase to the
 * DataPoint fields.
 */
package com.brisatix.weather.forecast.daily.models.weather;

/**
 * One day of the forecast, in the units of {@link DataPoint}, temperatures in °F. Sunrise and
 * sunset are in seconds, moonPhase is a 0..1 fraction of the lunation.
 */
public class DataDay extends DataPoint {
    private double temperatureMin;
    private double temperatureMax;
    private double apparentTemperatureMax;
    /**
     * These are seconds, like time, so multiply by 1000 before comparing them with Java
     * millisecond times.
     */
    private long sunriseTime;
    private long sunsetTime;
    /**
     * Kept as text, so callers parse it before they can use the fraction. A missing value stays
     * null.
     */
    private String moonPhase;

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
    }

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public String getMoonPhase() {
        return moonPhase;
    }
}
