package com.brisatix.weather.forecast.daily.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brisatix.weather.forecast.daily.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeatherDataLoaderTest {

    @Test
    public void aForecastRequestRefusesASecondOneAndGivesUpAfterTenSeconds() throws Exception {
        List<Integer> failures = new ArrayList<>();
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
            loader.getWeatherData(48.85, 2.35, 0L);
            assertEquals(Arrays.asList(-101), failures);
            // Ten seconds of app time, long before the connection's own 5 s run out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(Arrays.asList(-101, -101), failures);
        } finally {
            TestSupport.startBackend();
        }
    }
}
