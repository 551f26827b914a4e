/*
 * Serializable address entry with an id, a formatted address string, a Geometry and an ad-view
 * flag behind accessors, plus public current-address, country and city fields. The two-argument
 * constructor sets only the address string and the ad-view flag, leaving id at 0 and geometry
 * null.
 */
package com.brisatix.weather.forecast.daily.models.Location;

import java.io.Serializable;

public class Address implements Serializable{
	private int id;
	private String formatted_address;
	private Geometry geometry;
	private boolean isAdView = false;

    public Address(){

    }
	public Address(String placeAddress, boolean isAdView){
		this.formatted_address = placeAddress;
		this.isAdView = isAdView;
	}

    /**
     * Read directly by the daily news dialog to choose the device time zone instead of the
     * forecast's time zone.
     */
    public boolean isCurrentAddress = false;
    public String country = "";
    public String city = "";

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isAdView(){
		return isAdView;
    }

    public void setAdView(boolean adView){
        isAdView = adView;
    }

	public String getFormatted_address() {
		return formatted_address;
	}

	public void setFormatted_address(String formatted_address) {
		this.formatted_address = formatted_address;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}
}
