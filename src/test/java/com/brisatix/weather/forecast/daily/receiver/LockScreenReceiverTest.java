/*
 * Robolectric tests for when a screen-on starts the LockScreen service. startsOnScreenOn drains
 * the started-service queue, calls LockScreenReceiver.onReceive directly and reports whether
 * LockScreen was started, so each check sees only its own start. The second test instead sends a
 * real broadcast after app.onCreate, with the lock screen already on.
 */
package com.brisatix.weather.forecast.daily.receiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.service.LockScreen;
import com.brisatix.weather.forecast.daily.utils.LockScreenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockScreenReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void screenOnStartsTheLockScreenOnlyWhenOnWithALocationAndNoCall() {
        // With both settings on and no call, the service starts; each check below turns off one
        // condition and then restores it.
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        assertTrue(startsOnScreenOn());

        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, app);
        assertFalse("lock screen off", startsOnScreenOn());
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);

        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        assertFalse("no location", startsOnScreenOn());
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);

        // The phone-state permission is granted before any call state is set. Ringing and off-hook
        // both block the start, and idle allows it again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse("ringing", startsOnScreenOn());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse("in a call", startsOnScreenOn());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(startsOnScreenOn());
    }

    @Test
    public void aNewProcessWithTheLockScreenOnShowsItOnScreenOn() {
        // The lock screen is stopped first. onCreate then runs as if in a new process and the
        // broadcast is sent through the app, so the start must come from a receiver the app
        // registered.
        LockScreenHelper.getInstance().stop(app);
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        app.onCreate();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertTrue(started != null && LockScreen.class.getName().equals(started.getComponent().getClassName()));
    }

    private boolean startsOnScreenOn() {
        // getNextStartedService removes one intent per call, so this loop empties what earlier
        // calls left.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        // The receiver is called directly, so the result doesn't depend on any receiver the app
        // registered.
        new LockScreenReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        Intent started = shadowOf(app).getNextStartedService();
        return started != null && LockScreen.class.getName().equals(started.getComponent().getClassName());
    }
}
