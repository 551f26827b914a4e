/*
 * Gathers the app's shared static helpers. They convert the forecast's imperial and mbar values to
 * the units chosen in preferences and label them. They map icon codes, precipitation types, moon
 * phase, UV index and wind bearing to resources and strings. They also format times, find saved
 * addresses, parse forecast JSON and the backend's Base64 payloads, query device state, and
 * broadcast updates to every placed widget of the listed providers. The only shared state is the
 * single loading toast, which showLoadingMessage replaces and hideLoadingMessage cancels.
 */
package com.brisatix.weather.forecast.daily.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brisatix.weather.forecast.daily.database.ApplicationModules;
import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.brisatix.weather.forecast.daily.models.Precipitation;
import com.brisatix.weather.forecast.daily.models.Pressure;
import com.brisatix.weather.forecast.daily.models.WindSpeed;
import com.brisatix.weather.forecast.daily.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.daily.service.LockScreen;
import com.brisatix.weather.forecast.daily.widgets.WidgetProvider_5x3;
import com.brisatix.weather.forecast.daily.widgets.hourly.WidgetProvider_4x4;
import com.brisatix.weather.forecast.daily.widgets.transparent.WidgetTransparentProvider_4x1;
import com.brisatix.weather.forecast.daily.widgets.transparent.WidgetTransparentProvider_4x3;
import com.brisatix.weather.forecast.daily.widgets.transparent.WidgetTransparentProvider_4x4;
import com.brisatix.weather.forecast.daily.widgets.transparent.WidgetTransparentProvider_5x1;
import com.brisatix.weather.forecast.daily.widgets.transparent.WidgetTransparentProvider_5x4;
import com.forecast.brisatix.R;
import com.google.gson.Gson;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Scanner;
import java.util.TimeZone;

/**
 * The forecast comes in °F, mph, inches and mbar, with times in seconds unless a name says ms.
 */
public class WeatherUtils {

    /**
     * A fixed charset for both directions of the Base64 protocol, so the bytes never depend on the
     * device's default charset.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * updateWidgets walks exactly this list, so a widget provider is refreshed only once it is
     * added here.
     */
    private static final Class[] WIDGET_PROVIDERS = {WidgetProvider_5x3.class, WidgetProvider_4x4.class,
            WidgetTransparentProvider_4x1.class, WidgetTransparentProvider_4x3.class, WidgetTransparentProvider_4x4.class,
            WidgetTransparentProvider_5x1.class, WidgetTransparentProvider_5x4.class};

    /**
     * The one loading toast being tracked; null when none is showing or after it was cancelled.
     */
    private static Toast loadingToast;

    // ---- Units and settings ----

    public static double fahrenheitToCelsius(double fahrenheit) {
        // Uses double arithmetic throughout: 212 °F gives 180 × 5 / 9 = 100 °C, and 32 °F gives 0.
        return (fahrenheit - 32) * 5 / 9;
    }

    public static double convertToFahrenheit(double celsius) {
        // The inverse of fahrenheitToCelsius: 100 °C gives 900 / 5 + 32 = 212 °F.
        return celsius * 9 / 5 + 32;
    }

    public static double toKmh(double mph) {
        // One mile is 1.609344 km, so 10 mph gives 16.09 km/h.
        return mph * 1.609344;
    }

    public static double toMs(double mph) {
        // 10 mph gives 4.47 m/s.
        return mph * 0.44704;
    }

    public static double toKnot(double mph) {
        // 10 mph gives 8.69 knots.
        return mph * 0.868976;
    }

    public static double toFts(double mph) {
        // 5280 feet per mile over 3600 seconds per hour, so 10 mph gives 52800 / 3600 = 14.67
        // ft/s.
        return mph * 5280 / 3600;
    }

    public static double toMm(double inches) {
        // One inch is 25.4 mm, so 0.5 in gives 12.7 mm.
        return inches * 25.4;
    }

    public static double toMmHg(double mbar) {
        // Standard pressure, 1013.25 mbar, gives about 760 mmHg.
        return mbar * 0.750062;
    }

    public static double toInHg(double mbar) {
        // 1013.25 mbar gives about 29.92 inHg.
        return mbar * 0.0295300;
    }

