/*
 * Holds a minimum and a maximum temperature as integers, both set by the constructor.
 */
package com.brisatix.weather.forecast.daily.models.radar;

public class RadarModel {
    public int minTemperature;
    public int maxTemperature;

    public RadarModel(int minTemperature, int maxTemperature) {
        this.minTemperature = minTemperature;
        this.maxTemperature = maxTemperature;
    }
}
