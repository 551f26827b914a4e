/*
 * Tests the home-screen widget providers under Robolectric. Each widget is created through
 * ShadowAppWidgetManager, and the WorkQueue shadow captures the work its provider enqueues through
 * JobIntentService. runWidgetService then hands each captured intent to WidgetService's
 * onHandleWork by reflection; that fetches the forecast and stores it under a "lat,lng" key.
 * Widgets are read back from the views the shadow manager inflated, and list rows are rebuilt by
 * creating the RemoteViewsService factories directly. Because redraws are asynchronous, every
 * check that follows an action waits with waitFor instead of assuming order.
 */
package com.brisatix.weather.forecast.daily.widgets;

import static com.brisatix.weather.forecast.daily.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.brisatix.weather.forecast.daily.TestSupport;
import com.brisatix.weather.forecast.daily.activities.SettingActivity;
import com.brisatix.weather.forecast.daily.database.ApplicationModules;
import com.brisatix.weather.forecast.daily.database.Preference;
import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.brisatix.weather.forecast.daily.models.Location.Geometry;
import com.brisatix.weather.forecast.daily.models.Location.Location;
import com.brisatix.weather.forecast.daily.models.weather.Currently;
import com.brisatix.weather.forecast.daily.models.weather.DataDay;
import com.brisatix.weather.forecast.daily.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.daily.receiver.ClockReceiver;
import com.brisatix.weather.forecast.daily.service.WidgetService;
import com.brisatix.weather.forecast.daily.utils.TimeFormatter;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.widgets.hourly.WidgetDailyService;
import com.brisatix.weather.forecast.daily.widgets.hourly.WidgetHourlyService;
import com.brisatix.weather.forecast.daily.widgets.hourly.WidgetProvider_4x4;
import com.brisatix.weather.forecast.daily.widgets.transparent.WidgetTransparentProvider_4x1;
import com.brisatix.weather.forecast.daily.widgets.transparent.WidgetTransparentProvider_4x3;
import com.brisatix.weather.forecast.daily.widgets.transparent.WidgetTransparentProvider_4x4;
import com.brisatix.weather.forecast.daily.widgets.transparent.WidgetTransparentProvider_5x1;
import com.brisatix.weather.forecast.daily.widgets.transparent.WidgetTransparentProvider_5x4;
import com.forecast.brisatix.R;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.LongFunction;

