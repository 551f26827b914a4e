/*
 * Robolectric tests for the app's background services: the daily notification alarm, the ongoing
 * temperature notification, the location job and the cache rule that decides when a forecast is
 * fetched. setUp starts the test backend, saves New York as the current address and records every
 * URL queued on the shared Volley queue, so a test can tell whether a request was sent. Services
 * are run by hand: handleStartedService takes the intent the app started, and handle runs the
 * IntentService's handleIntent on the test thread. The clock only moves forward, through advanceTo
 * or ShadowSystemClock, and saveWeather caches a forecast with a chosen temperature and update
 * time.
 */
package com.brisatix.weather.forecast.daily.service;

import static com.brisatix.weather.forecast.daily.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.brisatix.weather.forecast.daily.BaseApplication;
import com.brisatix.weather.forecast.daily.MainActivity;
import com.brisatix.weather.forecast.daily.TestSupport;
import com.brisatix.weather.forecast.daily.database.ApplicationModules;
import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.models.GeoPlace;
import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.brisatix.weather.forecast.daily.models.Location.Geometry;
import com.brisatix.weather.forecast.daily.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.daily.receiver.AlarmOngoingNotification;
import com.brisatix.weather.forecast.daily.utils.GeoPlaceRepository;
import com.brisatix.weather.forecast.daily.utils.NotificationUtils;
import com.forecast.brisatix.R;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

