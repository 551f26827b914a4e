/*
 * Drives the lock-screen feature end to end under Robolectric. Each test first runs the first-run
 * settings screen through startApp. It then toggles the lock from the home screen or the drawer,
 * or fires SCREEN_ON through the registered receiver and builds the LockScreen service from the
 * intent that receiver started. The overlay is found by searching the shadow window manager for
 * the view that holds the lock-screen pager, and pages, texts and drags are read or sent on it
 * directly. State shared across helpers is the app's preferences, the shadow application's queues
 * of started and stopped services, and the `service` field, so every helper call must come after
 * startApp.
 */
package com.brisatix.weather.forecast.daily.service;

import static com.brisatix.weather.forecast.daily.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brisatix.weather.forecast.daily.MainActivity;
import com.brisatix.weather.forecast.daily.TestSupport;
import com.brisatix.weather.forecast.daily.activities.SettingActivity;
import com.brisatix.weather.forecast.daily.database.ApplicationModules;
import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.brisatix.weather.forecast.daily.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.daily.receiver.LockScreenReceiver;
import com.brisatix.weather.forecast.daily.utils.LockScreenHelper;
import com.daimajia.swipe.SwipeLayout;
import com.forecast.brisatix.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The lock-screen jobs: the app turns it on and off, its receiver opens the overlay on screen on,
 * and the overlay is read from the shadow window manager.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    /**
     * The Robolectric application; every preference read, broadcast and service queue in these
     * tests goes through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can move the home activity through its lifecycle, as the camera test does
     * with pause.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    /**
     * The most recently built LockScreen. screenOn and the offline rebuild replace it, and
     * assertClosed checks its windows and its self-stop.
     */
    private LockScreen service;

    @Before
    public void setUp() {
        // The helper is a process-wide singleton; each test starts with a fresh application.
        LockScreenHelper.getInstance().stop(app);
        // Runs before any activity is built, so weather fetches made while startApp fills the
        // first-run screen have something to talk to.
        TestSupport.startBackend();
    }

    @Test
    public void homeButtonTurnsOnAfterTheOverlayPermissionAndOffAfterTheDialog() {
        // With false, overlays are not allowed, so the home lock button must first ask for the
        // overlay permission instead of turning the lock on.
        startApp(false);
        main.findViewById(R.id.ll_lock_home).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        // The request code is pinned because the result delivered below is routed back by this
        // same request.
        assertEquals(1102, request.requestCode);
        assertFalse(lockSaved());

        // The permission is granted before the result arrives, and the result is RESULT_CANCELED,
        // yet the lock turns on: the decision rests on canDrawOverlays, not on the result code.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(lockSaved());
        assertLockShown(true);
        assertEquals(main.getString(R.string.msg_lock_screen_on), ShadowToast.getTextOfLatestToast());
        // startedLockScreen drains the started-service queue, so this check also consumes the
        // start it finds.
        assertNotNull(startedLockScreen());
        assertTrue(screenReceiverRegistered());

        // A second click while the lock is on opens a confirmation dialog; only its positive
        // button turns the lock off.
        main.findViewById(R.id.ll_lock_home).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(lockSaved());
        assertLockShown(false);
        assertTrue(lockScreenStopped());
        assertFalse(screenReceiverRegistered());
    }

    @Test
    public void screenOnShowsTheStoredWeatherOnBothPages() {
        // startApp(true) allows overlays and checks the first-run lock toggle, so the service is
        // started together with the app.
        startApp(true);
        assertNotNull("the first-run toggle starts it with the app", startedLockScreen());
        WeatherEntity weather = storedWeather();
        View overlay = screenOn();
        View page0 = page(overlay, 0);
        assertEquals(weather.getAddressFormatted(), text(page0, R.id.tv_address_lock));
        assertEquals(weather.getCurrently().getSummary(), text(page0, R.id.tv_summary_lock));
        // Temperatures are shown rounded with Math.round, so a stored 41.5 is expected as "42".
        assertEquals(String.valueOf(Math.round(weather.getCurrently().getTemperature())), text(page0, R.id.tv_temperature_lock));
        assertEquals(String.valueOf(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())), text(page0, R.id.tv_temperature_max_lock));
        assertTrue(((RecyclerView) page0.findViewById(R.id.rv_hour_weather)).getChildCount() > 0);
        ((TextView) page0.findViewById(R.id.tv_time_hour_lock)).setText("");
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        assertFalse("TIME_TICK sets the clock", text(page0, R.id.tv_time_hour_lock).isEmpty());

        // Page 1 is the details page, reached as the pager's second child view.
        View page1 = page(overlay, 1);
        // Humidity is stored as a fraction and shown with a space before the sign: 0.73 is
        // expected as "73 %".
        assertEquals(Math.round(weather.getCurrently().getHumidity() * 100) + " %", text(page1, R.id.tvHumidity));
        assertFalse(text(page1, R.id.tvSunrise).isEmpty());
        assertFalse(text(page1, R.id.tv_moon_phases).isEmpty());
        assertTrue(((RecyclerView) page1.findViewById(R.id.rv_hour_lock_details)).getChildCount() > 0);
        assertTrue(((RecyclerView) page1.findViewById(R.id.rv_day_lock_details)).getChildCount() > 0);
    }

    @Test
    public void unlockBarAndSwipeEdgeCloseTheOverlay() {
        startApp(true);
        // The drag runs across the unlock bar from x = 1 to one pixel short of its right edge, at
        // half its height.
        View bar = page(screenOn(), 0).findViewById(R.id.iv_unlock);
        drag(bar, 1, bar.getWidth() - 1, bar.getHeight() / 2);
        assertClosed();

        // A second screenOn builds a new overlay and a new service, since the first was closed.
        SwipeLayout swipe = screenOn().findViewById(R.id.view_main_lock_screen);
        drag(swipe, 1, swipe.getWidth() - 1, swipe.getHeight() / 2);
        // Robolectric draws no frames, so the settling that drawing drives is stepped here.
        for (int i = 0; i < 20 && overlay() != null; i++) {
            swipe.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertClosed();
    }

    @Test
    public void refreshLoadsTheFirstLocationOnBothPagesAndOfflineGivesTheToast() {
        startApp(true);
        // The stored weather is rewritten with a temperature of -40, so the checks below can tell
        // a freshly fetched forecast from the stale copy.
        JsonObject stale = new Gson().toJsonTree(storedWeather()).getAsJsonObject();
        stale.getAsJsonObject("currently").addProperty("temperature", -40);
        // It is saved under the same key that storedWeather reads, which is the copy the overlay
        // shows first.
        PreferenceHelper.saveObjectSPR(stale, "KEY_ADD_DATABASE_WEATHER", app);
        View overlay = screenOn();
        SwipeRefreshLayout spinner = overlay.findViewById(R.id.swipe_refresh_lock_screen);
        // The overlay starts a refresh when it opens; waiting for the spinner to stop waits for
        // that fetch's answer.
        waitFor("the LOCK_WEATHER answer", () -> !spinner.isRefreshing());
        // The refresh fetches the first saved address, whose forecast is then read under the
        // "lat,lng" key built by string concatenation.
        Address first = ApplicationModules.getAddressList(app).get(0);
        WeatherEntity fresh = ApplicationModules.getInstants().getWeatherData(app,
                first.getGeometry().getLocation().getLat() + "," + first.getGeometry().getLocation().getLng());
        // An update time within 60 s of now proves the forecast was fetched during this test.
        assertEquals(System.currentTimeMillis(), fresh.getUpdatedTime(), 60000);
        String temperature = String.valueOf(Math.round(fresh.getCurrently().getTemperature()));
        assertEquals(temperature, text(page(overlay, 0), R.id.tv_temperature_lock));
        // Both pages must show the same fresh value, so the refresh redraws the details page too.
        assertEquals(temperature, text(page(overlay, 1), R.id.tv_temperature_lock_details));

        // The current overlay is closed first, so the overlay read at the end belongs to the
        // service built below.
        service.closeLockScreen();
        // Clearing the active network info makes the device look offline to the next service.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Only create is called, with no startCommand, so the toast and the stopped spinner come
        // from creation alone.
        service = Robolectric.buildService(LockScreen.class, new Intent(app, LockScreen.class)).create().get();
        assertEquals(app.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        assertFalse(((SwipeRefreshLayout) overlay().findViewById(R.id.swipe_refresh_lock_screen)).isRefreshing());
    }

    @Test
    public void lockMenuDoneTurnsTheLockScreenOffEverywhere() {
        startApp(true);
        page(screenOn(), 0).findViewById(R.id.iv_setting_lock).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        ((ToggleButton) menu.findViewById(R.id.tg_lock_screen_menu)).setChecked(false);
        ((ToggleButton) menu.findViewById(R.id.tg_notifi_screen_menu)).setChecked(true);
        menu.findViewById(R.id.tvDoneLock).performClick();
        idle();
        assertFalse(lockSaved());
        // The notification choice is stored as the string "true", not as a boolean.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_NOTIFICATION", app));
        assertClosed();
        assertTrue(lockScreenStopped());
        assertFalse(screenReceiverRegistered());
        assertLockShown(false);
    }

    @Test
    public void cameraShareAndRateCloseTheOverlayAndStartTheirIntents() {
        startApp(true);
        // The screen went off: the home screen is paused behind the lock screen.
        mainController.pause();
        // The empty loop drains the started-activity queue, so the next read returns only what the
        // camera tap starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        page(screenOn(), 0).findViewById(R.id.iv_camera_lock).performClick();
        assertClosed();
        // The camera tap finishes the paused home activity and starts MainActivity afresh, as the
        // next assertion reads.
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        page(screenOn(), 1).findViewById(R.id.iv_share_details_lock).performClick();
        assertClosed();
        // Share opens a chooser; rate, below, opens an intent whose data holds the package name.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());

        page(screenOn(), 1).findViewById(R.id.iv_rate_details_lock).performClick();
        assertClosed();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().contains(app.getPackageName()));
    }

    @Test
    public void drawerToggleTurnsOnAndConfirmedOffStopsServiceAndReceiver() {
        startApp(false);
        // Overlays are granted before the toggle is used, so turning it on needs no settings
        // request.
        ShadowSettings.setCanDrawOverlays(true);
        ToggleButton toggle = main.findViewById(R.id.tg_lock_screen);
        toggle.setChecked(true);
        idle();
        assertTrue(lockSaved());
        assertLockShown(true);
        assertNotNull(startedLockScreen());
        assertTrue(screenReceiverRegistered());

        toggle.setChecked(false);
        // Turning the toggle off asks for confirmation; only the positive button turns the lock
        // off.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(lockSaved());
        assertLockShown(false);
        assertTrue(lockScreenStopped());
        assertFalse(screenReceiverRegistered());
    }

    /** The first-run screen as the user fills it, Done, and the home page's weather stored. */
    private void startApp(boolean lockScreen) {
        // The overlay permission follows the requested lock state, so with false the home button
        // test later sees the permission request.
        ShadowSettings.setCanDrawOverlays(lockScreen);
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The form is filled only after the asynchronous preset has checked the temperature
        // toggle.
        waitFor("the IP location's unit preset", ((ToggleButton) settings.findViewById(R.id.tgTemperature_setting))::isChecked);
        ((ToggleButton) settings.findViewById(R.id.tgLock_settings)).setChecked(lockScreen);
        settings.findViewById(R.id.tvDone).performClick();
        // MainActivity is built from the intent that Done started, so it receives whatever extras
        // the settings screen put in.
        mainController = Robolectric.buildActivity(MainActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        main = mainController.get();
        // Waits until the home page has stored its weather, then idles the looper for work it
        // posted.
        waitFor("the home page's stored weather", () -> storedWeather() != null);
        idle();
    }

    private WeatherEntity storedWeather() {
        // The anonymous TypeToken subclass carries the generic type; the result is null until the
        // home page has stored a forecast.
        return (WeatherEntity) PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER", new TypeToken<WeatherEntity>() {
        }.getType(), app);
    }

    /** SCREEN_ON through the registered receiver; the service it starts is created as Android would. */
    private View screenOn() {
        // Draining the started services first means startedLockScreen sees only the start caused
        // by this SCREEN_ON.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        Intent start = startedLockScreen();
        assertNotNull("the receiver starts the lock screen", start);
        // create, then startCommand with flags 0 and startId 1, as the system would; the overlay
        // appears after the idle below.
        service = Robolectric.buildService(LockScreen.class, start).create().startCommand(0, 1).get();
        idle();
        return overlay();
    }

    private Intent startedLockScreen() {
        // Consumes queue entries up to and including the first LockScreen start; other services
        // are skipped and lost, and null means none was started.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (LockScreen.class.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    private boolean lockScreenStopped() {
        boolean stopped = false;
        // Drains the whole stopped-service queue and reports whether any entry was LockScreen, so
        // a second call returns false unless another stop happened.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped |= LockScreen.class.getName().equals(i.getComponent().getClassName());
        }
        return stopped;
    }

    private boolean screenReceiverRegistered() {
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            // A receiver counts only if a single filter takes both SCREEN_ON and SCREEN_OFF.
            if (w.broadcastReceiver instanceof LockScreenReceiver && w.intentFilter.hasAction(Intent.ACTION_SCREEN_ON)
                    && w.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF)) {
                return true;
            }
        }
        return false;
    }

    private boolean lockSaved() {
        return PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app);
    }

    /** The home lock icon and the drawer toggle. */
    private void assertLockShown(boolean on) {
        ImageView icon = main.findViewById(R.id.iv_lock_home);
        // The icon is identified by the resource id its drawable was created from.
        assertEquals(on ? R.drawable.ic_lock_home : R.drawable.ic_unlock_home, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(on, ((ToggleButton) main.findViewById(R.id.tg_lock_screen)).isChecked());
    }

    private void assertClosed() {
        // One simulated second lets delayed close work finish before the overlay, the service's
        // windows and the self-stop are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(overlay());
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        // Windows are matched by identity with the `service` field, so only the last-built service
        // is checked.
        assertTrue("no window of the service stays", wm.getViews().stream().noneMatch(v -> v.getContext() == service));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** The overlay's root in the window manager, or null when none is shown. */
    public static View overlay() {
        // Searches every window the shadow window manager holds and returns the first whose tree
        // contains the lock-screen pager.
        ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class));
        for (View v : wm.getViews()) {
            if (v.findViewById(R.id.viewpager_lock_screen) != null) {
                return v;
            }
        }
        return null;
    }

    private static View page(View overlay, int position) {
        // Returns the pager's child at that index, so it relies on the pages having been added as
        // children in order.
        return ((ViewPager) overlay.findViewById(R.id.viewpager_lock_screen)).getChildAt(position);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void drag(View view, float fromX, float toX, float y) {
        // DOWN at fromX, ten MOVE events 10 ms apart in even steps, UP at 110 ms; for fromX 1 and
        // toX 199, step 5 lands at 1 + 198 × 5 / 10 = 100.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private static void idle() {
        // Runs only the tasks that are already due; the clock is not advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
