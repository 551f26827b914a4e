/*
 * Formats times and dates for a location in one of two ways: by a fixed UTC offset in ms through
 * SimpleTimeZone, or by a zone id through WeatherUtils.formatDateTime. Every date method takes its
 * pattern from getDatePattern. That method tries the stored choice first, then the system's date
 * setting, then the locale's medium date pattern. A fixed offset ignores daylight saving, so the
 * offset passed in has to be the one in force at the time being formatted.
 */
package com.brisatix.weather.forecast.daily.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.utility.SharedPreference;

import java.text.SimpleDateFormat;
import java.util.SimpleTimeZone;

/**
 * Formats times at a location's UTC offset (ms) or in its zone, and dates in the user's date
 * format: the DATE_FORMAT preference, where "" or "SYSTEM_DATE_FORMAT" means the system's.
 */
public class TimeFormatter {

    /**
     * A time in ms as the clock reads at the given offset, e.g. 0 ms at +7 h with "HH:mm" gives
     * "07:00".
     */
    public static String formatTime(long timeMillis, int offsetMillis, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // The zone's id is only a label; the offset alone sets the clock. For example, -5 h is
        // passed as -18,000,000 ms.
        format.setTimeZone(new SimpleTimeZone(offsetMillis, "GMT"));
        return format.format(timeMillis);
    }

    public static String formatCurrentTime(int offsetMillis, String pattern) {
        return formatTime(System.currentTimeMillis(), offsetMillis, pattern);
    }

    public static String formatDate(long timeMillis, int offsetMillis, Context context) {
        return formatTime(timeMillis, offsetMillis, getDatePattern(context, timeMillis));
    }

    public static String formatDate(Context context, int offsetMillis) {
        return formatDate(System.currentTimeMillis(), offsetMillis, context);
    }

    /**
     * The date of a time in ms in the given zone id.
     */
    public static String formatTime(Context context, long timeMillis, String timeZoneId) {
        return WeatherUtils.formatDateTime(timeMillis, timeZoneId, getDatePattern(context, timeMillis));
    }

    /**
     * The device's weekday and date, e.g. "Mon, Mar 4, 2024".
     */
    public static String getCurrentDate(Context context) {
        long now = System.currentTimeMillis();
        // Uses the device's default zone, unlike the methods above. A stored dd.MM.yyyy makes the
        // full pattern "EEE, dd.MM.yyyy".
        return new SimpleDateFormat("EEE, " + getDatePattern(context, now)).format(now);
    }

    public static String getDatePattern(Context context, long timeMillis) {
        String pattern = SharedPreference.getString(context, "DATE_FORMAT", "");
        // An empty value or SYSTEM_DATE_FORMAT falls through to the system's own choice.
        if (!pattern.isEmpty() && !pattern.equals("SYSTEM_DATE_FORMAT")) {
            return pattern;
        }
        // The system setting may be unset, which gives null or an empty string and moves on to the
        // locale's format.
        String system = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
        if (!TextUtils.isEmpty(system)) {
            return system;
        }
        java.text.DateFormat medium = DateFormat.getMediumDateFormat(context);
        // Only a SimpleDateFormat exposes its pattern, so any other DateFormat gets the fixed MMM
        // d, yyyy.
        return medium instanceof SimpleDateFormat ? ((SimpleDateFormat) medium).toPattern() : "MMM d, yyyy";
    }
}
