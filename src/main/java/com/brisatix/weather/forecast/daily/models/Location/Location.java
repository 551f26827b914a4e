/*
 * A latitude and longitude pair in degrees, named lat and lng to match the geocoding JSON keys. It
 * has no setters once built.
 */
package com.brisatix.weather.forecast.daily.models.Location;

import java.io.Serializable;

public class Location implements Serializable {
    private double lat;
    private double lng;

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
