/*
 * Adds the current and feels-like temperatures to the shared DataPoint fields. DataHour reuses
 * this class for each hour.
 */
package com.brisatix.weather.forecast.daily.models.weather;

/**
 * The current conditions, temperatures in °F.
 */
public class Currently extends DataPoint {
    private double temperature;
    private double apparentTemperature;

    public double getTemperature() {
        return temperature;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
    }
}
