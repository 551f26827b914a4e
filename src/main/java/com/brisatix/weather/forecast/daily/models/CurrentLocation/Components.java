/*
 * Holds long and short name strings plus a list of type tags, all empty by default.
 */
package com.brisatix.weather.forecast.daily.models.CurrentLocation;

import java.util.ArrayList;

public class Components {
    public String long_name = "";
    public String short_name = "";
    public ArrayList<String> types = new ArrayList<>();
}
