package com.brisatix.weather.forecast.daily;

/**
 * Flags one and three are true; flags two and four are false.
 */
public final class FeatureFlags {

    public static final boolean FEATURE_ONE = Boolean.parseBoolean("true");
    public static final boolean FEATURE_TWO = Boolean.parseBoolean("false");
    public static final boolean FEATURE_THREE = Boolean.parseBoolean("true");
    public static final boolean FEATURE_FOUR = Boolean.parseBoolean("false");
}
