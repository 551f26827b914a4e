/*
 * Builds request URLs. buildIpFindUrl targets the IP lookup host directly. Every other builder
 * writes an inner query of version, type, app_id and request (the upstream URL), passes it through
 * WeatherUtils.encodeParam, and sends it as the single param value to the backend's api.php. Both
 * host bases come from system properties read on each call, with fixed defaults.
 */
package com.brisatix.weather.forecast.daily.network;

import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.utility.DebugLog;

public class UrlBuilder {
    // Read at call time, so a test or the start command can point the app at a local server.
    private static String backendBase() {
        return System.getProperty("weather.backend.url", "http://api.weather-backend.example");
    }

    private static String ipFindBase() {
        return System.getProperty("weather.ipfind.url", "https://ipfind.co");
    }

    /**
     * The key is appended as given, without URL encoding.
     */
    public static String buildIpFindUrl(String key) {
        return ipFindBase() + "/me?auth=" + key;
    }

    /**
     * Each builder writes its own type value: 1 here, 4 for both geocode builders, 2 for the
     * forecast and 5 for the timed forecast.
     */
    public static String buildIpFindKeyUrl() {
        StringBuilder url = new StringBuilder();
        url.append("version=" + 1).append("&");
        url.append("type=" + 1);
        url.append("&app_id=").append("YOUR_APP_ID");
        url.append("&request=").append("https://ipfind.co/me?auth=SERVER_KEY");
        String encoded = WeatherUtils.encodeParam(url.toString());
        // The log shows the inner string before encoding.
        DebugLog.logd("URL: " + url.toString());

        // trim strips leading or trailing whitespace, for example from a property value.
        return (backendBase() + "/api.php?" + "param=" + encoded).trim();
    }

    public static String buildGeocodeLatLngUrl(double lat, double lng) {
        StringBuilder url = new StringBuilder();
        url.append("version=" + 1).append("&");
        url.append("type=" + 4);
        url.append("&app_id=").append("YOUR_APP_ID");
        url.append("&request=").append("https://maps.googleapis.com/maps/api/geocode/json?");
        // Coordinates use Java's double-to-string form, so 48.85 stays "48.85" but 0.0005 becomes
        // "5.0E-4".
        url.append("latlng=").append(lat);
        url.append(",").append(lng);
        url.append("&key=SERVER_KEY");
        String encoded = WeatherUtils.encodeParam(url.toString());
        DebugLog.logd("URL: " + url.toString());

        return (backendBase() + "/api.php?" + "param=" + encoded).trim();
    }

    public static String buildGeocodeAddressUrl(String address) {
        StringBuilder url = new StringBuilder();
        url.append("version=" + 1).append("&");
        url.append("type=" + 4);
        url.append("&app_id=").append("YOUR_APP_ID");
        url.append("&request=").append("https://maps.googleapis.com/maps/api/geocode/json?");
        // The address is URL-encoded first so that its & or = characters are not read as
        // inner-query separators; the whole inner string is then passed through encodeParam as
        // well.
        url.append("address=").append(WeatherUtils.urlEncode(address));
        url.append("&key=SERVER_KEY");
        String encoded = WeatherUtils.encodeParam(url.toString());
        DebugLog.logd("URL: " + url.toString());

        return (backendBase() + "/api.php?" + "param=" + encoded).trim();
    }

    public static String buildForecastUrl(double lat, double lng) {
        StringBuilder url = new StringBuilder();
        url
                .append("version=" + 1)
                .append("&");
        url
                .append("type=" + 2);
        url
                .append("&app_id=").append("YOUR_APP_ID");
        url
                .append("&request=")
                .append("https://api.forecast.io/forecast/")
                .append("SERVER_KEY").append("/")
                .append(lat).append(",").append(lng);
        String encoded = WeatherUtils.encodeParam(url.toString());
        DebugLog.logd("URL: " + url.toString());

        return (backendBase() + "/api.php?" + "param=" + encoded).trim();
    }

    public static String buildForecastTimeUrl(double lat, double lng, long time) {
        StringBuilder url = new StringBuilder();
        url
                .append("version=" + 1)
                .append("&");
        url
                .append("type=" + 5);
        url
                .append("&app_id=").append("YOUR_APP_ID");
        // The time is appended as a plain long, forming a third comma-separated field after
        // latitude and longitude.
        url
                .append("&request=")
                .append("https://api.forecast.io/forecast/")
                .append("SERVER_KEY").append("/")
                .append(lat).append(",")
                .append(lng).append(",")
                .append(time);
        String encoded = WeatherUtils.encodeParam(url.toString());
        DebugLog.logd("URL: " + url.toString());

        return (backendBase() + "/api.php?" + "param=" + encoded).trim();
    }
}