    public static boolean isFahrenheit(Context context) {
        // The preference is stored as text, and Boolean.parseBoolean is true only for "true" in
        // any case. An unset or different value therefore means Celsius.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    public static boolean is12HourFormat(Context context) {
        // Read the same way as isFahrenheit, so anything but "true" means the 24-hour format.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }

    public static boolean isFullAddressEnabled(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_FULL_ADDRESS", context);
    }

    public static String getHourFormat(Context context) {
        // hh with the a marker gives 12-hour times with an am/pm marker, while HH gives 24-hour
        // times such as 19:05.
        return is12HourFormat(context) ? "hh:mm a" : "HH:mm";
    }

    public static String getDatePattern(Context context) {
        // Runs the same fallback chain as TimeFormatter.getDatePattern, at the current time.
        return TimeFormatter.getDatePattern(context, System.currentTimeMillis());
    }

    public static String formatTemperature(long temperature) {
        return String.valueOf(temperature);
    }

    /**
     * The speed in the chosen wind unit with its label, e.g. "16 km/h" for 10 mph.
     */
    public static String formatWindSpeed(Context context, double mph) {
        // The stored unit has to be the name of a WindSpeed constant; with nothing stored, km/h is
        // used.
        WindSpeed unit = WindSpeed.valueOf(SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()));
        double value = mph;
        // Mph has no case, so the forecast's own mph value passes through unchanged.
        switch (unit) {
            case Kmh:
                value = toKmh(mph);
                break;
            case Ms:
                value = toMs(mph);
                break;
            case Knot:
                value = toKnot(mph);
                break;
            case Fts:
                value = toFts(mph);
                break;
        }
        // Rounds to the nearest whole unit before labelling: 10 mph in m/s is 4.47 and shows as 4.
        return Math.round(value) + " " + getWindSpeedLabel(context, unit);
    }

    public static String getWindSpeedLabel(Context context, WindSpeed windSpeed) {
        // Kmh and any constant not listed fall to the km label in default.
        switch (windSpeed) {
            case Mph:
                return context.getString(R.string.distance_mi);
            case Ms:
                return context.getString(R.string.distance_ms);
            case Knot:
                return context.getString(R.string.distance_knot);
            case Fts:
                return context.getString(R.string.distance_fts);
            default:
                return context.getString(R.string.distance_km);
        }
    }

    public static String getPressureLabel(Context context, Pressure pressure) {
        // hPa and mbar are numerically equal, so only the label differs; any constant not listed
        // gets the mbar label.
        switch (pressure) {
            case mmHg:
                return context.getString(R.string.unit_mmHg);
            case inHg:
                return context.getString(R.string.unit_inHg);
            case hPa:
                return context.getString(R.string.unit_hPa);
            default:
                return context.getString(R.string.unit_mbar);
        }
    }

    public static String getPrecipitationLabel(Context context, Precipitation precipitation) {
        // Anything other than in, including null, gets the mm label.
        return context.getString(precipitation == Precipitation.in ? R.string.unit_in : R.string.unit_mm);
    }

    // ---- Texts and images of the forecast ----

    public static int getIconResource(String icon) {
        // Null and unknown codes, cloudy among them, get the cloudy icon. Rain, hail and
        // thunderstorm share one icon, while sleet has its own here, unlike in the backgrounds.
        if (icon == null) {
            return R.drawable.ic_cloudy_max;
        }
        switch (icon) {
            case "clear-day":
                return R.drawable.ic_clear_day;
            case "clear-night":
                return R.drawable.ic_clear_night;
            case "rain":
            case "hail":
            case "thunderstorm":
                return R.drawable.ic_rain;
            case "snow":
                return R.drawable.ic_snow;
            case "sleet":
                return R.drawable.ic_sleet;
            case "wind":
                return R.drawable.ic_wind;
            case "fog":
                return R.drawable.ic_fog;
            case "partly-cloudy-day":
                return R.drawable.ic_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.ic_partly_cloudy_night;
            default:
                return R.drawable.ic_cloudy_max;
        }
    }
    /**
     * A humid summary gives the humidity icon, else the icon of the code.
     */
    public static int getWeatherIcon(String summary, String icon) {
        // The check ignores case and matches anywhere in the text, so "Humid and Mostly Cloudy"
        // gives the humidity icon whatever the code is.
        if (summary != null && summary.toLowerCase().contains("humid")) {
            return R.drawable.humidity;
        }
        return getIconResource(icon);
    }

