/*
 * Helpers for the Robolectric tests. startBackend must run before app code reads the two URL
 * properties, and waitFor is how the tests let background replies reach the main thread.
 */
package com.brisatix.weather.forecast.daily;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Shared by the job tests: the backend stand-in on loopback, and waiting for the app's own
 * asynchronous work (Volley threads, posted and delayed main-thread tasks).
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the backend stand-in and points the app's two URL settings at it. */
    public static void startBackend() {
        // The URL uses the port that start returns; calling this again resets both properties,
        // which is how tests that repoint the URL restore it.
        String url = "http://127.0.0.1:" + backend.WeatherBackend.start(0);
        System.setProperty("weather.backend.url", url);
        System.setProperty("weather.ipfind.url", url);
    }

    /** Runs the main looper, 100 ms of app time a step, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The 20 s deadline is wall-clock time, not looper time; a condition that already holds
        // returns without advancing the looper at all.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
