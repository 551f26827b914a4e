// Stand-in for the app maker's helper library (com.utility.DebugLog), which no registry serves.
// Written from the app's calls: logging to android.util.Log.
package com.utility;

import android.util.Log;

public class DebugLog {
    private static final String TAG = "DebugLog";

    public static void logd(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void loge(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void loge(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
