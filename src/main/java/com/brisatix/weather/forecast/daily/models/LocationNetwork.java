/*
 * Filled by Gson from the IP-location answer. The text fields start as empty strings, so a key
 * missing from the answer leaves them empty rather than null.
 */
package com.brisatix.weather.forecast.daily.models;

/**
 * The IP-location answer: the caller's city, country, ISO country code and coordinates.
 */
public class LocationNetwork {
    public String country_code = "";
    private String city = "";
    private String country = "";
    private double latitude;
    private double longitude;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
