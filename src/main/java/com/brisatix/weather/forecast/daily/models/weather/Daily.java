/*
 * Wraps the daily forecast list under the "data" key. The list starts empty, so a missing key
 * yields no days.
 */
package com.brisatix.weather.forecast.daily.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

public class Daily implements Serializable {
    private ArrayList<DataDay> data = new ArrayList<>();

    public ArrayList<DataDay> getData() {
        return data;
    }
}
