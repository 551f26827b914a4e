/*
 * Keeps app-wide static state and a broadcast path for setting changes. Every notifier reads the
 * one private listener list: a refresh takes a snapshot under the class lock, then calls each
 * listener that implements the matching interface and skips the rest. Registration goes through
 * Notifier.addListener, which subclasses inherit, so the notifier used to register does not limit
 * which callbacks a listener receives. Listeners stay in the list, strongly referenced, until
 * removeListener is called.
 */
package com.brisatix.weather.forecast.daily.weather;

import com.brisatix.weather.forecast.daily.weather.events.time.TimeTickListener;
import com.brisatix.weather.forecast.daily.weather.listeners.display.OnDisplayListener;
import com.brisatix.weather.forecast.daily.weather.listeners.settings.OnSettingsListener;
import com.brisatix.weather.forecast.daily.weather.listeners.time.OnTimeListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide holder: the shared ad views, a few app-wide values, and the notifiers that tell the
 * screens about a changed setting. The notifiers share one list of listeners, so a listener added
 * through any of them gets every change whose callback it implements.
 */
public class AppGlobals {
    /**
     * Static ad instances shared across screens; each is null until assigned.
     */
    public static AdView bannerAd;
    public static AdView bannerDialogAd;
    public static AdView bannerPageAd;
    public static InterstitialAd giftAd;
    public static AdView radarBannerAd;

    public static boolean skipLockAdCheck = false;
    public static String exitAdKey = "exit_app";
    public static String mailAddress = "feedback@example.com";
    public static String mailPrefix = "v";
    public static int detailScreenCount = 0;

    /**
     * Item types of DetailsAdapter.
     */
    public static final String TYPE_DAY = "TYPE_DAY";
    public static final String TYPE_HOUR = "TYPE_HOUR";

    /**
     * Untyped so one list can hold implementers of any callback interface; guarded by the
     * AppGlobals class lock, the same lock the synchronized static listeners() method takes.
     */
    private static final List<Object> listeners = new ArrayList<>();

    /**
     * Adding and removing a listener of the shared list, for the notifiers that take them.
     */
    public static class Notifier {
        public static void addListener(Object listener) {
            synchronized (AppGlobals.class) {
                // Null and an already-present listener are ignored, so adding twice still gives
                // one callback per change; contains compares with equals.
                if (listener != null && !listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }

        public static void removeListener(Object listener) {
            synchronized (AppGlobals.class) {
                // Removing a listener that is not in the list does nothing.
                listeners.remove(listener);
            }
        }
    }

    /**
     * A copy, so a callback may add or remove listeners.
     */
    private static synchronized List<Object> listeners() {
        // Iterating the copy lets a callback add or remove listeners without a
        // ConcurrentModificationException, but a listener removed during a refresh can still be
        // called in that same pass.
        return new ArrayList<>(listeners);
    }

    public static class TemperatureUnitNotifier extends Notifier {
        /**
         * Runs the callbacks on whatever thread calls refresh; no thread switch happens here.
         */
        public static void refresh() {
            for (Object listener : listeners()) {
                if (listener instanceof OnSettingsListener) {
                    ((OnSettingsListener) listener).onTemperatureUnitChanged();
                }
            }
        }
    }

    public static class WindSpeedUnitNotifier extends Notifier {
        public static void refresh() {
            for (Object listener : listeners()) {
                if (listener instanceof OnSettingsListener) {
                    ((OnSettingsListener) listener).onWindSpeedUnitChanged();
                }
            }
        }
    }

    /**
     * Time format, date format and the minute tick.
     */
    public static class TimeNotifier extends Notifier {
        public static void refreshTimeFormat() {
            // A listener implementing both OnTimeListener and TimeTickListener gets both calls,
            // onTimeFormatChanged first.
            for (Object listener : listeners()) {
                if (listener instanceof OnTimeListener) {
                    ((OnTimeListener) listener).onTimeFormatChanged();
                }
                if (listener instanceof TimeTickListener) {
                    ((TimeTickListener) listener).updateTime();
                }
            }
        }

        public static void refreshDateFormat() {
            for (Object listener : listeners()) {
                if (listener instanceof OnTimeListener) {
                    ((OnTimeListener) listener).onDateFormatChanged();
                }
            }
        }

        /**
         * Called once a minute: the shown clocks move on.
         */
        public static void refreshCurrentTime() {
            for (Object listener : listeners()) {
                if (listener instanceof OnTimeListener) {
                    ((OnTimeListener) listener).updateCurrentTime();
                }
                if (listener instanceof TimeTickListener) {
                    ((TimeTickListener) listener).updateTime();
                }
            }
        }
    }

    /**
     * Does not extend Notifier, so its listeners are added through another notifier; all of them
     * share the same list.
     */
    public static class PressureUnitNotifier {
        public static void refresh() {
            for (Object listener : listeners()) {
                if (listener instanceof OnSettingsListener) {
                    ((OnSettingsListener) listener).onPressureUnitChanged();
                }
            }
        }
    }

    /**
     * Also outside Notifier; it reaches the same shared list.
     */
    public static class PrecipitationUnitNotifier {
        public static void refresh() {
            for (Object listener : listeners()) {
                if (listener instanceof OnSettingsListener) {
                    ((OnSettingsListener) listener).onPrecipitationUnitChanged();
                }
            }
        }
    }

    /**
     * The hide-background setting changed.
     */
    public static class BackgroundNotifier {
        /**
         * Only onBackgroundChanged is called; onHourlyDisplayChanged has no notifier in this
         * class.
         */
        public static void refresh() {
            for (Object listener : listeners()) {
                if (listener instanceof OnDisplayListener) {
                    ((OnDisplayListener) listener).onBackgroundChanged();
                }
            }
        }
    }

    /**
     * Offers only add and remove; nothing in this class calls onSettingsChanged.
     */
    public static class SettingsNotifier extends Notifier {
    }

    public static class LocationNotifier extends Notifier {
    }

    public static class DisplayNotifier extends Notifier {
    }
}
