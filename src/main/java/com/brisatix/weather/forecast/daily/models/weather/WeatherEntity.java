/*
 * The forecast answer as Gson builds it, plus two fields that the app fills before caching the
 * answer through ApplicationModules.
 */
package com.brisatix.weather.forecast.daily.models.weather;

import java.io.Serializable;

/**
 * The forecast answer: current conditions, the hourly and daily lists, the time zone and its
 * offset in hours (as text, e.g. "5.5"). updatedTime (ms) and addressFormatted are set by the app
 * when it stores the answer.
 */
public class WeatherEntity implements Serializable {
    private String timezone;
    /**
     * Stays as text, so a caller that needs hours must parse it. For example, "5.5" becomes 5
     * hours 30 minutes.
     */
    private String offset;
    private Currently currently;
    private Hourly hourly;
    private Daily daily;
    /**
     * 0 until it is set. PreferenceHelper.saveKeyWeatherDataCurAllChange writes 0 again to mark
     * the entry stale.
     */
    private long updatedTime;
    private String addressFormatted;

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public Daily getDaily() {
        return daily;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public String getAddressFormatted() {
        return addressFormatted;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }
}
