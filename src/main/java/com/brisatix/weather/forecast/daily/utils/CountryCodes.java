/*
 * Two arrays of two-letter region codes; US and LR appear in both, so those countries switch both
 * units.
 */
package com.brisatix.weather.forecast.daily.utils;

/**
 * ISO 3166 codes of the countries that use °F, and of those that give wind in mph.
 */
public class CountryCodes {
    public static final String[] FAHRENHEIT_COUNTRIES = {"US", "BS", "BZ", "KY", "PW", "LR", "FM", "MH"};
    public static final String[] MPH_COUNTRIES = {"US", "GB", "LR", "MM"};
}
