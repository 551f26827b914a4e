/*
 * Robolectric tests for the daily weather card. With a place and its cached forecast saved and the
 * news turned on, a screen-on broadcast while the app is in the background starts
 * DailyNewsDIalogActivity. That activity fills the card and records today's date under a
 * shared-preference key, which shownDay() reads back. The tests use that key to check that the
 * card shows once a day, only while the news is on, and never in the foreground. setUp marks the
 * app as not initialized and allows drawing over other apps, and each test must save its own data
 * before calling the screen-on or card helpers.
 */
package com.brisatix.weather.forecast.daily.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brisatix.weather.forecast.daily.BaseApplication;
import com.brisatix.weather.forecast.daily.MainActivity;
import com.brisatix.weather.forecast.daily.TestSupport;
import com.brisatix.weather.forecast.daily.fragments.NavigationDrawerFragment;
import com.brisatix.weather.forecast.daily.database.ApplicationModules;
import com.brisatix.weather.forecast.daily.database.Preference;
import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.radar.RadarActivityTest;
import com.brisatix.weather.forecast.daily.utils.TimeFormatter;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.forecast.brisatix.R;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DailyWeatherNewsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The app is in the background: no MainActivity resumed.
        BaseApplication.clearInitialized();
        // The overlay permission is granted up front, so none of the card or screen-on checks
        // below depend on it.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Saves Paris as the only location, with its cached forecast, and turns the news on. */
    private void savePlaceWithForecast() {
        Preference.addAddress(app, RadarActivityTest.place("Paris,France", 48.85, 2.35));
        // The forecast's key is the place's "lat,lng", matching the place saved above. Its values
        // are 50 now, 41 to 59 for the day, wind 10 at bearing 90 and a 0.57 chance of rain; the
        // card test expects them as 10°C, 5 to 15, "16 km/h, E" and "(Rain) 57%".
        ApplicationModules.getInstants().saveWeatherData(app, "48.85,2.35", WeatherUtils.parseWeather("{"
                + "\"timezone\":\"Europe/Paris\",\"offset\":\"1\","
                + "\"currently\":{\"summary\":\"Rain\",\"icon\":\"rain\",\"temperature\":50.0,\"windSpeed\":10.0,"
                + "\"windBearing\":90,\"precipProbability\":\"0.57\",\"precipType\":\"rain\"},"
                + "\"daily\":{\"data\":[{\"icon\":\"rain\",\"temperatureMin\":41.0,\"temperatureMax\":59.0}]}}"));
        WeatherNewsManager.setWeatherNewsEnabled(app, true);
    }

    /** The screen comes on; returns the activity the app starts then, or null. */
    private Intent screenOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // The broadcast's main-thread work runs before the started activity is read.
        // getNextStartedActivity also removes that activity from the queue, so a later call sees
        // only newer starts.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private DailyNewsDIalogActivity openCard() {
        // Builds the card directly, without a screen-on. The looper is then idled so work the card
        // posts while being set up has run before the caller inspects it.
        DailyNewsDIalogActivity card = Robolectric.buildActivity(DailyNewsDIalogActivity.class,
                new Intent(app, DailyNewsDIalogActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return card;
    }

    private static String today() {
        // Today in the dd/MM/yyyy form that shownDay() is expected to hold after a card is shown.
        return UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy");
    }

    private String shownDay() {
        // Returns the empty default while no card has recorded a day.
        return SharedPreference.getString(app, "com.utilityFLAG_SHOW_WEATHER_NEWS", "");
    }

    @Test
    public void drawerToggleTurnsTheNewsOnAndOffAfterAsking() {
        MainActivity main = RadarActivityTest.openHome(RadarActivityTest.place("Paris,France", 48.85, 2.35));
        ToggleButton toggle = main.findViewById(R.id.tg_daily_weather_news);
        // The toggle starts off, as nothing in this test has turned the news on yet.
        assertFalse(toggle.isChecked());
        // Clears the services started while opening home, so the check below sees only what the
        // toggle started.
        shadowOf(app).clearStartedServices();
        toggle.performClick();
        assertTrue(WeatherNewsManager.isWeatherNewsEnabled(app));
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(service -> ScreenService.class.getName().equals(service.getComponent().getClassName())));

        // A fresh MainActivity shows the on state was saved, not just held by the old toggle view.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        toggle = main.findViewById(R.id.tg_daily_weather_news);
        assertTrue(toggle.isChecked());
        // Turning off asks first: until the dialog is answered, both the toggle and the setting
        // stay on.
        toggle.performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(toggle.isChecked());
        assertTrue(WeatherNewsManager.isWeatherNewsEnabled(app));
        // Drains earlier stops, so the check after the negative button sees only stops that button
        // caused.
        screenServiceStopped();
        // The negative action confirms the turn-off: it unchecks the toggle, disables the news and
        // stops ScreenService.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(toggle.isChecked());
        assertFalse(WeatherNewsManager.isWeatherNewsEnabled(app));
        assertTrue(screenServiceStopped());
    }

    /** Whether ScreenService was stopped since the last call. */
    private boolean screenServiceStopped() {
        boolean stopped = false;
        // Reads the stopped-service queue until it is empty. It uses |= instead of returning
        // early, so the queue is always fully drained before the next call.
        for (Intent service; (service = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped |= ScreenService.class.getName().equals(service.getComponent().getClassName());
        }
        return stopped;
    }

    @Test
    public void firstScreenOnOfTheDayShowsTheFirstPlacesWeather() {
        savePlaceWithForecast();
        // 12-hour time is chosen, so the card's hour is compared below against an hh:mm a format.
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", app);
        Intent intent = screenOn();
        // The screen-on started the card because the app is in the background and no card has been
        // shown today.
        assertEquals(DailyNewsDIalogActivity.class.getName(), intent.getComponent().getClassName());

        // before and after bracket the card's setup, so the check still passes if the minute
        // changes while the card is built.
        long before = System.currentTimeMillis();
        DailyNewsDIalogActivity card = Robolectric.buildActivity(DailyNewsDIalogActivity.class, intent).setup().get();
        long after = System.currentTimeMillis();
        assertTrue(card.weatherView.isAttachedToWindow());
        assertEquals("Paris,France", card.tvAddressName.getText().toString());
        // Temperatures are shown in Celsius: (50 − 32) × 5 / 9 = 10, and 41 and 59 give 5 and 15.
        // The wind of 10 at bearing 90 is expected as "16 km/h, E".
        assertEquals("10", card.tvTemperature.getText().toString());
        assertEquals("C", card.tvTypeTemperature.getText().toString());
        assertEquals("5", card.tvMinTemperature.getText().toString());
        assertEquals("15", card.tvMaxTemperature.getText().toString());
        assertEquals("Rain", card.tvSummary.getText().toString());
        assertEquals("16 km/h, E", card.tvWind.getText().toString());
        assertEquals("(Rain) 57%", card.tvRainProbability.getText().toString());
        assertEquals(WeatherUtils.getIconResource("rain"), shadowOf(card.ivSummary.getDrawable()).getCreatedFromResId());
        assertEquals(WeatherUtils.getBackgroundResource("rain"),
                shadowOf(card.ivBackgroundWeatherNews.getDrawable()).getCreatedFromResId());
        // Time and date are expected in the forecast's Europe/Paris zone, not in the device's
        // zone.
        SimpleDateFormat paris = new SimpleDateFormat("hh:mm a");
        paris.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
        assertTrue(Arrays.asList(paris.format(before), paris.format(after))
                .contains(card.tvHour.getText() + " " + card.tvHourType.getText()));
        // getOffset gives Paris's offset in milliseconds at before, daylight saving included; that
        // offset is what formatDate gets here.
        int parisOffset = TimeZone.getTimeZone("Europe/Paris").getOffset(before);
        assertEquals(TimeFormatter.formatDate(before, parisOffset, app), card.tvDate.getText().toString());
        // Building the card stored today as the shown day.
        assertEquals(today(), shownDay());
    }

    @Test
    public void cardActions() {
        savePlaceWithForecast();
        DailyNewsDIalogActivity card = openCard();
        // On the first card the turn-off hint is visible.
        assertEquals(View.VISIBLE, card.llTurnOffFeature.getVisibility());
        card.weatherView.findViewById(R.id.btn_got_it).performClick();
        assertTrue(card.isFinishing());

        card = openCard();
        // More details closes the card and opens the home screen.
        card.weatherView.findViewById(R.id.btn_more_details).performClick();
        assertTrue(card.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        card = openCard();
        // A single tap on the background starts nothing, even after the looper idles. A second tap
        // opens the home screen.
        card.ivBackgroundWeatherNews.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        card.ivBackgroundWeatherNews.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        card = openCard();
        // The first child of the content view is the backdrop. A touch down near its corner closes
        // the card.
        View backdrop = ((ViewGroup) card.findViewById(android.R.id.content)).getChildAt(0);
        backdrop.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(card.isFinishing());

        // The settings link starts an activity carrying the OPEN_APP_SETTINGS extra. Building
        // MainActivity from that intent must open the navigation drawer.
        openCard().tvLinkToAppSettings.performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertTrue(settings.hasExtra("OPEN_APP_SETTINGS"));
        // The home screen needs the test backend. The drawer opens with an animation, so each poll
        // calls computeScroll to move it on until isDrawerOpen is true.
        TestSupport.startBackend();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, settings).setup();
        TestSupport.waitFor("the drawer", () -> {
            NavigationDrawerFragment.drawerLayout.computeScroll();
            return NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START);
        });
        home.pause().stop();

        // The turn-off hint shows on the first ten cards only.
        for (int shown = 5; shown < 10; shown++) {
            assertEquals(View.VISIBLE, openCard().llTurnOffFeature.getVisibility());
        }
        assertEquals(View.GONE, openCard().llTurnOffFeature.getVisibility());
    }

    @Test
    public void newsShowsOnceADayAndOnlyWhileOn() {
        savePlaceWithForecast();
        assertEquals(DailyNewsDIalogActivity.class.getName(), screenOn().getComponent().getClassName());
        // The card is opened so that today is recorded before the second screen-on.
        openCard();
        assertEquals(today(), shownDay());
        // Same day: a second screen-on starts nothing.
        assertNull(screenOn());

        // The card was last shown yesterday.
        SharedPreference.setString(app, "com.utilityFLAG_SHOW_WEATHER_NEWS",
                UtilsLib.getDateTime(System.currentTimeMillis() - 24 * 3600 * 1000L, "dd/MM/yyyy"));
        // With yesterday stored, the card is due again, yet while the news is off a screen-on
        // still starts nothing.
        WeatherNewsManager.setWeatherNewsEnabled(app, false);
        assertNull(screenOn());
        WeatherNewsManager.setWeatherNewsEnabled(app, true);
        assertEquals(DailyNewsDIalogActivity.class.getName(), screenOn().getComponent().getClassName());
    }

    @Test
    public void cardClosesAtOnceInTheForegroundOrWithoutAPlace() {
        savePlaceWithForecast();
        // Marks the app as in the foreground: the card closes before inflating its view and
        // records no day.
        BaseApplication.setInitialized();
        DailyNewsDIalogActivity card = openCard();
        assertTrue(card.isFinishing());
        assertNull(card.weatherView);
        assertEquals("", shownDay());

        BaseApplication.clearInitialized();
        // removeDataBase(app, 0) is relied on here to leave no saved place. With the app back in
        // the background, the card still closes at once.
        Preference.removeDataBase(app, 0);
        assertTrue(openCard().isFinishing());
    }
}
