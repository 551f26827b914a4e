/*
 * Pairs a temperature unit string with a wind speed unit string; the only constructor overwrites
 * both field defaults.
 */
package com.brisatix.weather.forecast.daily.models;

public class AppSettings {
    public String temperature = "C";
    public String windSpeed = WindSpeed.Kmh.toString();

    public AppSettings(String temperature, String windSpeed){
        this.temperature = temperature;
        this.windSpeed = windSpeed;
    }
}
