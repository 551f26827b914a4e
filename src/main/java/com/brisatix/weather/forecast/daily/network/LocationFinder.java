/*
 * Finds the device's location by an IP lookup that needs an API key kept in preferences.
 * detectLocation uses the stored key when there is one; otherwise requestApiKey fetches a key from
 * the backend, saves it and calls detectLocation again. Each step posts a 10-second timeout on a
 * Handler bound to the constructing thread's Looper. A response removes the pending timeouts,
 * while a timeout that fires cancels the tagged request and reports failure. Every failure reaches
 * the listener as code -101 with the same message.
 */
package com.brisatix.weather.forecast.daily.network;

import android.content.Context;
import android.os.Handler;

import com.brisatix.weather.forecast.daily.BaseApplication;
import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.utility.DebugLog;

public class LocationFinder {
    /**
     * Acts only if the IP lookup is still unanswered after timeoutMillis; the response sets
     * networkReady back to true, so a late run after an answer does nothing.
     */
    Runnable networkTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!networkReady) {
                DebugLog.loge("Cancel get location from network");
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_ADDRESS_FROM_NETWORK");
                locating = false;
                if (listener != null) {
                    listener.onRequestFailed(locationType, -101, "Detect current location failed.");
                }
            }
        }
    };

    /**
     * Uses the same guard for the key fetch through keyReady, and also clears gettingKey so a
     * later detectLocation can start a new key fetch.
     */
    Runnable keyTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!keyReady) {
                DebugLog.loge("Cancel get API key");
                BaseApplication.getInstance().getRequestQueue().cancelAll("REQUEST_TAG_GET_KEY");
                gettingKey = false;
                locating = false;
                if (listener != null) {
                    listener.onRequestFailed(locationType, -101, "Detect current location failed.");
                }
            }
        }
    };
    private RequestCallback listener;
    private RequestType locationType = RequestType.CURRENT_LOCATION_IP;

    private boolean gettingKey = false;

    /**
     * Holds 10,000 ms, shared by both timeouts.
     */
    private static int timeoutMillis = 10000;

    /**
     * These flags are read by the timeout runnables and the response callbacks; locating is also
     * exposed through isLocating.
     */
    private volatile boolean locating = false;
    private volatile boolean keyReady = true;
    private volatile boolean networkReady = true;

    private Handler handler;

    public LocationFinder(RequestCallback listener) {
        this.listener = listener;
        // The Handler binds to the Looper of the thread that runs the constructor, so a
        // LocationFinder must be built on a thread that has one, such as the main thread.
        handler = new Handler();
    }

    public boolean isLocating() {
        return locating;
    }

    public void detectLocation(final Context context) {
        if (context == null) {
            return;
        }

        String apiKey = PreferenceHelper.getApiKeyFindLocation(context);
        // The lookup branch runs whenever a key is stored or a key fetch is already under way.
        if (apiKey.isEmpty() && !gettingKey) {
            requestApiKey(context);
        } else {
            DebugLog.loge("getAddressFromNetwork");

            networkReady = false;
            locating = true;
            new HttpRequester().requestWithContext(context, UrlBuilder.buildIpFindUrl(apiKey), "GET_ADDRESS_FROM_NETWORK", true, new ResponseCallback() {
                @Override
                public void onResult(boolean success, Object result) {
                    locating = false;
                    networkReady = true;
                    handler.removeCallbacks(networkTimeoutRunnable);
                    handler.removeCallbacks(keyTimeoutRunnable);

                    // A successful body counts only if it contains the text "country_code"; any
                    // other body becomes a failure.
                    if (success && String.valueOf(result).contains("country_code")) {
                        listener.onRequestSucceeded(locationType, String.valueOf(result), "");
                    } else {
                        if (listener != null) {
                            listener.onRequestFailed(locationType, -101, "Detect current location failed.");
                        }
                    }
                }
            });

            // Both timeouts are removed before posting, so at most one is pending; exceptions from
            // the handler are ignored.
            try {
                handler.removeCallbacks(networkTimeoutRunnable);
                handler.removeCallbacks(keyTimeoutRunnable);
                handler.postDelayed(networkTimeoutRunnable, timeoutMillis);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The flags are set before sending, so isLocating reports true and a concurrent detectLocation
     * does not start a second key fetch.
     */
    private void requestApiKey(final Context context) {
        gettingKey = true;
        keyReady = false;
        locating = true;
        new HttpRequester().requestRaw(UrlBuilder.buildIpFindKeyUrl(), "REQUEST_TAG_GET_KEY", true, new ResponseCallback() {
            @Override
            public void onResult(boolean success, Object result) {
                keyReady = true;
                gettingKey = false;
                handler.removeCallbacks(networkTimeoutRunnable);
                handler.removeCallbacks(keyTimeoutRunnable);

                if (success) {
                    final String key = String.valueOf(result);
                    DebugLog.loge("apiKey received");
                    // A key is accepted only if it is non-empty and contains neither
                    // "com.android.volley" nor "Exception". An accepted key is saved only when it
                    // differs from the stored one, and then detectLocation runs again with it,
                    // which sets locating back to true.
                    if (!key.isEmpty() && !key.contains("com.android.volley") && !key.contains("Exception")) {
                        if (!key.equals(PreferenceHelper.getApiKeyFindLocation(context))) {
                            PreferenceHelper.saveApiKeyFindLocation(context, key);
                        }
                        detectLocation(context);
                    } else {
                        if (listener != null) {
                            locating = false;
                            listener.onRequestFailed(locationType, -101, "Detect current location failed.");
                        }
                    }
                } else {
                    locating = false;
                    if (listener != null) {
                        listener.onRequestFailed(locationType, -101, "Detect current location failed.");
                    }
                }
            }
        });

        try {
            handler.removeCallbacks(networkTimeoutRunnable);
            handler.removeCallbacks(keyTimeoutRunnable);
            handler.postDelayed(keyTimeoutRunnable, timeoutMillis);
        } catch (Exception ex) {
        }
    }
}
