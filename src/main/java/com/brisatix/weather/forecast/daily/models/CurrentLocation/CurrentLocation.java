/*
 * Serializable wrapper around a list of AddressLocation results, read and replaced through a
 * getter and setter.
 */
package com.brisatix.weather.forecast.daily.models.CurrentLocation;

import java.io.Serializable;
import java.util.ArrayList;

public class CurrentLocation implements Serializable {
    public ArrayList<AddressLocation> getResults() {
        return results;
    }

    public void setResults(ArrayList<AddressLocation> results) {
        this.results = results;
    }

    /**
     * Package-private and null until setResults is called.
     */
    ArrayList<AddressLocation> results;
}
