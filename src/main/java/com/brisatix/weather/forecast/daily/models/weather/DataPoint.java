/*
 * The weather fields that every point shares, filled by Gson from the forecast JSON, with one
 * getter per field and no setters.
 */
package com.brisatix.weather.forecast.daily.models.weather;

import java.io.Serializable;

/**
 * What the current conditions, an hour and a day of the forecast share, as the backend sends
 * them: time in seconds, dew point in °F, wind in mph, precipitation in inches, pressure in mbar,
 * fractions for humidity and cloud cover.
 */
public class DataPoint implements Serializable {
    /**
     * Seconds, so multiply by 1000 before comparing with Java millisecond times.
     */
    private long time;
    private String summary;
    private String icon;
    private double dewPoint;
    /**
     * Humidity and cloud cover are fractions from 0 to 1, so 0.65 means 65 percent.
     */
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    private double uvIndex;
    private double ozone;
    private double precipIntensity;
    /**
     * The probability is kept as text although it is a fraction, so callers must parse it. A
     * missing value stays null.
     */
    private String precipProbability;
    /**
     * Null when the answer gives no precipitation type for this point.
     */
    private String precipType;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public double getUvIndex() {
        return uvIndex;
    }

    public double getOzone() {
        return ozone;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public String getPrecipProbability() {
        return precipProbability;
    }

    public String getPrecipType() {
        return precipType;
    }
}
