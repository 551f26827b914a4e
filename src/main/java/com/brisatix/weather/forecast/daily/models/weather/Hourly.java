/*
 * Wraps the hourly forecast list under the "data" key. The list starts empty, so a missing key
 * yields no hours.
 */
package com.brisatix.weather.forecast.daily.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

public class Hourly implements Serializable {
    private ArrayList<DataHour> data = new ArrayList<>();

    public ArrayList<DataHour> getData() {
        return data;
    }
}
