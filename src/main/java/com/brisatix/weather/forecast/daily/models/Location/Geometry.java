/*
 * Holds a result's coordinates under "location", matching the geocoding JSON nesting so Gson can
 * fill it directly.
 */
package com.brisatix.weather.forecast.daily.models.Location;

import java.io.Serializable;

public class Geometry implements Serializable {
    private Location location;

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
