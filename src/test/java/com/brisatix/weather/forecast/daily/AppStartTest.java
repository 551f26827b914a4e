/*
 * Runs the app from its launcher activity to the first forecast. The launcher activity is built
 * from the package's launch intent. The test waits for the Fahrenheit toggle that the IP location
 * presets, taps Done, and checks that the next activity is MainActivity. It then builds
 * MainActivity from that intent and waits until a forecast is cached under the current address's
 * "lat,lng" key. Finally it compares the first page's temperature, summary and title with the
 * cached forecast. Each step depends on the previous one: the cache key exists only once the
 * current address has geometry.
 */
package com.brisatix.weather.forecast.daily;

import static com.brisatix.weather.forecast.daily.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brisatix.weather.forecast.daily.database.ApplicationModules;
import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.brisatix.weather.forecast.daily.models.weather.Currently;
import com.forecast.brisatix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void doneOnTheLauncherScreenLeadsToTheForecastOfTheIpLocation() throws Exception {
        // The backend must be running before the launcher activity is set up, because the unit
        // preset comes from the IP location lookup.
        TestSupport.startBackend();
        Context context = RuntimeEnvironment.getApplication();
        // The launcher activity is resolved at run time from the package manager's launch intent
        // and loaded by class name, so the test follows whatever the manifest declares as the
        // launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity settings = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        ToggleButton fahrenheit = settings.findViewById(R.id.tgTemperature_setting);
        // The IP location lookup answers asynchronously. Tapping Done before the toggle is checked
        // would test the default unit rather than the preset one.
        waitFor("the IP location's unit preset", fahrenheit::isChecked);
        settings.findViewById(R.id.tvDone).performClick();
        // Robolectric records started activities instead of launching them. Here the recorded
        // intent is both checked and reused to build MainActivity.
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Polls until the current address has geometry and a forecast is stored under its
        // "lat,lng" key. The geometry check keeps the key from being built out of a null location.
        waitFor("the first page's forecast", () -> {
            Address current = ApplicationModules.getCurrentAddress(context);
            return current != null && current.getGeometry() != null && ApplicationModules.getInstants().getWeatherData(context,
                    current.getGeometry().getLocation().getLat() + "," + current.getGeometry().getLocation().getLng()) != null;
        });
        Address current = ApplicationModules.getCurrentAddress(context);
        // Reads the forecast a second time outside the lambda so that the following assertions
        // work on one fixed Currently instance.
        Currently currently = ApplicationModules.getInstants().getWeatherData(context,
                current.getGeometry().getLocation().getLat() + "," + current.getGeometry().getLocation().getLng()).getCurrently();
        ViewPager pager = main.findViewById(R.id.pager);
        // The current pager item is resolved through the adapter so that the assertions read the
        // fragment's own view, not a view searched across the whole activity.
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
        // Fahrenheit was left checked, so the page shows the stored temperature only rounded, with
        // no conversion. For example, 71.6 is expected as "72".
        waitFor("the first page's temperature", () ->
                String.valueOf(Math.round(currently.getTemperature())).equals(text(page, R.id.tvTemperature)));
        assertEquals(currently.getSummary(), text(page, R.id.tvSummary));
        // The title comes from the IP location's formatted address, held in the activity's toolbar
        // rather than in the page.
        assertEquals("New York,United States", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
    }

    /**
     * Finds a TextView below the given root and returns its text as a String. A missing id throws
     * there rather than giving a blank value.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
