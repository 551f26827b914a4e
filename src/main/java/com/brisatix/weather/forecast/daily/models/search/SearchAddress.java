/*
 * Serializable search response holding a key string and a list of result entities, which starts
 * null.
 */
package com.brisatix.weather.forecast.daily.models.search;

import java.io.Serializable;
import java.util.List;

public class SearchAddress implements Serializable {
	public String key = "";
	public List<SearchAddressEntity> results;
}
