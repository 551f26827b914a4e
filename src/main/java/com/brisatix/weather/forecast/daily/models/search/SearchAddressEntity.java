/*
 * Serializable search result with address and country names plus coordinates, defaulting to empty
 * strings and zero.
 */
package com.brisatix.weather.forecast.daily.models.search;

import java.io.Serializable;

public class SearchAddressEntity implements Serializable{
	public String address_name = "";
	public String country_name = "";
	public	double latitude = 0;
	public double longitude = 0;
}
