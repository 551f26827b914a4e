package com.brisatix.weather.forecast.daily.fragments;

import static com.brisatix.weather.forecast.daily.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brisatix.weather.forecast.daily.MainActivity;
import com.brisatix.weather.forecast.daily.TestSupport;
import com.brisatix.weather.forecast.daily.adapters.DetailsAdapter;
import com.brisatix.weather.forecast.daily.adapters.WeatherPagerAdapter;
import com.brisatix.weather.forecast.daily.database.ApplicationModules;
import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.brisatix.weather.forecast.daily.models.Location.Geometry;
import com.brisatix.weather.forecast.daily.models.Location.Location;
import com.brisatix.weather.forecast.daily.models.weather.Currently;
import com.brisatix.weather.forecast.daily.models.weather.DataDay;
import com.brisatix.weather.forecast.daily.models.weather.DataHour;
import com.brisatix.weather.forecast.daily.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.weather.AdType;
import com.forecast.brisatix.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.utility.SharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

/**
 * The weather page, its detail dialogs and detail lists, against the backend stand-in with the
 * current location (New York) as the only address: the pager holds its page, the ad page and the
 * two wrap-around copies.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherPagesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ViewPager pager;

    @Before
    public void setUp() {
        TestSupport.startBackend();
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        Address newYork = new Address("New York,United States", false);
        newYork.setGeometry(new Geometry(new Location(40.7128, -74.006)));
        PreferenceHelper.saveObjectSPR(newYork, "KEY_OBJECT_ADDRESS", context);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void thePageAndTheCurrentConditionsDialogShowTheRainChanceAndTheWindApart() {
        start();
        Currently now = weather().getCurrently();
        View page = page(1);
        assertEquals(text(page, R.id.tv_chance_of_rain), text(page, R.id.tv_rain_probability));
        assertEquals(wind(now, "Kmh"), text(page, R.id.tvWind));
        SharedPreference.setString(context, "WIND_SPEED_UNIT", "Ms");
        AdType.WeatherDataCache.refresh();
        assertEquals(text(page, R.id.tv_chance_of_rain), text(page, R.id.tv_rain_probability));
        assertEquals(wind(now, "Ms"), text(page, R.id.tvWind));

        page.findViewById(R.id.tv_detail_currently).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog, R.id.tv_rain_probability).endsWith(" " + (int) (Float.parseFloat(now.getPrecipProbability()) * 100) + "%"));
        assertEquals(wind(now, "Ms"), text(dialog, R.id.tvWind));
    }

    @Test
    public void theHourlyDetailsKeepTheDaysMoonPhaseWhenASettingChanges() {
        start();
        DataDay today = weather().getDaily().getData().get(0);
        page(1).findViewById(R.id.llMoreHour).performClick();
        idle();
        ListView hours = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.lvHour);
        String moon = context.getString(R.string.lbl_moon_phases).replace(":", " ")
                + WeatherUtils.getMoonPhaseName(Double.parseDouble(today.getMoonPhase()), context);
        AdType.WeatherDataLoader.refresh();
        assertEquals(moon, text(hours.getAdapter().getView(0, null, hours), R.id.tv_moon_phases));
    }

    @Test
    public void aRecycledDetailRowShowsTheRainIconAfterTheSnowIcon() {
        start();
        WeatherEntity weather = weather();
        ArrayList<Object> hours = new ArrayList<>();
        ArrayList<Object> days = new ArrayList<>();
        for (String type : new String[]{"snow", "rain"}) {
            hours.add(withPrecipType(weather.getHourly().getData().get(0), type));
            days.add(withPrecipType(weather.getDaily().getData().get(0), type));
        }
        ListView parent = new ListView(main);
        for (String itemType : new String[]{AdType.TYPE_HOUR, AdType.TYPE_DAY}) {
            DetailsAdapter adapter = new DetailsAdapter(main, hours, days, weather.getTimezone(), 0, itemType, false, false);
            View row = adapter.getView(0, null, parent);
            assertEquals(R.drawable.ic_snow_probability, icon(row));
            assertEquals(itemType, R.drawable.ic_rain_probability, icon(adapter.getView(1, row, parent)));
        }
    }

    @Test
    public void theItemDialogShowsTheHoursTemperatureAfterADay() {
        start();
        WeatherEntity weather = weather();
        DataHour hour = weather.getHourly().getData().get(3);
        WeatherDetailDialogs dialogs = new WeatherDetailDialogs();
        dialogs.showDayOrHourItem(main, weather.getDaily().getData().get(1), null, 0, weather.getTimezone(), "0");
        dialogs.showDayOrHourItem(main, null, hour, 0, weather.getTimezone(), "0");
        TextView temperature = ShadowDialog.getLatestDialog().findViewById(R.id.tvTemperature);
        assertEquals(View.VISIBLE, temperature.getVisibility());
        assertEquals(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hour.getTemperature()))), temperature.getText().toString());
    }

    @Test
    public void theOnlyPageIsRefreshedWhenItIsAskedTo() {
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, context);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        pager = main.findViewById(R.id.pager);
        waitFor("the one page", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1 && page(0) != null);
        ViewGroup ads = page(0).findViewById(R.id.ll_native_home_page);
        View ad = ads.getChildAt(0);
        ((WeatherPagerAdapter) pager.getAdapter()).refreshFragment(0);
        assertNotSame("the ad loaded again", ad, ads.getChildAt(0));
        assertEquals(View.VISIBLE, page(0).findViewById(R.id.ll_adsview).getVisibility());
        assertEquals(context.getString(R.string.txt_advertisement), text(main.getWindow().getDecorView(), R.id.tvTitle));
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        pager = main.findViewById(R.id.pager);
        waitFor("the first page", () -> main.findViewById(R.id.progress_loading).getVisibility() == View.GONE
                && weather() != null && page(1) != null
                && String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(weather().getCurrently().getTemperature())))
                .equals(text(page(1), R.id.tvTemperature)));
    }

    private WeatherEntity weather() {
        return ApplicationModules.getInstants().getWeatherData(context, "40.7128,-74.006");
    }

    private View page(int position) {
        return ((HomeWeatherFragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private String wind(Currently now, String unit) {
        String speed = "Ms".equals(unit) ? Math.round(WeatherUtils.toMs(now.getWindSpeed())) + " " + context.getString(R.string.distance_ms)
                : Math.round(WeatherUtils.toKmh(now.getWindSpeed())) + " " + context.getString(R.string.distance_km);
        return speed + ", " + WeatherUtils.getWindDirection(now.getWindBearing(), context);
    }

    private static <T> T withPrecipType(T item, String type) {
        Gson gson = new Gson();
        JsonObject json = gson.toJsonTree(item).getAsJsonObject();
        json.addProperty("precipType", type);
        return gson.fromJson(json, (Class<T>) item.getClass());
    }

    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.ivIconRainChanceDetail)).getDrawable()).getCreatedFromResId();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
