/*
 * Loads forecast data for a coordinate through the backend and reports it to a RequestCallback.
 * There are two independent channels: the main forecast (getWeatherData and refreshWeatherData)
 * and a timed forecast (getWeatherDataHourly). Each channel has its own busy flag, request tag,
 * 10-second timeout runnable and lazily created Handler. A busy channel rejects a new call at once
 * with failure -101 instead of queuing it. Success needs a body that contains both "timezone" and
 * "hourly"; any other body, a timeout, or an update that is too recent is reported as failure
 * -101.
 */
package com.brisatix.weather.forecast.daily.network;

import android.os.Handler;
import android.util.Log;

import com.brisatix.weather.forecast.daily.BaseApplication;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class WeatherDataLoader {

    /**
     * The runnable checks requesting because a response does not remove it; after an answer the
     * flag is already false and the run does nothing.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (requesting) {
                DebugLog.loge("Cancel get weather data");
                BaseApplication.getInstance().getRequestQueue().cancelAll(requestTag);
                requesting = false;
                if (listener != null) {
                    listener.onRequestFailed(requestType, -101, locationName);
                }
            }
        }
    };
    /**
     * Follows the same pattern for the hourly channel and reports with an empty extra string.
     */
    Runnable hourlyTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (requestingHourly) {
                DebugLog.loge("Cancel get weather data hourly");
                BaseApplication.getInstance().getRequestQueue().cancelAll(hourlyRequestTag);
                requestingHourly = false;
                if (listener != null) {
                    listener.onRequestFailed(hourlyRequestType, -101, "");
                }
            }
        }
    };
    private RequestCallback listener;
    /**
     * This is the main channel's default type; the two-argument constructor replaces it, which
     * also changes the request tag and the type reported to the listener.
     */
    private RequestType requestType = RequestType.WEATHER_REQUEST;
    private RequestType hourlyRequestType = RequestType.WEATHER_REQUEST_HOURLY;
    private boolean requesting = false;
    private boolean requestingHourly = false;
    // The tags the requests were sent with; Volley cancels by tag identity, not by equal text.
    private String requestTag;
    private String hourlyRequestTag;
    private Handler timeoutHandler;
    private Handler hourlyTimeoutHandler;
    private String locationName = "";

    public WeatherDataLoader(RequestCallback listener) {
        this.listener = listener;
    }

    public WeatherDataLoader(RequestType requestType, RequestCallback listener) {
        this.listener = listener;
        this.requestType = requestType;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    /**
     * Overrides the busy flag that fetchWeather checks; setting it to false lets the next fetch
     * proceed even while an earlier one is outstanding.
     */
    public void setRequesting(boolean requesting) {
        this.requesting = requesting;
    }

    public void getWeatherData(double latitude, double longitude, final long lastUpdated) {
        DebugLog.loge("getWeatherData");
        // Skips the fetch when the last update is under 15 minutes (900,000 ms) old. An update 10
        // minutes ago gives 600,000 < 900,000, so failure -101 is reported with the location name;
        // a lastUpdated of 0 or less always fetches.
        if (lastUpdated > 0 && System.currentTimeMillis() - lastUpdated < 900 * 1000) {
            Log.d(getClass().getSimpleName(), "\nRETURN WHEN request lower 15 minutes:: " + "\nCurrent Time: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\nUpdated Time: " + UtilsLib.getDateTime(lastUpdated, "HH:mm:ss"));

            if (listener != null) {
                listener.onRequestFailed(requestType, -101, locationName);
            }

        } else {
            fetchWeather(latitude, longitude);
        }
    }

    public void refreshWeatherData(double latitude, double longitude, final long lastUpdated) {
        // Applies the same throttle over a 30-minute window (1,800,000 ms): an update 20 minutes
        // ago (1,200,000 ms) is skipped, and one 31 minutes ago is fetched.
        if (lastUpdated > 0 && System.currentTimeMillis() - lastUpdated < 30 * 60 * 1000) {
            Log.e(getClass().getSimpleName(), "\nRETURN WHEN request lower 30 minutes:: " + "\nCurrent Time: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\nUpdated Time: " + UtilsLib.getDateTime(lastUpdated, "HH:mm:ss"));

            if (listener != null) {
                listener.onRequestFailed(requestType, -101, locationName);
            }
        } else {
            fetchWeather(latitude, longitude);
        }
    }

    private void fetchWeather(double latitude, double longitude) {
        if (requesting) {
            if (listener != null) {
                listener.onRequestFailed(requestType, -101, locationName);
            }
            return;
        }
        requesting = true;
        // The name is taken now: a later setLocationName must not rename this answer.
        final String name = locationName;
        // The tag includes the request type, so loaders with different types do not cancel each
        // other's requests.
        requestTag = "GET_WEATHER_DATA" + requestType.toString();

        new HttpRequester().requestRaw(UrlBuilder.buildForecastUrl(latitude, longitude), requestTag, true, new ResponseCallback() {
            @Override
            public void onResult(boolean success, Object result) {
                requesting = false;
                if (success) {
                    final String response = String.valueOf(result);
                    // Both keywords must appear in the body, so the empty string that requestRaw
                    // substitutes for a null body fails here.
                    if (response != null && !response.isEmpty() && response.contains("timezone") && response.contains("hourly")) {
                        if (listener != null) {
                            listener.onRequestSucceeded(requestType, response, name);
                        }
                        return;
                    }
                }

                if (listener != null) {
                    listener.onRequestFailed(requestType, -101, name);
                }
            }
        });

        // The Handler is created on first use and binds to the calling thread's Looper, so the
        // first fetch must come from a Looper thread; later fetches reuse it.
        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        }
        // Removing before posting keeps one pending timeout per channel, so an earlier request's
        // timeout cannot fire during a later request.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, 10000);
    }

    public void getWeatherDataHourly(double latitude, double longitude, final long lastUpdated) {
        if (requestingHourly) {
            if (listener != null) {
                listener.onRequestFailed(hourlyRequestType, -101, "");
            }
            return;
        }
        requestingHourly = true;
        hourlyRequestTag = "GET_WEATHER_DATA" + hourlyRequestType.toString();

        // lastUpdated is sent as the forecast time and echoed back as extraData, so the listener
        // can tell which time an answer belongs to.
        new HttpRequester().requestRaw(UrlBuilder.buildForecastTimeUrl(latitude, longitude, lastUpdated), hourlyRequestTag, true, new ResponseCallback() {
            @Override
            public void onResult(boolean success, Object result) {
                requestingHourly = false;
                if (success) {
                    final String response = String.valueOf(result);
                    if (response != null && !response.isEmpty() && response.contains("timezone") && response.contains("hourly")) {
                        if (listener != null) {
                            listener.onRequestSucceeded(hourlyRequestType, response, String.valueOf(lastUpdated));
                        }
                        return;
                    }
                }

                if (listener != null) {
                    listener.onRequestFailed(hourlyRequestType, -101, "");
                }
            }
        });

        // Uses its own Handler, created lazily like the main channel's, so the two timeouts never
        // remove each other.
        if (hourlyTimeoutHandler == null) {
            hourlyTimeoutHandler = new Handler();
        }
        hourlyTimeoutHandler.removeCallbacks(hourlyTimeoutRunnable);
        hourlyTimeoutHandler.postDelayed(hourlyTimeoutRunnable, 10000);
    }
}
