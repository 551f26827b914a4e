/*
 * Tests SettingActivity. On a first run it presets units from the IP lookup that the local backend
 * answers; on later runs it forwards straight to MainActivity. setUp restarts the backend before
 * every test. Results are read back through PreferenceHelper and SharedPreference, the stores the
 * activity writes, and the activity is driven by real clicks or by calling its request callback
 * directly.
 */
package com.brisatix.weather.forecast.daily.activities;

import static com.brisatix.weather.forecast.daily.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brisatix.weather.forecast.daily.MainActivity;
import com.brisatix.weather.forecast.daily.TestSupport;
import com.brisatix.weather.forecast.daily.database.Preference;
import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.brisatix.weather.forecast.daily.models.Location.Geometry;
import com.brisatix.weather.forecast.daily.models.Location.Location;
import com.brisatix.weather.forecast.daily.network.RequestType;
import com.forecast.brisatix.R;
import com.utility.SharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.startBackend();
    }

    @Test
    public void firstRunPresetsTheIpCountryAndDoneSavesTheChoicesAndOpensTheHomeScreen() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        for (int id : new int[]{R.id.tgTemperature_setting, R.id.tg_format_time_setting, R.id.tgLock_settings,
                R.id.tgNotifi_settings, R.id.tg_notifi_second_settings, R.id.rl_wind_speed_format}) {
            assertEquals(View.VISIBLE, settings.findViewById(id).getVisibility());
        }
        // Loopback is New York: °F, mph and inches.
        waitFor("the °F preset", ((ToggleButton) settings.findViewById(R.id.tgTemperature_setting))::isChecked);
        // The preset also switches the wind speed row to the miles label and stores "in" as the
        // precipitation unit.
        assertEquals(settings.getString(R.string.distance_mi), text(settings, R.id.tv_wind_speed_format));
        assertEquals("in", SharedPreference.getString(context, "PRECIPITATION_UNIT", ""));
        // The stored date pattern is checked by its output: formatting today with it must give the
        // same text as the locale's medium date format.
        String datePattern = SharedPreference.getString(context, "DATE_FORMAT", "");
        assertEquals(DateFormat.getMediumDateFormat(context).format(new Date()),
                DateFormat.format(datePattern, new Date()).toString());

        ((ToggleButton) settings.findViewById(R.id.tg_format_time_setting)).setChecked(false);
        settings.findViewById(R.id.tvDone).performClick();

        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        // PreferenceHelper holds these flags as the strings "true" and "false", so they are
        // compared as text; KEY_REMEMBER set to "true" is what the next test seeds to skip this
        // screen.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        assertEquals("false", PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_REMEMBER", context));
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context));
    }

    @Test
    public void laterLaunchesGoStraightToTheHomeScreenAndOpenTheWidgetsLocation() {
        // Seeding KEY_REMEMBER and a saved current address makes setup() forward at once, so the
        // activity is already finishing when it is built.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        Address current = new Address("New York,United States", false);
        current.setGeometry(new Geometry(new Location(40.7128, -74.006)));
        PreferenceHelper.saveObjectSPR(current, "KEY_OBJECT_ADDRESS", context);
        for (String[] place : new String[][]{{"Paris, Île-de-France, France", "48.8566", "2.3522"},
                {"London, England, United Kingdom", "51.5074", "-0.1278"}}) {
            Address address = new Address(place[0], false);
            address.setGeometry(new Geometry(new Location(Double.parseDouble(place[1]), Double.parseDouble(place[2]))));
            Preference.addAddress(context, address);
        }

        // The widget extra names a saved address; the test checks that it is passed unchanged into
        // MainActivity's intent.
        Intent fromWidget = new Intent(context, SettingActivity.class).putExtra("KEY_LOCATION_WIDGET", "London, England, United Kingdom");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, fromWidget).setup().get();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertTrue(settings.isFinishing());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("London, England, United Kingdom", next.getStringExtra("KEY_LOCATION_WIDGET"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        // The pager is expected to land on item 3 for London; both waits poll because the pages
        // fill in asynchronously.
        waitFor("the widget's page", () -> pager.getAdapter() != null && pager.getCurrentItem() == 3);
        waitFor("its title", () -> "London, England, United Kingdom".equals(text(main, R.id.tvTitle)));
    }

    @Test
    public void onlyTheListedCountriesPresetFahrenheitOrMph() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ToggleButton fahrenheit = settings.findViewById(R.id.tgTemperature_setting);
        // Waiting for the real lookup's US preset first keeps its late reply from overwriting one
        // of the cases below.
        waitFor("the US preset", fahrenheit::isChecked);

        String[][] cases = {{"GB", "false", "Mph"}, {"FR", "false", "Kmh"}, {"BZ", "true", "Kmh"}};
        for (String[] country : cases) {
            // Each case starts from the same state, Celsius and km/h, so a preset that leaves a
            // value alone reads as unchanged.
            fahrenheit.setChecked(false);
            SharedPreference.setString(context, "WIND_SPEED_UNIT", "Kmh");
            // The reply goes straight to the activity's callback without touching the network;
            // only country_code differs between the cases.
            settings.onRequestSucceeded(RequestType.CURRENT_LOCATION_IP, "{\"country_code\":\"" + country[0]
                    + "\",\"city\":\"X\",\"country\":\"Y\",\"latitude\":1,\"longitude\":2}", "");
            // The country code is the assertion message, so a failure names its case: GB keeps
            // Celsius but gets mph, FR changes neither, and BZ gets Fahrenheit but keeps km/h.
            assertEquals(country[0], Boolean.parseBoolean(country[1]), fahrenheit.isChecked());
            assertEquals(country[0], country[2], SharedPreference.getString(context, "WIND_SPEED_UNIT", ""));
        }
    }

    @Test
    public void aTouchThatEndsTheEditFocusLeavesTheScreenRunning() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        EditText edit = new EditText(settings);
        ((ViewGroup) settings.findViewById(android.R.id.content)).addView(edit,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Idling lets the added EditText be laid out, so the touch at (10, 10) lands inside it.
        shadowOf(Looper.getMainLooper()).idle();
        edit.requestFocus();
        // The shadow's current focus is set by hand to match the focused field.
        shadowOf(settings).setCurrentFocus(edit);
        // The listener clears focus in the middle of dispatch, leaving the activity with no
        // current focus while it still handles the event.
        edit.setOnTouchListener((v, event) -> {
            v.clearFocus();
            shadowOf(settings).setCurrentFocus(null);
            return true;
        });
        // Passes when dispatch returns true and throws nothing.
        assertTrue(settings.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
