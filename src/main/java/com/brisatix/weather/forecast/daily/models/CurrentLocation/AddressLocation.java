/*
 * A geocoding result with its address components and formatted address. Gson fills the private
 * field from the JSON key of the same name.
 */
package com.brisatix.weather.forecast.daily.models.CurrentLocation;

import java.io.Serializable;
import java.util.ArrayList;

public class AddressLocation implements Serializable {
    public ArrayList<Components> address_components = new ArrayList<>();
    private String formatted_address;

    public String getFormatted_address() {
        return formatted_address;
    }
}
