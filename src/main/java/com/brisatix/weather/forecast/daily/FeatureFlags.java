package com.brisatix.weather.forecast.daily;

/**
 * Ads are on, the "full version" row shows, the feature flag is on and test mode is off.
 */
public final class FeatureFlags {

    public static final boolean adsEnabled = Boolean.parseBoolean("true");
    public static final boolean hideFullVersion = Boolean.parseBoolean("false");
    public static final boolean enabled = Boolean.parseBoolean("true");
    public static final boolean isTestMode = Boolean.parseBoolean("false");
}
