/*
 * Starts system intents to share the app's store page as text and to open store pages for rating,
 * for the publisher's other apps and for the paid edition. Every store page goes through
 * openStore, which tries the market scheme first and falls back to the store's web address with
 * the same query.
 */
package com.brisatix.weather.forecast.daily.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.forecast.brisatix.R;

/**
 * Share and store intents. Each starts in a new task, since the lock screen calls them from a
 * service.
 */
public class ShareUtils {

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        // The chooser carries the new-task flag, not the inner send intent, because the chooser is
        // the activity that is actually started.
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.app_name));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public static void rateApp(Context context) {
        openStore(context, "details?id=" + context.getPackageName());
    }

    public static void openMoreApps(Context context) {
        // The app name is URI-encoded so spaces and symbols survive inside the query.
        openStore(context, "search?q=pub:" + Uri.encode(context.getString(R.string.app_name)));
    }

    public static void openFullVersion(Context context) {
        // The paid edition's id is this package's name with .pro appended.
        openStore(context, "details?id=" + context.getPackageName() + ".pro");
    }

    /**
     * The store app when there is one, else the store's web page.
     */
    private static void openStore(Context context, String query) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + query));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Reuses the same intent, new-task flag included, and only swaps its data for the web
            // address with the same query.
            intent.setData(Uri.parse("https://play.google.com/store/apps/" + query));
            context.startActivity(intent);
        }
    }
}