// The services' own package is instrumented, so that they read Robolectric's clock.
@Config(instrumentedPackages = "com.brisatix.weather.forecast.daily.service")
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * The cache key for this place is the string "40.7128,-74.006", built by concatenating LAT, a
     * comma and LNG.
     */
    private static final double LAT = 40.7128, LNG = -74.006;

    private Application app;
    private ShadowNotificationManager notifications;
    private ShadowAlarmManager alarms;
    private final List<String> requests = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
        alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        // Only REQUEST_QUEUED events are kept, one URL per request sent.
        BaseApplication.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                requests.add(request.getUrl());
            }
        });
        Address address = new Address();
        address.setFormatted_address("New York, United States");
        address.setGeometry(new Geometry(new com.brisatix.weather.forecast.daily.models.Location.Location(LAT, LNG)));
        // The current-location setting is on and New York is the saved address, the place each
        // notification below is expected to name.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", app);
    }

    @Test
    public void dailyNotificationShowsTheFetchedForecastAtItsHour() {
        NotificationUtils.enableDailyNotification(app);
        // Enabling schedules one alarm, repeating a day apart, at 7 in the local zone.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(7, trigger.get(Calendar.HOUR_OF_DAY));
        // The clock is moved to the trigger time before firing, because the service posts only in
        // the first minutes of its hour, as the test further down shows.
        ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.triggerAtTime - ShadowSystem.currentTimeMillis()));
        alarms.fireAlarm(alarm);
        handleStartedService(AlarmService.class);

        // The forecast fetch finishes in the background, so the test polls for notification 1100.
        waitFor("the daily notification", () -> notifications.getNotification(1100) != null);
        WeatherEntity weather = cachedWeather();
        Notification notification = notifications.getNotification(1100);
        assertEquals("New York, United States", notification.extras.getString(Notification.EXTRA_TITLE));
        // The text begins with the rounded Celsius temperature. For example, a cached 50 gives (50
        // − 32) × 5 / 9 = 10, so the text starts "10°C (".
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).startsWith(
                Math.round((weather.getCurrently().getTemperature() - 32) * 5 / 9) + "°C ("));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Disabling leaves no scheduled alarm.
        NotificationUtils.disableDailyNotification(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void ongoingNotificationFetchesSavesAndShowsTheTemperatureEveryHalfHour() {
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        NotificationUtils.enableOngoingNotification(app);
        handleStartedService(NotificationService.class);

        waitFor("the ongoing notification", () -> notifications.getNotification(1122) != null);
        Notification notification = notifications.getNotification(1122);
        // Only the two flags are masked out, so other flags on the notification don't affect the
        // check.
        assertEquals(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR,
                notification.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR));
        long celsius = Math.round((cachedWeather().getCurrently().getTemperature() - 32) * 5 / 9);
        // The notification's RemoteViews are inflated into a throwaway parent so their texts can
        // be read.
        View content = notification.contentView.apply(app, new FrameLayout(app));
        assertTrue(text(content, R.id.tv_temperature_second).startsWith(celsius + "°C ("));
        assertEquals("New York, United States", text(content, R.id.tv_address_second));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The half-hour repeating alarm starts NotificationService again when fired.
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.interval);
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NotificationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Disabling cancels notification 1122 and removes its alarm.
        NotificationUtils.disableOngoingNotification(app);
        assertNull(notifications.getNotification(1122));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void aHandedFixIsSavedAsTheCurrentLocationAndBroadcast() throws Exception {
        double lat = 41.9, lng = 12.5;
        // A forecast for the fix's key is cached with update time 1234. After the fix it is
        // expected back with update time 0.
        saveWeather(lat + "," + lng, 0, 1234L);
        Intent work = new Intent(app, LocationService.class);
        LocationService.enqueueWork(app, work);
        // enqueueWork schedules a JobScheduler job, found here by id 179654.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(179654));

        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        // onHandleWork blocks while waiting for a fix, so it runs on its own thread. TIMED_WAITING
        // shows it is waiting before the fix is handed in.
        Thread job = new Thread(() -> service.onHandleWork(work));
        job.start();
        waitFor("the job waiting for a fix", () -> job.getState() == Thread.State.TIMED_WAITING);
        Location fix = new Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // The fix makes the app start FetchAddressIntentService, which is run by hand to geocode
        // it.
        service.onLocationChanged(fix);
        handleStartedService(FetchAddressIntentService.class);

        waitFor("the location broadcast", () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.droidteam.weather.location.service".equals(i.getAction())));
        // join waits at most 5 seconds, and the job must have ended by then.
        job.join(5000);
        assertFalse(job.isAlive());
        Address current = ApplicationModules.getCurrentAddress(app);
        assertEquals("Lazio, Italy", current.getFormatted_address());
        assertEquals(lat, current.getGeometry().getLocation().getLat(), 0);
        assertEquals(lng, current.getGeometry().getLocation().getLng(), 0);
        assertEquals(0, ApplicationModules.getInstants().getWeatherData(app, lat + "," + lng).getUpdatedTime());
        // The geocoded place is stored under the fix's latitude and longitude strings, with a full
        // name and a short name.
        waitFor("the geocoded place", () -> GeoPlaceRepository.findPlace(app, "41.9", "12.5") != null);
        GeoPlace place = GeoPlaceRepository.findPlace(app, "41.9", "12.5");
        assertEquals("Rome, Lazio, Italy", place.full_address_name);
        assertEquals("Lazio, Italy", place.short_address_name);
    }

    @Test
    public void dailyNotificationOnlyInTheFirstMinutesOfItsHourAndOnceADay() {
        // advanceTo always moves forward, so this trace runs over several mornings. On day D, 6:59
        // and 7:06 post nothing. 7:02 falls on D+1 and posts, and a second run at that same 7:02
        // posts nothing because the day's notification is done. 7:00 falls on D+2 and posts again.
        advanceTo(6, 59);
        assertFalse(runDailyAlarm());
        advanceTo(7, 6);
        assertFalse(runDailyAlarm());
        advanceTo(7, 2);
        assertTrue(runDailyAlarm());
        assertFalse(runDailyAlarm());
        advanceTo(7, 0);
        assertTrue(runDailyAlarm());
    }

    @Test
    public void negativeTemperaturesTakeIconLevelsAboveThePositiveRange() {
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        // The expected levels: 32 is 0°C and level 0; 30.2 is −1°C and level 61; −76 is −60°C and
        // level 120. So a negative Celsius value c gets 60 − c. With the Fahrenheit setting, −1
        // gets 141 and −130 gets 270, which is 140 − f.
        assertEquals(0, ongoingIconLevel(32));
        assertEquals(61, ongoingIconLevel(30.2));
        assertEquals(120, ongoingIconLevel(-76));
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        assertEquals(141, ongoingIconLevel(-1));
        assertEquals(270, ongoingIconLevel(-130));
    }

    @Test
    public void cachedForecastUnderFifteenMinutesOldIsShownWithoutARequest() {
        advanceTo(7, 0);
        // A forecast 14 minutes old counts as fresh: the notification is posted from the cache and
        // no request is queued.
        saveWeather(LAT + "," + LNG, 50, ShadowSystem.currentTimeMillis() - 14 * 60 * 1000);
        handle(AlarmService.class, dailyIntent());
        assertNotNull(notifications.getNotification(1100));
        assertTrue(requests.isEmpty());
        // Moving on to the next day's 7:00 lets the daily notification post again. At 16 minutes
        // old the forecast is stale, so exactly one request is queued.
        advanceTo(7, 0);
        saveWeather(LAT + "," + LNG, 50, ShadowSystem.currentTimeMillis() - 16 * 60 * 1000);
        long now = ShadowSystem.currentTimeMillis();
        handle(AlarmService.class, dailyIntent());
        assertEquals(1, requests.size());
        // now was read before the service ran, so an update time at or after it means the fetched
        // forecast was saved.
        waitFor("the fetched forecast", () -> cachedWeather().getUpdatedTime() >= now);

        requests.clear();
        // The ongoing service follows the same limit: 14 minutes old shows without a request, and
        // 16 minutes old triggers one refetch.
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        saveWeather(LAT + "," + LNG, 50, ShadowSystem.currentTimeMillis() - 14 * 60 * 1000);
        handle(NotificationService.class, new Intent(app, NotificationService.class));
        waitFor("the ongoing notification", () -> notifications.getNotification(1122) != null);
        assertTrue(requests.isEmpty());
        saveWeather(LAT + "," + LNG, 50, ShadowSystem.currentTimeMillis() - 16 * 60 * 1000);
        handle(NotificationService.class, new Intent(app, NotificationService.class));
        waitFor("the refetch of stale data", () -> requests.size() == 1);
    }

    private boolean runDailyAlarm() {
        // cancelAll clears notification 1100 so a leftover can't count as posted. The forecast is
        // saved as updated now, so no fetch is needed.
        app.getSystemService(NotificationManager.class).cancelAll();
        saveWeather(LAT + "," + LNG, 50, ShadowSystem.currentTimeMillis());
        handle(AlarmService.class, dailyIntent());
        return notifications.getNotification(1100) != null;
    }

    private int ongoingIconLevel(double fahrenheit) {
        app.getSystemService(NotificationManager.class).cancelAll();
        // The forecast is saved as updated now, so it is fresh and no fetch replaces the chosen
        // temperature before the icon is read.
        saveWeather(LAT + "," + LNG, fahrenheit, ShadowSystem.currentTimeMillis());
        handle(NotificationService.class, new Intent(app, NotificationService.class));
        waitFor("the ongoing notification", () -> notifications.getNotification(1122) != null);
        return notifications.getNotification(1122).iconLevel;
    }

    private Intent dailyIntent() {
        // Hour 7 matches the hour enableDailyNotification schedules.
        return new Intent(app, AlarmService.class).putExtra("HOUR_OF_DAY", 7);
    }

    /** Moves the clock forward to the next hour:minute of the local day. */
    private static void advanceTo(int hour, int minute) {
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(ShadowSystem.currentTimeMillis());
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, minute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // A target at or before now moves to the next day, so the clock never goes back. At 7:06,
        // advanceTo(7, 2) goes to 7:02 the next day, and at exactly 7:00, advanceTo(7, 0) goes a
        // full day ahead.
        if (next.getTimeInMillis() <= ShadowSystem.currentTimeMillis()) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(next.getTimeInMillis() - ShadowSystem.currentTimeMillis()));
    }

    private void saveWeather(String key, double fahrenheit, long updated) {
        // A minimal forecast: UTC zone, and a current temperature in Fahrenheit with a summary and
        // an icon.
        WeatherEntity weather = new Gson().fromJson("{\"timezone\":\"UTC\",\"offset\":\"0\",\"currently\":"
                + "{\"temperature\":" + fahrenheit + ",\"summary\":\"Clear\",\"icon\":\"clear-day\"}}", WeatherEntity.class);
        weather.setUpdatedTime(updated);
        ApplicationModules.getInstants().saveWeatherData(app, key, weather);
    }

    private WeatherEntity cachedWeather() {
        return ApplicationModules.getInstants().getWeatherData(app, LAT + "," + LNG);
    }

    /** Runs the service the app last started, as the device would. */
    private void handleStartedService(Class<? extends android.app.IntentService> type) {
        // getNextStartedService removes the intent it returns, so each call takes the next start
        // in order.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        handle(type, started);
    }

    private static void handle(Class<? extends android.app.IntentService> type, Intent intent) {
        // handleIntent runs the service on the test thread and returns when that run ends. Work
        // the service hands off, such as network fetches, is awaited separately with waitFor.
        Robolectric.buildIntentService(type, intent).create().handleIntent();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
