/*
 * Holds the two native ad key strings, each equal to its constant's name.
 */
package com.brisatix.weather.forecast.daily.weather;

/**
 * Native ad keys for AdUtils.loadNativeAd.
 */
public class AdConfig {
    public static final String NATIVE_HOME = "NATIVE_HOME";
    public static final String NATIVE_TWO = "NATIVE_TWO";
}