/**
 * The home-screen widget jobs: each widget is created through its provider as a launcher does,
 * against the backend stand-in; WidgetService runs the work its providers enqueue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetJobsTest.WorkQueue.class)
public class WidgetJobsTest {
    /**
     * Storage keys for the two places addPlaces saves, in "lat,lng" form.
     */
    private static final String LONDON = "51.5074,-0.1278";
    private static final String PARIS = "48.8566,2.3522";

    /** Keeps the work that JobIntentService.enqueueWork hands to the job scheduler. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static so the tests can read what the shadow instance recorded; it outlives a test,
         * which is why setUp clears it.
         */
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // The intent is recorded before delegating, so the shadow scheduler still keeps the
            // job as usual.
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    private Context context;
    private AppWidgetManager manager;
    /**
     * Creates the widgets and holds the view inflated for each widget id.
     */
    private ShadowAppWidgetManager widgets;
    /**
     * Null until runWidgetService first runs; that instance is then reused for the rest of the
     * test.
     */
    private WidgetService service;

    @Before
    public void setUp() {
        TestSupport.startBackend();
        context = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(context);
        widgets = shadowOf(manager);
        WorkQueue.work.clear();
        // Robolectric hands an explicit broadcast to every receiver whose filter takes its action,
        // Android only to the named one: the providers keep only their class name's filter.
        for (ShadowApplication.Wrapper wrapper : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())) {
            if (wrapper.broadcastReceiver instanceof AppWidgetProvider) {
                context.unregisterReceiver(wrapper.broadcastReceiver);
                context.registerReceiver(wrapper.broadcastReceiver, new IntentFilter(wrapper.broadcastReceiver.getClass().getName()));
            }
        }
    }

    // ---- Jobs

    @Test
    public void classic5x3ShowsTheLocationsForecastOrTheEmptyLayout() throws Exception {
        // The 12-hour choice is set before the widget exists, so even the empty layout's device
        // clock is expected as "hh:mm a".
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);
        // With no place saved yet, the provider draws the empty layout with the device time.
        int id = widgets.createWidget(WidgetProvider_5x3.class, R.layout.view_widget_empty);
        waitFor("the empty layout's device time", () ->
                showsClock(text(id, R.id.tv_time_widget_empty), time -> UtilsLib.getDateTime(time, "hh:mm a")));

        addPlaces();
        // After places are added, a redraw shows "--" placeholders until the queued fetch for
        // London has run.
        WeatherUtils.updateWidgets(context);
        waitFor("the placeholders", () -> "--".equals(text(id, R.id.tv_widget_temperature)));
        fetchQueuedWork(LONDON);
        waitFor("the forecast", () -> !"--".equals(text(id, R.id.tv_widget_temperature)));

        WeatherEntity weather = forecast(LONDON);
        Currently now = weather.getCurrently();
        DataDay today = weather.getDaily().getData().get(0);
        assertEquals("London", text(id, R.id.tv_widget_address_name));
        // Hour and am/pm sit in separate views; joined they must read like "07:05PM".
        assertTrue(showsClock(text(id, R.id.tv_widget_hour) + text(id, R.id.tv_widget_hour_type), time -> TimeFormatter.formatTime(time, 0, "hh:mma")));
        assertTrue(text(id, R.id.tv_widget_date).endsWith(TimeFormatter.formatTime(context, System.currentTimeMillis(), weather.getTimezone())));
        assertEquals(WeatherUtils.translateSummary(now.getSummary(), context), text(id, R.id.tv_widget_summary));
        assertEquals(Math.round(now.getHumidity() * 100) + "%", text(id, R.id.tv_humidity));
        assertEquals(WeatherUtils.formatUvIndex(context, now.getUvIndex()), text(id, R.id.tv_uv_index));
        // Sunrise and sunset are stored in seconds and multiplied by 1000 to milliseconds, then
        // formatted at offset 0.
        assertEquals(TimeFormatter.formatTime(today.getSunriseTime() * 1000L, 0, "hh:mm a"), text(id, R.id.tv_sunrise));
        assertEquals(TimeFormatter.formatTime(today.getSunsetTime() * 1000L, 0, "hh:mm a"), text(id, R.id.tv_sunset));
        // Stored temperatures are converted by the celsius helper; the unit letter is a separate
        // view.
        assertEquals(celsius(now.getTemperature()) + "C", text(id, R.id.tv_widget_temperature) + text(id, R.id.tv_widget_temp_unit));
        assertEquals(celsius(today.getTemperatureMax()) + "/" + celsius(today.getTemperatureMin()), text(id, R.id.tv_temp_max) + "/" + text(id, R.id.tv_temp_min));
        assertEquals(rain(now), text(id, R.id.tv_rain_probability));
        assertEquals(Math.round(WeatherUtils.toKmh(now.getWindSpeed())) + " " + context.getString(R.string.distance_km), text(id, R.id.tv_wind));
        assertEquals(View.VISIBLE, view(id, R.id.iv_next_widget).getVisibility());
        assertEquals(View.VISIBLE, view(id, R.id.iv_refresh_widget).getVisibility());
        // The list's tag holds the click template that tap() later sends.
        assertTrue(view(id, R.id.widget_hourly_list).getTag() instanceof PendingIntent);

        // Tapping the widget body opens SettingActivity with the place's name in the
        // KEY_LOCATION_WIDGET extra.
        view(id, R.id.rl_widget).performClick();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("London", settings.getStringExtra("KEY_LOCATION_WIDGET"));
    }

    @Test
    public void hourly4x4ShowsChanceOfRainAndHumidity() throws Exception {
        // Places are added before the widget is created, so its first drawing already queues
        // London's fetch.
        addPlaces();
        int id = widgets.createWidget(WidgetProvider_4x4.class, R.layout.view_widget_empty);
        fetchQueuedWork(LONDON);
        // text() is null while the humidity view is not in the current layout, hence the null
        // check.
        waitFor("the forecast", () -> text(id, R.id.tv_widget_humidity) != null && !text(id, R.id.tv_widget_humidity).isEmpty());

        WeatherEntity weather = forecast(LONDON);
        Currently now = weather.getCurrently();
        assertEquals("London", text(id, R.id.tv_widget_address_name));
        assertTrue(showsClock(text(id, R.id.tv_widget_hour), time -> TimeFormatter.formatTime(time, 0, "HH:mm")));
        assertEquals(rain(now), text(id, R.id.tv_widget_chance_of_rain));
        assertEquals(Math.round(now.getHumidity() * 100) + "%", text(id, R.id.tv_widget_humidity));
        assertEquals(celsius(now.getTemperature()), text(id, R.id.tv_widget_temperature));
        assertEquals(celsius(weather.getDaily().getData().get(0).getTemperatureMax()), text(id, R.id.tv_widget_temperature_max));
    }

    @Test
    public void transparent4x1And5x1ShowTheCurrentWeatherOrLocationNotFound() throws Exception {
        // Both widgets are created before any place exists, so each shows "location not found".
        int small = widgets.createWidget(WidgetTransparentProvider_4x1.class, R.layout.view_widget_empty);
        int wide = widgets.createWidget(WidgetTransparentProvider_5x1.class, R.layout.view_widget_empty);
        for (int id : new int[]{small, wide}) {
            waitFor("location not found", () -> context.getString(R.string.lbl_location_not_found).equals(text(id, R.id.tv_address_name)));
        }

        addPlaces();
        // The explicit update queues London's fetch for the widgets that are already placed.
        WeatherUtils.updateWidgets(context);
        fetchQueuedWork(LONDON);
        Currently now = forecast(LONDON).getCurrently();
        for (int id : new int[]{small, wide}) {
            waitFor("the forecast", () -> celsius(now.getTemperature()).equals(text(id, R.id.tv_temp)));
            assertEquals("London", text(id, R.id.tv_address_name));
            assertEquals(WeatherUtils.translateSummary(now.getSummary(), context), text(id, R.id.tv_summary));
            assertEquals(celsius(forecast(LONDON).getDaily().getData().get(0).getTemperatureMin()), text(id, R.id.tv_temp_min));
            assertTrue(showsClock(text(id, R.id.tv_time), time -> TimeFormatter.formatTime(time, 0, "HH:mm")));
            assertEquals(View.VISIBLE, view(id, R.id.iv_refresh_widget).getVisibility());
        }
    }

    @Test
    public void transparent4x3And4x4And5x4AddDetailsAndLists() throws Exception {
        addPlaces();
        // Three transparent sizes share one London fetch.
        int[] ids = {widgets.createWidget(WidgetTransparentProvider_4x3.class, R.layout.view_widget_empty),
                widgets.createWidget(WidgetTransparentProvider_4x4.class, R.layout.view_widget_empty),
                widgets.createWidget(WidgetTransparentProvider_5x4.class, R.layout.view_widget_empty)};
        fetchQueuedWork(LONDON);
        Currently now = forecast(LONDON).getCurrently();
        DataDay today = forecast(LONDON).getDaily().getData().get(0);
        for (int id : ids) {
            waitFor("the forecast", () -> celsius(now.getTemperature()).equals(text(id, R.id.tv_temp)));
            assertEquals(Math.round(now.getHumidity() * 100) + "%", text(id, R.id.tv_humidity));
            assertEquals(WeatherUtils.formatUvIndex(context, now.getUvIndex()), text(id, R.id.tv_uv_index));
            assertEquals(rain(now), text(id, R.id.tv_rain_probability));
            assertEquals(Math.round(WeatherUtils.toKmh(now.getWindSpeed())) + " " + context.getString(R.string.distance_km), text(id, R.id.tv_wind));
            // The moon phase is stored as a string, parsed to a double and mapped to an icon
            // resource.
            assertEquals(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(today.getMoonPhase())),
                    shadowOf(((ImageView) view(id, R.id.iv_moon_phases)).getDrawable()).getCreatedFromResId());
            assertTrue(view(id, R.id.widget_daily_list).getTag() instanceof PendingIntent);
            // The hourly list's empty view must be set to the widget's empty view.
            assertEquals(view(id, R.id.widget_empty_view), ((AdapterView<?>) view(id, R.id.widget_hourly_list)).getEmptyView());
        }
    }

    @Test
    public void arrowsStepThroughTheLocationsPerWidgetWithWrapAround() throws Exception {
        addPlaces();
        // Both widgets start on position 0, London.
        int[] ids = widgets.createWidgets(WidgetProvider_5x3.class, R.layout.view_widget_empty, 2);
        fetchQueuedWork(LONDON);
        for (int id : ids) {
            waitFor("London on both widgets", () -> "London".equals(text(id, R.id.tv_widget_address_name)));
        }

        // Next is tapped on the first widget only; Paris has no cached forecast yet, so a fetch is
        // queued.
        view(ids[0], R.id.iv_next_widget).performClick();
        waitFor("Paris's fetch", () -> !WorkQueue.work.isEmpty());
        fetchQueuedWork(PARIS);
        waitFor("Paris on the first widget", () -> "Paris".equals(text(ids[0], R.id.tv_widget_address_name)));
        // The position is stored per widget: the first is at 1 while the second stays on London.
        assertEquals(1, WidgetPreferences.getWidgetAddressPosition(context, ids[0]));
        assertEquals("London", text(ids[1], R.id.tv_widget_address_name));

        // From Paris, the last of two places, Next wraps to position 0; London is cached, so no
        // fetch has to run.
        view(ids[0], R.id.iv_next_widget).performClick();
        waitFor("the wrap to London", () -> "London".equals(text(ids[0], R.id.tv_widget_address_name)));
        // Previous from position 0 wraps back to the last place, Paris.
        view(ids[0], R.id.iv_previous_widget).performClick();
        waitFor("the wrap back to Paris", () -> "Paris".equals(text(ids[0], R.id.tv_widget_address_name)));
        assertEquals(PARIS, WidgetPreferences.getWidgetAddressId(context, ids[0]));
    }

    @Test
    public void refreshButtonSpinsFetchesAndFallsBackToTheCacheOnFailure() throws Exception {
        addPlaces();
        int id = widgetWithForecast();
        // Aging the forecast by 31 minutes makes any new fetch show a later update time.
        long staleTime = age(LONDON);

        view(id, R.id.iv_refresh_widget).performClick();
        waitFor("the spinner", () -> spinning(id));
        // The refresh's work names the place by its key in the ADDRESS_ENTITY_ID extra.
        assertTrue(WorkQueue.work.stream().anyMatch(work -> LONDON.equals(work.getStringExtra("ADDRESS_ENTITY_ID"))));
        runWidgetService();
        waitFor("a new forecast and no spinner", () -> forecast(LONDON).getUpdatedTime() > staleTime && !spinning(id));

        long cachedTime = age(LONDON);
        // The backend URL system property is pointed where no server answers, so the next fetch
        // fails.
        System.setProperty("weather.backend.url", "http://127.0.0.1:1");
        view(id, R.id.iv_refresh_widget).performClick();
        waitFor("the spinner", () -> spinning(id));
        runWidgetService();
        waitFor("the cached copy and no spinner", () -> !spinning(id));
        // After the failed fetch the cached copy and its update time stay, and the spinner is
        // cleared anyway.
        assertEquals(cachedTime, forecast(LONDON).getUpdatedTime());
        assertEquals(celsius(forecast(LONDON).getCurrently().getTemperature()), text(id, R.id.tv_widget_temperature));
    }

    @Test
    public void forecastThirtyMinutesOldIsFetchedAgain() throws Exception {
        addPlaces();
        int id = widgetWithForecast();
        // A redraw of a fresh forecast must queue no fetch.
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);
        WeatherUtils.updateWidgets(context);
        waitFor("the redraw", () -> !text(id, R.id.tv_widget_hour_type).isEmpty());
        assertTrue(WorkQueue.work.isEmpty());

        // Aging the forecast to 31 minutes makes the next update queue a fetch.
        long staleTime = age(LONDON);
        WeatherUtils.updateWidgets(context);
        waitFor("the automatic fetch", () -> !WorkQueue.work.isEmpty());
        // The automatic fetch carries the whole Address as the serializable ADDRESS_ENTITY extra.
        assertEquals("London", ((Address) WorkQueue.work.get(0).getSerializableExtra("ADDRESS_ENTITY")).getFormatted_address());
        runWidgetService();
        waitFor("the new forecast", () -> forecast(LONDON).getUpdatedTime() > staleTime);
    }

    @Test
    public void tappingAListRowMovesThatListToItsNextPage() throws Exception {
        addPlaces();
        int id = widgetWithForecast();
        RemoteViewsService.RemoteViewsFactory hourly = factory(WidgetHourlyService.class, id);
        RemoteViewsService.RemoteViewsFactory daily = factory(WidgetDailyService.class, id);
        // A page holds five rows: the first shows hours 0 to 4 and days 0 to 4.
        assertEquals(hours(0), rows(hourly, R.id.tv_day_item_widget_hourly));
        assertEquals(days(0), rows(daily, R.id.tv_day_item_widget_hourly));

        // A tap on the hourly list advances only that list; the daily list stays on its first
        // page.
        tap(id, R.id.widget_hourly_list, hourly, daily);
        assertEquals(hours(5), rows(hourly, R.id.tv_day_item_widget_hourly));
        assertEquals(days(0), rows(daily, R.id.tv_day_item_widget_hourly));
    }

    @Test
    public void optionsChangeStoresTheHeightAndDrawsTheSizeVariant() throws Exception {
        addPlaces();
        int id = widgets.createWidget(WidgetProvider_5x3.class, R.layout.view_widget_empty);
        // drawnLayout reads the layout of the last RemoteViews the shadow was given.
        waitFor("the first drawing", () -> drawnLayout(id) == R.layout.view_widget_5x3);

        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 400);
        // A height of 420 is above the 415 the sizing rules below tie to the note8 layout for
        // three rows.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 420);
        manager.updateAppWidgetOptions(id, options);
        waitFor("the note8 variant", () -> drawnLayout(id) == R.layout.view_widget_5x3_note8);
        // For the 5x3 widget the height is stored under the three-row key.
        assertEquals(420, SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 0));
        assertTrue(WidgetPreferences.isLargeResolution(context));
    }

    @Test
    public void clockTickRedrawsTheWidgetClock() throws Exception {
        // The app registers a ClockReceiver for TIME_TICK, which the tick below depends on.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().anyMatch(wrapper ->
                wrapper.broadcastReceiver instanceof ClockReceiver && wrapper.intentFilter.hasAction(Intent.ACTION_TIME_TICK)));
        addPlaces();
        int id = widgetWithForecast();
        // With the default 24-hour clock the am/pm view is empty.
        assertEquals("", text(id, R.id.tv_widget_hour_type));

        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);
        // The tick redraws with the 12-hour choice just saved.
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        waitFor("the 12-hour clock", () -> showsClock(text(id, R.id.tv_widget_hour) + text(id, R.id.tv_widget_hour_type),
                time -> TimeFormatter.formatTime(time, 0, "hh:mma")));
    }

    // ---- Rules

    @Test
    public void pagingShowsTheLastHourAndDayThenWrapsAround() throws Exception {
        addPlaces();
        int id = widgetWithForecast();
        RemoteViewsService.RemoteViewsFactory hourly = factory(WidgetHourlyService.class, id);
        RemoteViewsService.RemoteViewsFactory daily = factory(WidgetDailyService.class, id);
        // Nine taps reach the tenth page, which shows hours 43 to 47: the last page is the final
        // five hours rather than starting at 45.
        for (int page = 1; page <= 9; page++) {
            tap(id, R.id.widget_hourly_list, hourly, daily);
        }
        assertEquals(hours(43), rows(hourly, R.id.tv_day_item_widget_hourly));
        // The next tap wraps to hour 0.
        tap(id, R.id.widget_hourly_list, hourly, daily);
        assertEquals(hours(0), rows(hourly, R.id.tv_day_item_widget_hourly));

        // One tap on the daily list moves it to days 3 to 7, and the next wraps back to day 0.
        tap(id, R.id.widget_daily_list, hourly, daily);
        assertEquals(days(3), rows(daily, R.id.tv_day_item_widget_hourly));
        tap(id, R.id.widget_daily_list, hourly, daily);
        assertEquals(days(0), rows(daily, R.id.tv_day_item_widget_hourly));
    }

    @Test
    public void listsShorterThanAPageShowTheHoursAndDaysThereAre() throws Exception {
        addPlaces();
        int id = widgetWithForecast();
        List<String> firstHours = hours(0).subList(0, 3);
        List<String> firstDays = days(0).subList(0, 3);
        WeatherEntity weather = forecast(LONDON);
        // Only three hourly and three daily entries are kept, and the trimmed forecast is saved
        // under the same key.
        weather.getHourly().getData().subList(3, weather.getHourly().getData().size()).clear();
        weather.getDaily().getData().subList(3, weather.getDaily().getData().size()).clear();
        ApplicationModules.getInstants().saveWeatherData(context, LONDON, weather);
        // Only the first three rows are compared with the hours and days that remain.
        assertEquals(firstHours, rows(factory(WidgetHourlyService.class, id), R.id.tv_day_item_widget_hourly).subList(0, 3));
        assertEquals(firstDays, rows(factory(WidgetDailyService.class, id), R.id.tv_day_item_widget_hourly).subList(0, 3));
    }

    @Test
    public void sizeVariantFollowsTheStoredHeightTallestFirst() {
        // Each pair is a stored height and the layout expected for it; for example 400 gives the
        // base 4x4 layout and 560 the note8 one.
        int[][] fourRows = {{400, R.layout.view_widget_4x4}, {417, R.layout.view_widget_4x4_hl},
                {468, R.layout.view_widget_4x4_s8}, {560, R.layout.view_widget_4x4_note8}};
        for (int[] row : fourRows) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", row[0]);
            assertEquals("height " + row[0], row[1], new WidgetProvider_4x4().getLayoutResource(context));
        }
        // The same holds for three rows, from 300 (base 5x3) to 415 (note8).
        int[][] threeRows = {{300, R.layout.view_widget_5x3}, {308, R.layout.view_widget_5x3_hl},
                {345, R.layout.view_widget_5x3_s8}, {415, R.layout.view_widget_5x3_note8}};
        for (int[] row : threeRows) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", row[0]);
            assertEquals("height " + row[0], row[1], new WidgetProvider_5x3().getLayoutId(context));
        }
    }

    @Test
    public void spinnerMarkIsSetPerWidgetAndClearedOnEveryWidgetOfTheLocation() throws Exception {
        addPlaces();
        // Three widgets on the same place, London.
        int[] ids = widgets.createWidgets(WidgetProvider_5x3.class, R.layout.view_widget_empty, 3);
        fetchQueuedWork(LONDON);
        for (int id : ids) {
            waitFor("the forecast", () -> "London".equals(text(id, R.id.tv_widget_address_name)) && !spinning(id));
        }

        // Only two of the three are refreshed; the third must never spin.
        view(ids[0], R.id.iv_refresh_widget).performClick();
        view(ids[1], R.id.iv_refresh_widget).performClick();
        waitFor("two spinners", () -> spinning(ids[0]) && spinning(ids[1]));
        assertFalse(spinning(ids[2]));
        // One run of the service clears the spinner on every widget of the place.
        runWidgetService();
        for (int id : ids) {
            waitFor("no spinner", () -> !spinning(id));
        }
    }

    // ---- Helpers

    private void addPlaces() {
        // The order sets the positions: London is 0 and Paris is 1, which the arrow test steps
        // through.
        Preference.addAddress(context, place("London", 51.5074, -0.1278));
        Preference.addAddress(context, place("Paris", 48.8566, 2.3522));
    }

    private static Address place(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    /** A 5x3 widget on the first place, drawn from the forecast it fetched. */
    private int widgetWithForecast() throws Exception {
        int id = widgets.createWidget(WidgetProvider_5x3.class, R.layout.view_widget_empty);
        fetchQueuedWork(LONDON);
        waitFor("the forecast", () -> "London".equals(text(id, R.id.tv_widget_address_name)));
        return id;
    }

    private void fetchQueuedWork(String key) throws Exception {
        // Waits for a queued fetch, runs all queued work, then waits until a forecast is stored
        // under the key.
        waitFor("the widget's fetch", () -> !WorkQueue.work.isEmpty());
        runWidgetService();
        waitFor("the forecast of " + key, () -> forecast(key) != null);
    }

    /** Runs the queued work as JobIntentService would, one item after another. */
    private void runWidgetService() throws Exception {
        // Built once per test, so repeated calls run the work on the same instance.
        if (service == null) {
            service = Robolectric.buildService(WidgetService.class).create().get();
        }
        // onHandleWork is looked up on JobIntentService and made accessible; invoke still
        // dispatches to WidgetService's override.
        Method handleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handleWork.setAccessible(true);
        while (!WorkQueue.work.isEmpty()) {
            // Each item is removed before it runs, so work queued during handling is also run by
            // this loop.
            handleWork.invoke(service, WorkQueue.work.remove(0));
        }
    }

    private WeatherEntity forecast(String key) {
        return ApplicationModules.getInstants().getWeatherData(context, key);
    }

    private static String celsius(double fahrenheit) {
        // The Fahrenheit value is rounded, converted and rounded again, then returned as bare
        // digits without a unit.
        return String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(fahrenheit))));
    }

    private String rain(Currently now) {
        // The precipitation type appears in parentheses only when it is not empty.
        String type = WeatherUtils.isPrecipTypeEmpty(context, now.getPrecipType()) ? "" : "(" + WeatherUtils.getPrecipTypeName(context, now.getPrecipType()) + ")";
        // The probability is truncated by the int cast; a probability of "0.5" with no type gives
        // " 50%", with the leading space kept.
        return type + " " + (int) (Float.parseFloat(now.getPrecipProbability()) * 100) + "%";
    }

    /** Makes the cached forecast 31 minutes old and returns its new update time. */
    private long age(String key) {
        WeatherEntity weather = forecast(key);
        // 31 minutes is 1,860,000 ms, one minute past the thirty the refetch rule uses.
        weather.setUpdatedTime(weather.getUpdatedTime() - 31 * 60 * 1000L);
        ApplicationModules.getInstants().saveWeatherData(context, key, weather);
        return weather.getUpdatedTime();
    }

    /** The clock as drawn now or in the minute before, so that a minute turning between is no fault. */
    private static boolean showsClock(String shown, LongFunction<String> clock) {
        long now = System.currentTimeMillis();
        return clock.apply(now).equals(shown) || clock.apply(now - 60000).equals(shown);
    }

    private View view(int widgetId, int viewId) {
        // Looks the view up in the shadow's inflated view for the widget; null when the current
        // layout lacks it.
        return widgets.getViewFor(widgetId).findViewById(viewId);
    }

    private String text(int widgetId, int viewId) {
        View view = view(widgetId, viewId);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    private boolean spinning(int widgetId) {
        // Spinning means both: the animation is visible and the refresh button is gone.
        return view(widgetId, R.id.iv_refresh_widget_animation).getVisibility() == View.VISIBLE
                && view(widgetId, R.id.iv_refresh_widget).getVisibility() == View.GONE;
    }

    private int drawnLayout(int widgetId) {
        // Reads private fields of ShadowAppWidgetManager by name to reach the last RemoteViews
        // given for the widget.
        Object info = ReflectionHelpers.<Map<Integer, Object>>getField(widgets, "widgetInfos").get(widgetId);
        return ReflectionHelpers.<RemoteViews>getField(info, "lastRemoteViews").getLayoutId();
    }

    private RemoteViewsService.RemoteViewsFactory factory(Class<? extends RemoteViewsService> serviceClass, int widgetId) {
        // The widget id travels in EXTRA_APPWIDGET_ID, as a host's intent would carry it.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(serviceClass).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // onCreate is called as a host would before asking for counts and rows.
        factory.onCreate();
        return factory;
    }

    /** A tap on a row sends the list's template; the host then reloads the widget's lists. */
    private void tap(int widgetId, int listId, RemoteViewsService.RemoteViewsFactory... lists) throws Exception {
        ((PendingIntent) view(widgetId, listId).getTag()).send(context, 0, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        // Every given list is reloaded, since the host reloads all of the widget's lists.
        for (RemoteViewsService.RemoteViewsFactory list : lists) {
            list.onDataSetChanged();
        }
    }

    private List<String> rows(RemoteViewsService.RemoteViewsFactory factory, int viewId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            // Each row's RemoteViews is applied into a throwaway FrameLayout parent so its text
            // can be read.
            View row = factory.getViewAt(i).apply(context, new FrameLayout(context));
            texts.add(((TextView) row.findViewById(viewId)).getText().toString());
        }
        return texts;
    }

    private List<String> hours(int from) {
        List<String> texts = new ArrayList<>();
        for (int i = from; i < from + 5; i++) {
            // Hours are stored in seconds, so they are multiplied by 1000 and formatted at offset
            // 0 as "HH:mm", matching one page of the hourly list.
            texts.add(TimeFormatter.formatTime(forecast(LONDON).getHourly().getData().get(i).getTime() * 1000L, 0, "HH:mm"));
        }
        return texts;
    }

    private List<String> days(int from) {
        List<String> texts = new ArrayList<>();
        for (int i = from; i < from + 5; i++) {
            // Days are shown as the weekday abbreviation in the forecast's own time zone.
            texts.add(WeatherUtils.formatDateTime(forecast(LONDON).getDaily().getData().get(i).getTime() * 1000L, forecast(LONDON).getTimezone(), "EEE"));
        }
        return texts;
    }
}
