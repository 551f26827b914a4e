/*
 * Drives MainActivity under Robolectric through its pages, sub-screens, dialogs, drawer, ads and
 * unit settings. Each shown value is checked against the forecast cached for that page's address.
 * setUp stores the current location and two saved places before every test. start() then builds
 * the activity and waits until the splash is gone and page 1 shows its forecast, and most tests
 * rely on that order. Background work and animations are advanced by hand: waitFor waits on a
 * named condition, idle() runs the main looper, settled() and settledDrawer() step scrolls along,
 * and runAll() runs queued AsyncTask work.
 */
package com.brisatix.weather.forecast.daily;

import static com.brisatix.weather.forecast.daily.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brisatix.weather.forecast.daily.activities.MyLocationActivity;
import com.brisatix.weather.forecast.daily.adapters.DetailsAdapter;
import com.brisatix.weather.forecast.daily.adapters.WeatherPagerAdapter;
import com.brisatix.weather.forecast.daily.database.ApplicationModules;
import com.brisatix.weather.forecast.daily.database.Preference;
import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.fragments.DailyListFragment;
import com.brisatix.weather.forecast.daily.fragments.DayDetailFragment;
import com.brisatix.weather.forecast.daily.fragments.HomeWeatherFragment;
import com.brisatix.weather.forecast.daily.fragments.HourlyWeatherFragment;
import com.brisatix.weather.forecast.daily.fragments.WeatherDetailDialogs;
import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.brisatix.weather.forecast.daily.models.Location.Geometry;
import com.brisatix.weather.forecast.daily.models.Location.Location;
import com.brisatix.weather.forecast.daily.models.weather.Currently;
import com.brisatix.weather.forecast.daily.models.weather.DataDay;
import com.brisatix.weather.forecast.daily.models.weather.DataHour;
import com.brisatix.weather.forecast.daily.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.daily.network.RequestType;
import com.brisatix.weather.forecast.daily.radar.RadarActivity;
import com.brisatix.weather.forecast.daily.service.LocationService;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.weather.AppGlobals;
import com.brisatix.weather.forecast.daily.widget_guide.AppWidgetsGuideActivity;
import com.forecast.brisatix.R;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.gms.ads.AdView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.DecimalFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The home screen's jobs as a user runs them, against the backend stand-in: the current location
 * (New York) and two saved places, so the pager holds 3 weather pages, the ad page and the two
 * wrap-around copies.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Formatted addresses as the pages' titles show them. Tests compare against these exact
     * strings, commas and spacing included.
     */
    private static final String NEW_YORK = "New York,United States";
    private static final String PARIS = "Paris, Île-de-France, France";
    private static final String LONDON = "London, England, United Kingdom";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so that tearDown can take the activity through pause, stop and destroy. It stays null
     * when a test never builds the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ViewPager pager;

    @Before
    public void setUp() {
        // Runs before any preference is written, so that every test starts with a live backend
        // before the activity asks for data.
        TestSupport.startBackend();
        // These preferences must be in place before start(), because the activity reads them while
        // it sets up. The resulting address list is New York (current), then Paris, then London.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        PreferenceHelper.saveObjectSPR(address(NEW_YORK, 40.7128, -74.006), "KEY_OBJECT_ADDRESS", context);
        Preference.addAddress(context, address(PARIS, 48.8566, 2.3522));
        Preference.addAddress(context, address(LONDON, 51.5074, -0.1278));
    }

    @After
    public void tearDown() {
        // Tests that build no activity leave controller null, so there is nothing to take down.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void everyPageShowsItsForecastAndItsAddressAsTitle() {
        start();
        // Positions 1 to 3 are the weather pages and 4 is the ad page. Positions 0 and 5 are the
        // wrap-around copies of 4 and 1, as the wrap test below confirms.
        assertEquals(6, pager.getAdapter().getCount());
        for (int position = 1; position <= 3; position++) {
            select(position);
            // Page p shows address p − 1, because position 0 is taken by the copy of the ad page.
            // For example, page 2 shows index 1, Paris.
            Address address = ApplicationModules.getAddressList(context).get(position - 1);
            assertEquals(address.getFormatted_address(), title());
            WeatherEntity weather = cached(address);
            Currently now = weather.getCurrently();
            DataDay today = weather.getDaily().getData().get(0);
            View page = page(position);
            // The cached forecast is in °F, while the page shows °C by default, so the expected
            // text goes through celsius(). For example, a minimum of 50°F is expected as "10".
            assertEquals(celsius(today.getTemperatureMin()), text(page, R.id.tvMinTemperature));
            assertEquals(celsius(today.getTemperatureMax()), text(page, R.id.tvMaxTemperature));
            assertEquals(now.getSummary(), text(page, R.id.tvSummary));
            // Humidity is stored as a fraction and shown as a rounded percent. For example, 0.634
            // becomes "63%".
            assertEquals(Math.round(now.getHumidity() * 100) + "%", text(page, R.id.tvHumidity));
            // Under the default pressure unit the stored value is shown unchanged, only rounded,
            // with the mbar label.
            assertEquals(Math.round(now.getPressure()) + " " + context.getString(R.string.unit_mbar), text(page, R.id.tvPressure));
            assertEquals(WeatherUtils.getMoonPhaseName(Double.parseDouble(today.getMoonPhase()), context), text(page, R.id.tv_moon_phases));
            assertEquals(24, ((RecyclerView) page.findViewById(R.id.rvHour)).getAdapter().getItemCount());
            LineChart hourlyChart = page.findViewById(R.id.line_chart_hourly);
            // The hourly chart gets its data only after a background step, so its entry count can
            // be read only once the data is set.
            waitFor("the hourly chart, drawn after a background step", () -> hourlyChart.getData() != null);
            assertEquals(24, hourlyChart.getData().getDataSetByIndex(0).getEntryCount());
            // The day strip and the daily chart each hold one item per day of the cached forecast.
            assertEquals(weather.getDaily().getData().size(), ((RecyclerView) page.findViewById(R.id.rvDay)).getAdapter().getItemCount());
            assertEquals(weather.getDaily().getData().size(), ((RecyclerView) page.findViewById(R.id.rvChartDaily)).getAdapter().getItemCount());
        }
        pager.setCurrentItem(4);
        // The ad page is told apart by its ad view being visible while the weather layout is
        // hidden.
        waitFor("the ad page", () -> page(4).findViewById(R.id.ll_adsview).getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.txt_advertisement), title());
        assertEquals(View.GONE, page(4).findViewById(R.id.ll_home_weather).getVisibility());
    }

    @Test
    public void swipingPastEitherEndWrapsAround() {
        start();
        // Smoothly scrolling to copy position 0 must make the pager jump to the real ad page at 4.
        // settled() is evaluated first on each poll so that the scroll keeps advancing.
        pager.setCurrentItem(0, true);
        waitFor("the jump from the copy of the ad page", () -> settled() && pager.getCurrentItem() == 4);
        assertEquals(context.getString(R.string.txt_advertisement), title());
        // Position 5 is the copy of the first page, so the pager has to land on 1 with New York's
        // title.
        pager.setCurrentItem(5, true);
        waitFor("the jump from the copy of the first page", () -> settled() && pager.getCurrentItem() == 1);
        assertEquals(NEW_YORK, title());
        waitFor("the first page again", () -> shown(1));
        View indicator = main.findViewById(R.id.indicatorHome);
        // The indicator is measured with no constraints, so its width is exactly what its own
        // drawing needs.
        indicator.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        float radius = 5 * context.getResources().getDisplayMetrics().density;
        // Dots are counted for the 3 weather pages plus the ad page, but not for the copies. At
        // density 1, radius is 5 px: 4 diameters (40) plus 3 gaps of one radius (15) plus 2 makes
        // 57.
        assertEquals("one dot a page", (int) (4 * 2 * radius + 3 * radius + 2), indicator.getMeasuredWidth());
    }

    @Test
    public void aPageKeepsItsForecastHalfAnHourAndPullToRefreshAQuarter() {
        start();
        List<Address> addresses = ApplicationModules.getAddressList(context);
        // Paris is aged 29 minutes, just under the half-hour limit, so its page must show the
        // marked copy. London is aged 31 minutes, just over the limit, so its page must fetch
        // again.
        storeAged(addresses.get(1), 29);
        storeAged(addresses.get(2), 31);
        pager.setCurrentItem(2);
        // The summary "Cached" comes only from storeAged, so it shows that the page used the
        // stored forecast.
        waitFor("Paris from its cache", () -> "Cached".equals(text(page(2), R.id.tvSummary)));
        pager.setCurrentItem(3);
        // An empty summary means the page has not rendered yet. Both checks are needed to tell a
        // fresh fetch from a blank page.
        waitFor("London from the backend", () -> !text(page(3), R.id.tvSummary).isEmpty()
                && !"Cached".equals(text(page(3), R.id.tvSummary)));
        // The fetched forecast replaces the aged one under London's key, so the cache and the page
        // must agree.
        assertEquals(cached(addresses.get(2)).getCurrently().getSummary(), text(page(3), R.id.tvSummary));

        // A pull to refresh on a forecast 10 minutes old, under a quarter hour, must keep it. The
        // overlay must still close and the marked summary stay.
        storeAged(addresses.get(0), 10);
        select(1);
        fragment(1).onRefresh();
        waitFor("the refresh", () -> overlay() == View.GONE);
        assertEquals("Cached", text(page(1), R.id.tvSummary));
        pager.setCurrentItem(2);
        // Paris's entry was fetched again when the pager showed it. storeAged is not called again
        // here, so this refresh can take a fresh forecast from the backend.
        fragment(2).onRefresh();
        // The loading overlay appears at once when a refresh goes to the network, before any
        // looper work runs.
        assertEquals(View.VISIBLE, overlay());
        waitFor("Paris refreshed from the backend", () -> !"Cached".equals(text(page(2), R.id.tvSummary)));
        waitFor("the end of the refresh", () -> overlay() == View.GONE);
        // The swipe layout's spinner must stop along with the overlay, or the page would stay
        // stuck in the refreshing state.
        assertFalse(((SwipeRefreshLayout) page(2).findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void pullToRefreshOfflineSaysSoAndFreesTheScreen() {
        start();
        // Aged 20 minutes, past the quarter hour, so the refresh tries the network, which is
        // removed on the next line.
        storeAged(ApplicationModules.getAddressList(context).get(0), 20);
        // A null active network is how the connectivity check sees being offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        fragment(1).onRefresh();
        // The toast is the only sign of the failed refresh. The overlay and spinner checks below
        // make sure the screen was released afterwards.
        waitFor("the offline toast", () -> context.getString(R.string.network_not_found).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, overlay());
        assertFalse(((SwipeRefreshLayout) page(1).findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void theLocationButtonAsksForPermissionThenGpsAndFallsBackToTheIpLookup() {
        // Paris is stored as the current address, so a later switch to the IP location's New York
        // can be seen.
        PreferenceHelper.saveObjectSPR(address("Paris,France", 48.8566, 2.3522), "KEY_OBJECT_ADDRESS", context);
        start();
        View locationButton = main.findViewById(R.id.ivLocation);
        locationButton.performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Denial is delivered by hand with the request code that the activity used, and must lead
        // to the IP lookup instead of GPS.
        main.onRequestPermissionsResult(1004, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        waitFor("the IP location's page", () -> NEW_YORK.equals(title()) && shown(1));
        Address current = ApplicationModules.getCurrentAddress(context);
        assertEquals(NEW_YORK, current.getFormatted_address());
        // The latitude is compared to 0.01, loose enough for any rounding of the IP location.
        assertEquals(40.71, current.getGeometry().getLocation().getLat(), 0.01);

        // With permission granted and GPS off, the button must show a dialog. Its negative button
        // again falls back to the IP lookup, which is why Paris is stored once more first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        PreferenceHelper.saveObjectSPR(address("Paris,France", 48.8566, 2.3522), "KEY_OBJECT_ADDRESS", context);
        locationButton.performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the IP location again", () -> NEW_YORK.equals(ApplicationModules.getCurrentAddress(context).getFormatted_address()));

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationButton.performClick();
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // With GPS on, the button only schedules LocationService as a job. The first pending job
        // is taken to be that one.
        assertEquals(LocationService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
    }

    @Test
    public void theMoreButtonsAndTheDayStripOpenTheirListsAndBackRestoresThePage() {
        start();
        WeatherEntity weather = cached(ApplicationModules.getAddressList(context).get(0));
        page(1).findViewById(R.id.llMoreHour).performClick();
        // Idling runs the fragment transaction that the click queued, so the sub-screen is in the
        // container before it is read.
        idle();
        ListView dayHours = subScreen(DayDetailFragment.class).findViewById(R.id.lvHour);
        assertEquals(24, dayHours.getAdapter().getCount());
        // A temperature setting change makes the rows redraw. The moon phase label must survive
        // that redraw with its colon replaced by a space.
        AppGlobals.TemperatureUnitNotifier.refresh();
        assertEquals("the day's moon phase after a setting change", context.getString(R.string.lbl_moon_phases).replace(":", " ")
                + WeatherUtils.getMoonPhaseName(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase()), context),
                text(dayHours.getAdapter().getView(0, null, dayHours), R.id.tv_moon_phases));
        // The drawer is locked closed while a sub-screen is open. assertHome checks that it is
        // unlocked again.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer().getDrawerLockMode(GravityCompat.START));
        back();
        assertHome();

        page(1).findViewById(R.id.llMoreDay).performClick();
        idle();
        View dailyList = subScreen(DailyListFragment.class);
        assertEquals(weather.getDaily().getData().size(), ((ListView) dailyList.findViewById(R.id.lvDay)).getAdapter().getCount());
        // The daily list is closed through its own toolbar's navigation button rather than the
        // back key.
        navigationButton(dailyList.findViewById(R.id.toolbar_daily)).performClick();
        idle();
        assertHome();

        RecyclerView days = page(1).findViewById(R.id.rvDay);
        // A tap on the third day of the strip opens that day's hours, whose first hour starts at
        // the day's own time.
        days.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.rl_day_of_week).performClick();
        idle();
        ListView hours = subScreen(HourlyWeatherFragment.class).findViewById(R.id.lvHour);
        waitFor("the day's hours", () -> hours.getAdapter() != null && hours.getAdapter().getCount() == 24);
        long day = weather.getDaily().getData().get(2).getTime();
        assertEquals(day, ((DataHour) hours.getAdapter().getItem(0)).getTime());
        // Hourly data is cached under "lat,lng,dayTime". Only New York's key is filled, which
        // shows that the fetch used the shown page's address.
        assertNotNull(ApplicationModules.getInstants().getHourlyWeatherData(context, "40.7128,-74.006," + day));
        assertNull(ApplicationModules.getInstants().getHourlyWeatherData(context, "48.8566,2.3522," + day));
        back();
        assertHome();
    }

    @Test
    public void theDetailButtonsAndTheListRowsOpenTheirDialogs() {
        start();
        WeatherEntity weather = cached(ApplicationModules.getAddressList(context).get(0));
        Currently now = weather.getCurrently();
        page(1).findViewById(R.id.tv_detail_currently).performClick();
        assertEquals(celsius(now.getTemperature()), text(shownDialog(), R.id.tvTemperature));
        // The rain probability is stored as text. It is cut, not rounded, to a whole percent; for
        // example, "0.5" ends the line with " 50%".
        assertTrue(text(shownDialog(), R.id.tv_rain_probability).endsWith(" " + (int) (Float.parseFloat(now.getPrecipProbability()) * 100) + "%"));
        // Wind is stored in mph and shown in km/h by default, rounded, followed by the compass
        // direction.
        assertEquals(Math.round(WeatherUtils.toKmh(now.getWindSpeed())) + " " + context.getString(R.string.distance_km) + ", "
                + WeatherUtils.getWindDirection(now.getWindBearing(), context), text(shownDialog(), R.id.tvWind));
        page(1).findViewById(R.id.tv_detail_weather_detail).performClick();
        assertEquals(Math.round(weather.getCurrently().getHumidity() * 100) + "%", text(shownDialog(), R.id.tvHumidity));

        page(1).findViewById(R.id.llMoreHour).performClick();
        idle();
        ListView hours = subScreen(DayDetailFragment.class).findViewById(R.id.lvHour);
        // Rows are built through getView without a layout pass. Tapping the fourth row's detail
        // button must open the dialog for hourly item 3.
        hours.getAdapter().getView(3, null, hours).findViewById(R.id.tv_detail_weather_item).performClick();
        assertEquals(celsius(weather.getHourly().getData().get(3).getTemperature()), text(shownDialog(), R.id.tvTemperature));
        back();
        page(1).findViewById(R.id.llMoreDay).performClick();
        idle();
        ListView days = subScreen(DailyListFragment.class).findViewById(R.id.lvDay);
        days.getAdapter().getView(1, null, days).findViewById(R.id.tv_detail_weather_item).performClick();
        assertEquals(celsius(weather.getDaily().getData().get(1).getTemperatureMax()), text(shownDialog(), R.id.tvMaxTemperature));

        // One dialogs instance showing a day, then an hour.
        WeatherDetailDialogs dialogs = new WeatherDetailDialogs();
        dialogs.showDayOrHourItem(main, weather.getDaily().getData().get(1), null, 0, weather.getTimezone(), "0");
        dialogs.showDayOrHourItem(main, null, weather.getHourly().getData().get(3), 0, weather.getTimezone(), "0");
        assertEquals(View.VISIBLE, shownDialog().findViewById(R.id.tvTemperature).getVisibility());
        assertEquals(celsius(weather.getHourly().getData().get(3).getTemperature()), text(shownDialog(), R.id.tvTemperature));
    }

    @Test
    public void aRecycledDetailRowShowsTheRainIconAfterTheSnowIcon() {
        start();
        WeatherEntity weather = cached(ApplicationModules.getAddressList(context).get(0));
        // Each list holds a snow copy followed by a rain copy of the same first item, so only the
        // precipitation type differs between positions 0 and 1.
        ArrayList<Object> hours = new ArrayList<>();
        ArrayList<Object> days = new ArrayList<>();
        for (String type : new String[]{"snow", "rain"}) {
            hours.add(withPrecipType(weather.getHourly().getData().get(0), type));
            days.add(withPrecipType(weather.getDaily().getData().get(0), type));
        }
        ListView parent = new ListView(main);
        // Both item types go through the same adapter class, so each is checked in turn. The type
        // is used as the assertion message.
        for (String itemType : new String[]{AppGlobals.TYPE_HOUR, AppGlobals.TYPE_DAY}) {
            DetailsAdapter adapter = new DetailsAdapter(main, hours, days, weather.getTimezone(), 0, itemType, false, false);
            View row = adapter.getView(0, null, parent);
            assertEquals(R.drawable.ic_snow_probability, icon(row));
            // Passing row back as convertView makes the adapter reuse it for position 1. The icon
            // must switch from snow to rain instead of keeping the recycled one.
            assertEquals(itemType, R.drawable.ic_rain_probability, icon(adapter.getView(1, row, parent)));
        }
    }

    @Test
    public void backClosesTheSubScreenThenTheDrawerThenAsksBeforeExiting() {
        start();
        page(1).findViewById(R.id.llMoreDay).performClick();
        idle();
        // The first back press only closes the sub-screen and leaves the activity open.
        back();
        assertHome();
        // The main toolbar's navigation button opens the drawer. settledDrawer() advances the
        // slide on every poll until it is fully open.
        navigationButton(main.findViewById(R.id.toolbar)).performClick();
        waitFor("the open drawer", () -> settledDrawer() && drawer().isDrawerOpen(GravityCompat.START));
        back();
        waitFor("the closed drawer", () -> settledDrawer() && !drawer().isDrawerOpen(GravityCompat.START));
        // A third back press, with nothing left to close, must show the exit dialog carrying the
        // shared banner ad instead of finishing at once.
        back();
        Dialog exit = shownDialog();
        assertEquals(AppGlobals.bannerDialogAd, ((ViewGroup) exit.findViewById(R.id.ll_ads_container_exit)).getChildAt(0));
        ((android.support.v7.app.AlertDialog) exit).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the exit", main::isFinishing);
    }

    @Test
    public void theSplashWaitsForTheOpenAppAdAndTheGiftShowsOnceLoaded() {
        // The open-app ad is allowed before the first start and spent once start() has run the
        // splash.
        assertTrue(PreferenceHelper.canShowAdsOPA(context));
        start();
        assertFalse("the open-app ad was shown", PreferenceHelper.canShowAdsOPA(context));
        View gift = main.findViewById(R.id.iv_gift_home);
        assertEquals(View.VISIBLE, gift.getVisibility());
        // The gift button hides itself and spends the gift ad after one tap. Moving to another
        // page must not bring it back.
        gift.performClick();
        idle();
        assertEquals(View.GONE, gift.getVisibility());
        assertFalse("the gift ad was shown", PreferenceHelper.canShowAdsGift(context));
        select(2);
        assertEquals(View.GONE, gift.getVisibility());

        // Page 2 holds a banner ad view in its medium ad slot. The daily list opened from it
        // reuses the shared bottom banner.
        assertTrue(((ViewGroup) page(2).findViewById(R.id.ll_med_ads_home)).getChildAt(0) instanceof AdView);
        page(2).findViewById(R.id.llMoreDay).performClick();
        idle();
        assertEquals(AppGlobals.bannerAd, ((ViewGroup) subScreen(DailyListFragment.class).findViewById(R.id.ll_banner_bottom)).getChildAt(0));
    }

    @Test
    public void aPlaceFoundByNameBecomesANewPageAndATappedOneIsShown() {
        start();
        main.findViewById(R.id.llTitleToolbar).performClick();
        // Tapping the title opens the place list for a result with request code 110. The result is
        // delivered back by hand in returnTo.
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(110, open.requestCode);
        MyLocationActivity locations = Robolectric.buildActivity(MyLocationActivity.class, open.intent).setup().get();
        ((EditText) locations.findViewById(R.id.et_search_location)).setText("rome");
        locations.findViewById(R.id.btn_search_location).performClick();
        ListView results = locations.findViewById(R.id.lv_search_location);
        // The backend answers the search for "rome" with a single place, and tapping its row
        // finishes the place list.
        waitFor("the search result", () -> results.getAdapter().getCount() == 1);
        results.getAdapter().getView(0, null, results).findViewById(R.id.ll_item_search).performClick();
        returnTo(open, locations);
        // The new place is appended after London at position 4. The count grows to 7: 4 weather
        // pages, the ad page and the 2 copies.
        waitFor("Rome's page", () -> pager.getCurrentItem() == 4 && "Rome, Lazio, Italy".equals(title()) && shown(4));
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer().getDrawerLockMode(GravityCompat.START));

        main.findViewById(R.id.navigation_drawer).findViewById(R.id.llLocation).performClick();
        open = shadowOf(main).getNextStartedActivityForResult();
        locations = Robolectric.buildActivity(MyLocationActivity.class, open.intent).setup().get();
        RecyclerView saved = locations.findViewById(R.id.rv_my_location);
        // The second saved row leads to London's page, position 3, without adding a page.
        saved.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ll_my_location).performClick();
        returnTo(open, locations);
        waitFor("London's page", () -> pager.getCurrentItem() == 3 && LONDON.equals(title()) && shown(3));
    }

    @Test
    public void unitSettingsRerenderThePageAndTheDrawerAndSoDoTheDrawersToggles() {
        start();
        Currently now = cached(ApplicationModules.getAddressList(context).get(0)).getCurrently();
        View drawer = main.findViewById(R.id.navigation_drawer);
        drawer.findViewById(R.id.ll_unit_settings).performClick();
        // The unit settings open as a fragment tagged "dialog". Its absence after Done shows that
        // it was dismissed.
        waitFor("the unit settings", () -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        View settings = main.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        settings.findViewById(R.id.tg_temperature).performClick();
        settings.findViewById(R.id.tg_time_format).performClick();
        settings.findViewById(R.id.rl_pressure_format).performClick();
        // The pressure choices appear as a list dialog. Item 1 is the one the assertions below
        // read as inHg.
        RecyclerView choices = ((MaterialDialog) shownDialog()).getRecyclerView();
        waitFor("the pressure units", () -> choices.findViewHolderForAdapterPosition(1) != null);
        choices.findViewHolderForAdapterPosition(1).itemView.performClick();
        settings.findViewById(R.id.btn_done).performClick();
        idle();

        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
        // Fahrenheit is now on, so the temperature is the stored °F value, only rounded.
        assertEquals(String.valueOf(Math.round(now.getTemperature())), text(page(1), R.id.tvTemperature));
        assertEquals("F", text(page(1), R.id.tvTypeTemperature));
        // The 12-hour format shows two-digit hours and minutes followed by AM or PM.
        assertTrue(text(page(1), R.id.tvSunrise).matches("\\d\\d:\\d\\d [AP]M"));
        assertEquals(Math.round(WeatherUtils.toInHg(now.getPressure())) + " " + context.getString(R.string.unit_inHg),
                text(page(1), R.id.tvPressure));
        // The drawer's toggles mirror the settings just chosen.
        assertTrue(((ToggleButton) drawer.findViewById(R.id.tgTemperature)).isChecked());
        assertTrue(((ToggleButton) drawer.findViewById(R.id.tg_time_format_menu)).isChecked());

        // Tapping the drawer toggles back to Celsius and 24-hour must redraw the page without any
        // extra idle.
        drawer.findViewById(R.id.tgTemperature).performClick();
        drawer.findViewById(R.id.tg_time_format_menu).performClick();
        assertEquals(celsius(now.getTemperature()), text(page(1), R.id.tvTemperature));
        assertTrue(text(page(1), R.id.tvSunrise).matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void thePageShowsEachUnitAsTheSettingsChooseIt() {
        start();
        Currently now = cached(ApplicationModules.getAddressList(context).get(0)).getCurrently();
        View page = page(1);
        double wind = now.getWindSpeed();
        // Each row holds the stored unit name, the expected converted speed and its label. Mph is
        // the stored unit, so it takes the raw value.
        Object[][] winds = {{"Kmh", WeatherUtils.toKmh(wind), R.string.distance_km}, {"Ms", WeatherUtils.toMs(wind), R.string.distance_ms},
                {"Knot", WeatherUtils.toKnot(wind), R.string.distance_knot}, {"Fts", WeatherUtils.toFts(wind), R.string.distance_fts},
                {"Mph", wind, R.string.distance_mi}};
        for (Object[] unit : winds) {
            SharedPreference.setString(context, "WIND_SPEED_UNIT", (String) unit[0]);
            // Writing the preference alone does not redraw anything; the notifier's refresh has to
            // be called so that the page shows the new unit.
            AppGlobals.WindSpeedUnitNotifier.refresh();
            assertEquals(Math.round((Double) unit[1]) + " " + context.getString((Integer) unit[2]) + ", "
                    + WeatherUtils.getWindDirection(now.getWindBearing(), context), text(page, R.id.tvWind));
            // The rain probability text must not change with the wind unit and must match the
            // chance-of-rain text.
            assertEquals(text(page, R.id.tv_chance_of_rain), text(page, R.id.tv_rain_probability));
        }
        double pressure = now.getPressure();
        // hPa and mbar both show the stored pressure unchanged. Only mmHg and inHg convert.
        Object[][] pressures = {{"mmHg", WeatherUtils.toMmHg(pressure), R.string.unit_mmHg}, {"inHg", WeatherUtils.toInHg(pressure), R.string.unit_inHg},
                {"hPa", pressure, R.string.unit_hPa}, {"mbar", pressure, R.string.unit_mbar}};
        for (Object[] unit : pressures) {
            SharedPreference.setString(context, "PRESSURE_UNIT", (String) unit[0]);
            AppGlobals.PressureUnitNotifier.refresh();
            assertEquals(Math.round((Double) unit[1]) + " " + context.getString((Integer) unit[2]), text(page, R.id.tvPressure));
        }
        // Up to six decimals with no trailing zeros. For example, 0.0125 shows as "0.0125" and 0
        // shows as "0".
        DecimalFormat decimals = new DecimalFormat("#0.######");
        SharedPreference.setString(context, "PRECIPITATION_UNIT", "in");
        AppGlobals.PrecipitationUnitNotifier.refresh();
        // Inches take the stored intensity as it is, and millimetres convert it.
        assertEquals(decimals.format(now.getPrecipIntensity()) + " " + context.getString(R.string.unit_in), text(page, R.id.tvPrecipitation));
        SharedPreference.setString(context, "PRECIPITATION_UNIT", "mm");
        AppGlobals.PrecipitationUnitNotifier.refresh();
        assertEquals(decimals.format(WeatherUtils.toMm(now.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm),
                text(page, R.id.tvPrecipitation));
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        AppGlobals.TemperatureUnitNotifier.refresh();
        // Under Fahrenheit, dew point and feels-like are the stored values rounded. Under Celsius
        // they go through the conversion.
        assertEquals(String.valueOf(Math.round(now.getDewPoint())), text(page, R.id.tvDewPoint));
        assertEquals(String.valueOf(Math.round(now.getApparentTemperature())), text(page, R.id.tvWillHome));
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
        AppGlobals.TemperatureUnitNotifier.refresh();
        assertEquals(celsius(now.getDewPoint()), text(page, R.id.tvDewPoint));
        assertEquals(celsius(now.getApparentTemperature()), text(page, R.id.tvWillHome));
    }

    @Test
    public void startingOnlineWithoutTheCurrentLocationShowsNoNetworkDialog() {
        // Without the current location, the first page is the first saved place, Paris. Being
        // online means no network dialog is shown.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, context);
        start();
        assertEquals(PARIS, title());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theOnlyPageIsRefreshedWhenItIsAskedTo() {
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, context);
        // With both saved places removed and the current location off, the pager is left with a
        // single page.
        Preference.removeAddressInDB(context, PARIS);
        Preference.removeAddressInDB(context, LONDON);
        // start() cannot be used here, because it waits for page 1, which a one-page pager never
        // has.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        pager = main.findViewById(R.id.pager);
        waitFor("the one page", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1 && page(0) != null);
        ViewGroup ads = page(0).findViewById(R.id.ll_native_home_page);
        View ad = ads.getChildAt(0);
        ((WeatherPagerAdapter) pager.getAdapter()).refreshFragment(0);
        // Refreshing the only page must put a new ad view in its native ad slot rather than keep
        // the old instance.
        assertNotSame("the ad loaded again", ad, ads.getChildAt(0));
        assertEquals(View.VISIBLE, page(0).findViewById(R.id.ll_adsview).getVisibility());
        assertEquals(context.getString(R.string.txt_advertisement), title());
    }

    @Test
    public void theLocationTasksChangeThePagesOnTheMainThreadAndAnUnreadableIpReplyChangesNothing() {
        start();
        List<Runnable> background = new ArrayList<>();
        // AsyncTask work now collects in the list instead of running, so the test chooses when the
        // background part runs and when its result reaches the main thread.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Preference.addAddress(context, address("Rome, Lazio, Italy", 41.9028, 12.4964));
        // The broadcast with this action makes the activity reload its pages. Idling lets the
        // receiver run and queue its task.
        context.sendBroadcast(new Intent("com.droidteam.weather.location.service"));
        idle();
        runAll(background);
        // The background part alone must not touch the pager. The count changes only after the
        // main looper runs the result.
        assertEquals("the pager's list before the main thread has the new one", 6, pager.getAdapter().getCount());
        idle();
        assertEquals(7, pager.getAdapter().getCount());

        // A JSON reply cut off after its first key must leave the current address and the page
        // count as they were.
        main.onRequestSucceeded(RequestType.CURRENT_LOCATION_IP, "{\"country_code\":", "");
        runAll(background);
        idle();
        assertEquals(NEW_YORK, ApplicationModules.getCurrentAddress(context).getFormatted_address());
        assertEquals(7, pager.getAdapter().getCount());
    }

    @Test
    public void theDrawerRowsOpenTheirScreensAndItsTogglesShowTheStoredState() {
        PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "true", context);
        PreferenceHelper.saveBooleanSPR("KEY_HIDE_BG_IMAGE", true, context);
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);
        start();
        View drawer = main.findViewById(R.id.navigation_drawer);
        int[] on = {R.id.tg_alarm, R.id.tg_hide_bg, R.id.tg_time_format_menu};
        int[] off = {R.id.tg_notifi_ongoing, R.id.tg_lock_screen, R.id.tgTemperature};
        for (int id : on) {
            assertTrue(((ToggleButton) drawer.findViewById(id)).isChecked());
        }
        for (int id : off) {
            assertFalse(((ToggleButton) drawer.findViewById(id)).isChecked());
        }

        pager.setCurrentItem(2);
        drawer.findViewById(R.id.llHome).performClick();
        assertEquals(1, pager.getCurrentItem());
        Object[][] screens = {{R.id.llLocation, MyLocationActivity.class}, {R.id.llWeatherRadar, RadarActivity.class},
                {R.id.ll_weather_widgets, AppWidgetsGuideActivity.class}};
        for (Object[] row : screens) {
            drawer.findViewById((Integer) row[0]).performClick();
            assertEquals(((Class<?>) row[1]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        drawer.findViewById(R.id.llShare).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        String[][] links = {{"llRate", "market://details?id=" + context.getPackageName()}, {"llMoreApp", "market://search?q=pub:"},
                {"ll_get_full_version", "market://details?id=" + context.getPackageName() + ".pro"},
                {"llfeedback", "mailto:" + AppGlobals.mailAddress}, {"ll_report_problem", "mailto:" + AppGlobals.mailAddress}};
        for (String[] row : links) {
            drawer.findViewById(context.getResources().getIdentifier(row[0], "id", context.getPackageName())).performClick();
            assertTrue(row[0], shadowOf(main).getNextStartedActivity().getDataString().startsWith(row[1]));
        }
    }

    /**
     * Builds and resumes MainActivity, then waits until the loading overlay and the splash are
     * gone and page 1 shows its forecast.
     */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        pager = main.findViewById(R.id.pager);
        waitFor("the splash and the first page", () -> main.findViewById(R.id.progress_loading).getVisibility() == View.GONE
                && main.findViewById(R.id.rl_splash).getVisibility() == View.GONE && shown(1));
    }

    /** Moves the pager's scroll on, as drawing a frame does. */
    private boolean settled() {
        // Returns true so that it can lead a waitFor condition with &&, advancing the smooth
        // scroll one step on each check.
        pager.computeScroll();
        return true;
    }

    private void select(int position) {
        pager.setCurrentItem(position);
        // setCurrentItem without smooth scrolling switches pages at once. The wait only covers the
        // page getting its forecast.
        waitFor("page " + position, () -> shown(position));
    }

    /** The page at this position shows the cached forecast of its address. */
    private boolean shown(int position) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        // The adapter maps a position to an address index, so copies and real pages resolve to the
        // same address. This holds only while the page shows Celsius, because the expected text
        // goes through celsius().
        WeatherEntity weather = cached(addresses.get(((WeatherPagerAdapter) pager.getAdapter())
                .getAddressIndex(position)));
        View page = page(position);
        // A missing forecast or a page not created yet yields false rather than an error, so this
        // can be polled.
        return weather != null && page != null
                && celsius(weather.getCurrently().getTemperature()).equals(text(page, R.id.tvTemperature));
    }

    /** Runs the background work queued so far on this thread; its results wait for the main looper. */
    private static void runAll(List<Runnable> background) {
        // The queue is copied and cleared before running, so tasks queued during the run stay for
        // a later call instead of changing the list while it is iterated.
        List<Runnable> queued = new ArrayList<>(background);
        background.clear();
        queued.forEach(Runnable::run);
    }

    private void idle() {
        // Advances the paused main looper by 200 ms of its clock, running whatever becomes due,
        // including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private void back() {
        // Both the down and up events are sent, so the activity receives a full back key press.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private int overlay() {
        return main.findViewById(R.id.progress_loading).getVisibility();
    }

    private DrawerLayout drawer() {
        return main.findViewById(R.id.drawer_layout);
    }

    /** Moves the drawer's slide on, as drawing a frame does. */
    private boolean settledDrawer() {
        // Returns true so that it can lead a waitFor condition, advancing the drawer's slide on
        // each check.
        drawer().computeScroll();
        return true;
    }

    private static View navigationButton(Toolbar toolbar) {
        // The toolbar's navigation icon is taken to be its first ImageButton child. A toolbar with
        // none fails the test.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button");
    }

    private View subScreen(Class<? extends Fragment> type) {
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Fails when the container holds another fragment type or is empty, before its view is
        // used.
        assertTrue(type.isInstance(shown));
        return shown.getView();
    }

    /** Back on the page: no sub-screen, the page's title, the menu icon, the drawer free. */
    private void assertHome() {
        // An empty container means that every sub-screen was popped. The title must be back to the
        // first page's address.
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        assertEquals(NEW_YORK, title());
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer().getDrawerLockMode(GravityCompat.START));
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Dialogs that were created but dismissed stay the latest one, so this checks that the
        // dialog is actually on screen.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Stores the first page's forecast under this address, marked and this many minutes old. */
    private void storeAged(Address address, int minutes) {
        // Copies the first page's forecast through Gson so that the cached original stays
        // unchanged. Only the summary is marked.
        WeatherEntity first = cached(ApplicationModules.getAddressList(context).get(0));
        Gson gson = new Gson();
        JsonObject json = gson.toJsonTree(first).getAsJsonObject();
        json.getAsJsonObject("currently").addProperty("summary", "Cached");
        WeatherEntity aged = gson.fromJson(json, WeatherEntity.class);
        // The copy's timestamp is moved back from the first forecast's. For example, 29 minutes
        // takes 1,740,000 ms off.
        aged.setUpdatedTime(first.getUpdatedTime() - minutes * 60000L);
        // Saved under the same "lat,lng" key that cached() reads, so the page for that address
        // finds it.
        ApplicationModules.getInstants().saveWeatherData(context, address.getGeometry().getLocation().getLat()
                + "," + address.getGeometry().getLocation().getLng(), aged);
    }

    private void returnTo(ShadowActivity.IntentForResult open, MyLocationActivity locations) {
        // The place list must have finished on its own before its result code and intent are
        // handed back to MainActivity.
        assertTrue(locations.isFinishing());
        shadowOf(main).receiveResult(open.intent, shadowOf(locations).getResultCode(), shadowOf(locations).getResultIntent());
        idle();
    }

    private HomeWeatherFragment fragment(int position) {
        // Casts whatever the adapter returns for the position, so every position passed in must
        // hold a HomeWeatherFragment, the ad page included.
        return (HomeWeatherFragment) pager.getAdapter().instantiateItem(pager, position);
    }

    private View page(int position) {
        return fragment(position).getView();
    }

    /** The forecast stored for this address, or null. */
    public static WeatherEntity cached(Address address) {
        // The key is the coordinates joined by a comma as Java prints doubles. For example, New
        // York gives "40.7128,-74.006". An address without geometry returns null.
        return address.getGeometry() == null ? null : ApplicationModules.getInstants().getWeatherData(RuntimeEnvironment.getApplication(),
                address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng());
    }

    private String title() {
        // Read from the decor view because the title sits in the toolbar, outside any page.
        return text(main.getWindow().getDecorView(), R.id.tvTitle);
    }

    private static String celsius(double fahrenheit) {
        // Rounds the converted value to a whole number as the page shows it. For example, 68°F
        // gives "20".
        return String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(fahrenheit)));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static <T> T withPrecipType(T item, String type) {
        Gson gson = new Gson();
        JsonObject json = gson.toJsonTree(item).getAsJsonObject();
        json.addProperty("precipType", type);
        // A JSON round trip gives a changed copy of the same class without touching the cached
        // item. The cast to Class<T> is unchecked.
        return gson.fromJson(json, (Class<T>) item.getClass());
    }

    private static int icon(View row) {
        // Returns the resource id that Robolectric records for the icon's drawable, which lets the
        // test compare drawables by resource.
        return shadowOf(((ImageView) row.findViewById(R.id.ivIconRainChanceDetail)).getDrawable()).getCreatedFromResId();
    }

    private static Address address(String name, double lat, double lng) {
        // Builds an address holding only a formatted name and coordinates, which is all that the
        // cache key and the titles use.
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }
}