    /**
     * The app's background for a forecast icon code.
     */
    public static int getBackgroundResource(String icon) {
        // Null and unknown codes get bg1. The grouping matches BackgroundResolver, except that
        // partly-cloudy-day has its own background here.
        if (icon == null) {
            return R.drawable.bg1;
        }
        switch (icon) {
            case "clear-day":
                return R.drawable.bg_clear_day;
            case "clear-night":
                return R.drawable.bg_clear_night;
            case "rain":
            case "sleet":
            case "hail":
            case "thunderstorm":
                return R.drawable.bg_rain;
            case "snow":
                return R.drawable.bg_snow;
            case "cloudy":
            case "fog":
            case "wind":
                return R.drawable.bg_cloudy;
            case "partly-cloudy-day":
                return R.drawable.bg_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.bg_partly_cloudy_night;
            default:
                return R.drawable.bg1;
        }
    }

    /**
     * Summaries come in English, the app's language.
     */
    public static String translateSummary(String summary, Context context) {
        // Returns the text as given, with null turned into an empty string.
        return summary == null ? "" : summary;
    }

    public static boolean hasSummary(TextView summaryView) {
        // Empty text counts as no summary.
        return !TextUtils.isEmpty(summaryView.getText());
    }

    public static boolean isPrecipTypeEmpty(Context context, String precipType) {
        // True for null or empty text.
        return TextUtils.isEmpty(precipType);
    }

    /**
     * Everything but snow counts as rain, as the rain and snow icons are chosen.
     */
    public static boolean isRainType(Context context, String precipType) {
        // The match ignores case and null counts as rain, since only a "snow" in any case returns
        // false.
        return !"snow".equalsIgnoreCase(precipType);
    }

    public static int getPrecipIcon(String precipType) {
        // Splits the same way as isRainType: only snow, in any case, gets the snow icon.
        return "snow".equalsIgnoreCase(precipType) ? R.drawable.ic_snow_probability : R.drawable.ic_rain_probability;
    }

    public static String getPrecipTypeName(Context context, String precipType) {
        if ("rain".equalsIgnoreCase(precipType)) {
            return context.getString(R.string.precip_rain);
        } else if ("snow".equalsIgnoreCase(precipType)) {
            return context.getString(R.string.precip_snow);
        } else if ("sleet".equalsIgnoreCase(precipType)) {
            return context.getString(R.string.precip_sleet);
        }
        // Unknown types pass through as they are, so "hail" stays "hail", and null gives an empty
        // string.
        return precipType == null ? "" : precipType;
    }

    /**
     * moonPhase is the lunation's fraction: 0 new moon, 0.25 first quarter, 0.5 full, 0.75 last
     * quarter. It maps to the nearest of eight phases.
     */
    private static int getMoonPhaseIndex(double moonPhase) {
        // For example, 0.97 × 8 = 7.76 rounds to 8, and % 8 wraps it to 0, the new moon. Likewise
        // 0.3 × 8 = 2.4 rounds to 2, the first quarter.
        return (int) Math.round(moonPhase * 8) % 8;
    }

    public static String getMoonPhaseName(double moonPhase, Context context) {
        // The moon_phases array must hold eight names in the same order as the icons below,
        // starting at the new moon.
        return context.getResources().getStringArray(R.array.moon_phases)[getMoonPhaseIndex(moonPhase)];
    }

    public static int getMoonPhaseIcon(double moonPhase) {
        // Ordered from the new moon through the waxing, full and waning phases, matching the index
        // from getMoonPhaseIndex.
        int[] icons = {R.drawable.ic_moon_new, R.drawable.ic_moon_waxing_crescent, R.drawable.ic_moon_first_quarter,
                R.drawable.ic_moon_waxing_gibbous, R.drawable.ic_moon_full, R.drawable.ic_moon_waning_gibbous,
                R.drawable.ic_moon_last_quarter, R.drawable.ic_moon_waning_crescent};
        return icons[getMoonPhaseIndex(moonPhase)];
    }

    /**
     * The WHO levels: low below 3, moderate below 6, high below 8, very high below 11, then extreme.
     */
    public static String getUvIndexLevel(Context context, double uvIndex) {
        // The uv_index_levels array needs at least five entries, ordered from low to extreme.
        String[] levels = context.getResources().getStringArray(R.array.uv_index_levels);
        // Each upper bound is exclusive: 2.9 is low, exactly 3 is moderate, 10.9 is very high and
        // 11 is extreme. Negative values count as low.
        if (uvIndex < 3) {
            return levels[0];
        } else if (uvIndex < 6) {
            return levels[1];
        } else if (uvIndex < 8) {
            return levels[2];
        } else if (uvIndex < 11) {
            return levels[3];
        }
        return levels[4];
    }

    /**
     * The index with its level, e.g. "5 (Moderate)", as the pages show it.
     */
    public static String formatUvIndex(Context context, double uvIndex) {
        // The number is truncated while the level uses the exact value, so 5.9 shows as 5 with the
        // moderate level.
        return (int) uvIndex + " (" + getUvIndexLevel(context, uvIndex) + ")";
    }

