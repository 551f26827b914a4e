/*
 * Stores one forecast in °F in preferences, then starts the LockScreen service twice, once per
 * temperature unit. Each run reads five temperatures from the overlay. Each run closes the lock
 * screen before returning, so the next run starts from a new service and overlay.
 */
package com.brisatix.weather.forecast.daily.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.service.LockScreen;
import com.brisatix.weather.forecast.daily.service.LockScreenTest;
import com.forecast.brisatix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockScreenPagerAdapterTest {
    /**
     * One hour and one day of data, so each list's first child is its only row; 50, 68 and 32 °F
     * become 10, 20 and 0 °C by (F − 32) × 5 / 9.
     */
    private static final String WEATHER = "{\"timezone\":\"UTC\",\"offset\":\"0\",\"addressFormatted\":\"Here\","
            + "\"currently\":{\"summary\":\"Clear\",\"icon\":\"clear-day\",\"temperature\":50,\"dewPoint\":32,\"precipType\":\"rain\"},"
            + "\"hourly\":{\"data\":[{\"summary\":\"Clear\",\"icon\":\"clear-day\",\"temperature\":50}]},"
            + "\"daily\":{\"data\":[{\"summary\":\"Clear\",\"icon\":\"clear-day\",\"temperatureMin\":50,"
            + "\"temperatureMax\":68,\"moonPhase\":\"0.5\"}]}}";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The stored forecast is in °F; the hour strip, the hour list, the day list and the dew point show the chosen unit. */
    @Test
    public void bothListsShowTheChosenUnit() {
        // Reports overlay permission as granted to the service.
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceHelper.saveStringSPR("KEY_ADD_DATABASE_WEATHER", WEATHER, app);
        assertEquals(Arrays.asList("10", "10", "20", "10", "0"), listTemperatures("false"));
        // In °F the stored values pass through unchanged.
        assertEquals(Arrays.asList("50", "50", "68", "50", "32"), listTemperatures("true"));
    }

    /** The first hour of the strip and of the hour list, the first day's max and min, then the dew point. */
    private List<String> listTemperatures(String fahrenheit) {
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", fahrenheit, app);
        LockScreen service = Robolectric.buildService(LockScreen.class).create().get();
        // Idling the main looper lets the pages fill before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = LockScreenTest.overlay().findViewById(R.id.viewpager_lock_screen);
        // Page 0 holds the hour strip, and page 1 holds the hour list, the day list and the dew
        // point; both pages must already exist as pager children.
        View hour = ((RecyclerView) pager.getChildAt(0).findViewById(R.id.rv_hour_weather)).getChildAt(0);
        View hour1 = ((RecyclerView) pager.getChildAt(1).findViewById(R.id.rv_hour_lock_details)).getChildAt(0);
        View day = ((RecyclerView) pager.getChildAt(1).findViewById(R.id.rv_day_lock_details)).getChildAt(0);
        List<String> texts = Arrays.asList(text(hour, R.id.tvTemperature), text(hour1, R.id.tvTemperature),
                text(day, R.id.tvMaxTemperature), text(day, R.id.tvMinTemperature),
                text(pager.getChildAt(1), R.id.tvDewPoint));
        // Closing here ends this run, so the next call starts with no lock screen showing.
        service.closeLockScreen();
        return texts;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
