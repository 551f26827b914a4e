// Stand-in for the app maker's helper library (com.utility.UtilsLib), which no registry serves.
// Written from the app's calls: date formatting, network state, dp conversion, toasts, a device
// summary for the log, and a crash guard.
package com.utility;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UtilsLib {

    /** Formats the time in the device's time zone, e.g. (millis, "HH:mm") gives "14:05". */
    public static String getDateTime(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static boolean isNetworkConnect(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int convertDPtoPixel(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** One line for the log, e.g. "Google Pixel 3, Android 9 (API 28), app 1.0". */
    public static String getInfoDevices(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.loge(e);
        }
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + "), app " + version;
    }

    /** An uncaught exception is logged and the activity closes, instead of the crash dialog. */
    public static void preventCrashError(final Activity activity) {
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            DebugLog.loge(throwable);
            activity.finish();
        });
    }
}