    /**
     * The compass point the wind comes from, of sixteen: 0 is N, 90 is E.
     */
    public static String getWindDirection(double windBearing, Context context) {
        // The wind_directions array needs sixteen entries, going clockwise from index 0.
        String[] directions = context.getResources().getStringArray(R.array.wind_directions);
        // Normalises the bearing into 0–360 first, so negative bearings work, then picks the
        // nearest 22.5° sector. For example, -10 becomes 350, 350 / 22.5 = 15.56 rounds to 16, and
        // % 16 wraps it to index 0.
        return directions[(int) Math.round((windBearing % 360 + 360) % 360 / 22.5) % 16];
    }

    // ---- Times ----

    public static String formatDateTime(long timeMillis, String timeZoneId, String pattern) {
        // Builds a new formatter on each call, so no SimpleDateFormat is shared between threads. A
        // null zone id keeps the device's default zone, and TimeZone.getTimeZone gives GMT for an
        // unknown id.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        if (timeZoneId != null) {
            format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        }
        return format.format(timeMillis);
    }

    /**
     * The weekday of a time in seconds in the forecast's zone, e.g. "Monday".
     */
    public static String formatDayName(long timeSeconds, String timeZoneId, Context context) {
        // Seconds are widened to milliseconds as a long, so 86400 s becomes 86,400,000 ms; the
        // weekday name follows the default locale.
        return formatDateTime(timeSeconds * 1000L, timeZoneId, "EEEE");
    }

    // ---- Locations and forecasts ----

    /**
     * The cache key of a location, "lat,lng", as the services build it inline.
     */
    public static String getAddressId(double latitude, double longitude) {
        // Uses Java's double-to-text form, so 10.5 and -3 give "10.5,-3.0". An id therefore
        // matches only when it is built from the same double values.
        return latitude + "," + longitude;
    }

    public static Address getAddressById(Context context, String addressId) {
        // Scans the saved list in order and returns the first match; addresses without geometry
        // are skipped, and no match gives null.
        for (Address address : ApplicationModules.getAddressList(context)) {
            if (address.getGeometry() != null && getAddressId(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng()).equals(addressId)) {
                return address;
            }
        }
        return null;
    }

    /**
     * Null when the text isn't a forecast.
     */
    public static WeatherEntity parseWeather(String json) {
        try {
            // Any parse or type error becomes null, so malformed text never throws from here.
            return new Gson().fromJson(json, WeatherEntity.class);
        } catch (Exception e) {
            return null;
        }
    }

    public static String readAssetJson(Context context, String fileName) {
        // The \A delimiter matches only at the start of the input, so the first token is the whole
        // file. The try block closes the scanner and the stream either way.
        try (InputStream input = context.getAssets().open(fileName);
             Scanner scanner = new Scanner(input, "UTF-8").useDelimiter("\\A")) {
            // An empty file gives an empty string, while a missing file or a read error gives
            // null.
            return scanner.hasNext() ? scanner.next() : "";
        } catch (Exception e) {
            return null;
        }
    }

    // ---- The backend protocol: URL-safe Base64 of the UTF-8 text, no padding, no line breaks ----

    public static String encodeParam(String text) {
        // URL_SAFE uses - and _ in place of + and /. For example, "ab" is the bytes 0x61 0x62 and
        // encodes to "YWI" with no trailing "=".
        return Base64.encodeToString(text.getBytes(UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Null when the text isn't valid URL-safe Base64.
     */
    public static String decodeResponse(String text) {
        // android.util.Base64 skips characters outside the alphabet, so they are refused here.
        if (text == null || !text.trim().matches("[A-Za-z0-9_-]*=*")) {
            // Null input ends here, and so does any text with characters outside the URL-safe
            // alphabet, inner whitespace included. "=" is allowed only at the end, and surrounding
            // whitespace is ignored by the check.
            return null;
        }
        try {
            // Padding is optional on input, so "YWI" and "YWI=" both decode to "ab".
            return new String(Base64.decode(text, Base64.URL_SAFE), UTF_8);
        } catch (IllegalArgumentException e) {
            // Thrown for bad padding or for a length Base64 cannot form, such as a single leftover
            // character.
            return null;
        }
    }

    public static String urlEncode(String text) {
        try {
            // Uses form encoding: spaces become "+" and reserved characters become percent
            // escapes, so "a b&c" gives "a+b%26c".
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this fallback to the raw text is not
            // expected to run.
            return text;
        }
    }

    // ---- Device state ----

    public static boolean isNetworkConnected(Context context) {
        return UtilsLib.isNetworkConnect(context);
    }

    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either GPS or the network provider is enough; a missing LocationManager counts as off.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean isServiceRunning(Context context, Class serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares class names against each running service the system reports; on newer Android
        // versions that list covers only the app's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAppRunning(Context context, String packageName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null process list counts as not running. The process name must equal the package name
        // exactly, so a named sub-process does not match.
        if (manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                if (packageName.equals(process.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean canDrawOverlays(Context context) {
        return RuntimePermissions.checkOverlayPermission(context);
    }

    /**
     * Opens the system's overlay permission screen; the answer comes back as request 1102.
     */
    public static void requestDrawOverlayPermission(Activity activity) {
        // The package: URI opens the screen for this app rather than the list of all apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, 1102);
    }

    public static void disableLockScreen(Context context) {
        // Stopping a service that is not running does nothing.
        context.stopService(new Intent(context, LockScreen.class));
    }

    // ---- Widgets ----

    /**
     * Redraws every app widget of the seven providers.
     */
    public static void updateWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (Class provider : WIDGET_PROVIDERS) {
            // Only providers with at least one widget placed get a broadcast.
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
            if (ids != null && ids.length > 0) {
                Intent intent = new Intent(context, provider);
                // An explicit intent to the provider with ACTION_APPWIDGET_UPDATE and these ids
                // runs the provider's onUpdate for those widgets, just as the system's own update
                // does.
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Makes the widget's hourly and daily lists reload their rows.
     */
    public static void notifyWidgetDataChanged(Context context, int appWidgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Each call makes that list's RemoteViewsFactory run onDataSetChanged and reload its rows.
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_hourly_list);
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_daily_list);
    }

    /**
     * onClockTick, onAddressUpdated and onDisplayUnitsChanged all take the same path and redraw
     * every placed widget.
     */
    public static void onClockTick(Context context) {
        updateWidgets(context);
    }

    public static void onAddressUpdated(Context context) {
        updateWidgets(context);
    }

    public static void onDisplayUnitsChanged(Context context) {
        updateWidgets(context);
    }

    // ---- Views ----

    public static void showLoadingMessage(Context context, String message) {
        // Cancels any earlier toast first, so messages replace each other instead of queueing.
        hideLoadingMessage();
        loadingToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        loadingToast.show();
    }

    public static void hideLoadingMessage() {
        if (loadingToast != null) {
            loadingToast.cancel();
            // After this, nothing is tracked until showLoadingMessage runs again.
            loadingToast = null;
        }
    }

    /**
     * True for right-to-left layouts, where the newest hours sit at the list's end.
     */
    public static boolean shouldScrollToEnd(Context context) {
        // Any other layout direction gives false.
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Sizes a dialog's view to a percentage of the screen; a percentage below 1 keeps that side.
     */
    public static void resizeDialogView(Context context, View view, int widthPercent, int heightPercent) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            // A view not yet attached has no params; WRAP_CONTENT stays for any side that is not
            // resized.
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (widthPercent > 0) {
            // Multiplies before dividing so the integer math keeps its precision: 1080 px at 90
            // gives 972, whereas 90 / 100 first would give 0.
            params.width = metrics.widthPixels * widthPercent / 100;
        }
        if (heightPercent > 0) {
            params.height = metrics.heightPixels * heightPercent / 100;
        }
        view.setLayoutParams(params);
    }

    public static void loadBackground(Context context, int resId, ImageView imageView) {
        // Sets the drawable directly on the view, replacing any image it held.
        imageView.setImageResource(resId);
    }

    public static void setKeyboardVisible(Activity activity, boolean visible) {
        View focus = activity.getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a focused view there is no input target or window token, so nothing happens.
        if (focus == null || manager == null) {
            return;
        }
        if (visible) {
            manager.showSoftInput(focus, 0);
        } else {
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static void showWelcomeScreen(Context context) {
        Toast.makeText(context, R.string.msg_welcome, Toast.LENGTH_LONG).show();
    }

    /**
     * The activities' indeterminate "loading" dialog.
     */
    public static MaterialDialog createMaterialDialog(Context context) {
        // progress(true, 0) makes the bar indeterminate. The dialog is only built here, so the
        // caller shows and dismisses it.
        return new MaterialDialog.Builder(context)
                .content(R.string.alert_loading_data)
                .progress(true, 0)
                .build();
    }
}
