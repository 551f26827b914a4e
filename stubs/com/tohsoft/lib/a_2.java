// Stand-in for the app maker's exit-ad helper (com.tohsoft.lib.a_2, a shrunk name in the maker's
// library, which no registry serves). An ad service, not rebuilt: it never shows an exit ad, so
// MainActivity shows its own exit dialog, and it keeps the "exit confirmed" flag MainActivity polls.
package com.tohsoft.lib;

import android.app.Activity;

public class a_2 {
    private static boolean exitConfirmed = false;

    /** Would show the exit ad for the given ad id and app name; returns false: no ad shown. */
    public static boolean a(Activity activity, int type, String adId, String appName) {
        return false;
    }

    public static boolean a() {
        return exitConfirmed;
    }

    public static void a(boolean confirmed) {
        exitConfirmed = confirmed;
    }
}
