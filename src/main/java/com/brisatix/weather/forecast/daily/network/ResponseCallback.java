/*
 * Receives a success flag and a result object whose type depends on the sending method.
 */
package com.brisatix.weather.forecast.daily.network;

public interface ResponseCallback {
    void onResult(boolean success, Object result);
}
