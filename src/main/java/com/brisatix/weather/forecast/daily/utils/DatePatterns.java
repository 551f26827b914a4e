/*
 * SimpleDateFormat patterns; MMM gives the abbreviated month name in the locale and MMMM the full
 * one.
 */
package com.brisatix.weather.forecast.daily.utils;

/**
 * The date formats the user can choose from.
 */
public class DatePatterns {
    public static final String[] formats = {"MM/dd/yyyy", "dd/MM/yyyy", "yyyy/MM/dd", "yyyy-MM-dd", "dd-MM-yyyy",
            "dd.MM.yyyy", "MMM d, yyyy", "d MMM yyyy", "MMMM d, yyyy", "d MMMM yyyy"};
}
