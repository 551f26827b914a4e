/*
 * Tests request bookkeeping in WeatherDataLoader and LocationFinder against servers that never
 * answer or that refuse at once. sentRequests records everything queued on the app's shared Volley
 * queue, and the callbacks collect failures. Each test asserts on both what was sent and what was
 * reported. Both tests repoint the backend URL property and restore it in finally through
 * startBackend.
 */
package com.brisatix.weather.forecast.daily.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.brisatix.weather.forecast.daily.BaseApplication;
import com.brisatix.weather.forecast.daily.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeatherDataLoaderTest {

    @Test
    public void aForecastRequestRefusesASecondOneAndIsCancelledAfterTenSeconds() throws Exception {
        List<Integer> failures = new ArrayList<>();
        List<Request<?>> sent = sentRequests();
        WeatherDataLoader loader = new WeatherDataLoader(new RequestCallback() {
            @Override
            public void onRequestSucceeded(RequestType type, String result, String extraData) {
                failures.add(0);
            }

            @Override
            public void onRequestFailed(RequestType type, int errorCode, String error) {
                failures.add(errorCode);
            }
        });
        // A server that takes the connection and never answers.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("weather.backend.url", "http://127.0.0.1:" + silent.getLocalPort());
            loader.getWeatherData(48.85, 2.35, 0L);
            // The second call finds the first still pending and fails at once with -101 instead of
            // queuing.
            loader.getWeatherData(48.85, 2.35, 0L);
            assertEquals(Arrays.asList(-101), failures);
            // Ten seconds of app time, long before the connection's own 5 s run out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            // Ten seconds of looper time cancel the first request and report -101 for it too.
            assertEquals(Arrays.asList(-101, -101), failures);
            // The timed-out request no longer holds the next one back, nor does an hourly one.
            loader.getWeatherDataHourly(48.85, 2.35, 0L);
            loader.getWeatherData(48.85, 2.35, 0L);
            // Three, not four, because the refused second call never reached the queue.
            assertEquals(3, sent.size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertTrue(sent.get(0).isCanceled() && sent.get(1).isCanceled() && sent.get(2).isCanceled());
            // The four failures are the refused call and the three timed-out requests.
            assertEquals(Arrays.asList(-101, -101, -101, -101), failures);
        } finally {
            TestSupport.startBackend();
        }
    }

    @Test
    public void aFailedKeyRequestIsMadeAgainOnTheNextDetection() {
        List<String> failures = new ArrayList<>();
        List<Request<?>> sent = sentRequests();
        LocationFinder finder = new LocationFinder(new RequestCallback() {
            @Override
            public void onRequestSucceeded(RequestType type, String result, String extraData) {
            }

            @Override
            public void onRequestFailed(RequestType type, int errorCode, String error) {
                failures.add(error);
            }
        });
        Context context = RuntimeEnvironment.getApplication();
        try {
            // Nothing listens on port 1: the key request fails at once.
            System.setProperty("weather.backend.url", "http://127.0.0.1:1");
            finder.detectLocation(context);
            // The second detection starts only after the first failure is reported, so it shows
            // that a failed key request does not block a new one.
            TestSupport.waitFor("the failed key request", () -> !failures.isEmpty());
            finder.detectLocation(context);
            // Both queued requests carry the key tag, so the failed request was sent again rather
            // than skipped.
            assertEquals(Arrays.asList("REQUEST_TAG_GET_KEY", "REQUEST_TAG_GET_KEY"),
                    Arrays.asList(sent.get(0).getTag(), sent.get(1).getTag()));
        } finally {
            TestSupport.startBackend();
        }
    }

    /** The requests the app puts on its queue from now on. */
    private static List<Request<?>> sentRequests() {
        List<Request<?>> sent = new ArrayList<>();
        // Each call adds a listener that stays on the shared queue; only REQUEST_QUEUED events are
        // kept, so the list holds requests in the order they were queued.
        BaseApplication.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                sent.add(request);
            }
        });
        return sent;
    }
}
