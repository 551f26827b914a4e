/*
 * Receives typed request results: the body and extra data on success, or a numeric code and a
 * message on failure.
 */
package com.brisatix.weather.forecast.daily.network;

public interface RequestCallback {
    void onRequestSucceeded(RequestType type, String result, String extraData);

    void onRequestFailed(RequestType type, int errorCode, String error);
}
