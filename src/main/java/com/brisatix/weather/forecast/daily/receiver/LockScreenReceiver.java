/*
 * Decides on each broadcast whether the LockScreen service should run. If the lock-screen setting
 * is off it disables the lock screen and returns at once. Otherwise it updates its call-state
 * flags from TelephonyManager when the call state can be read, and stops any running LockScreen
 * service. It starts the service again only when all of these hold: the broadcast is screen-on or
 * boot-completed, the network is connected, no call is ringing or off hook, KEY_LOCK_SCREEN is set
 * and at least one address is saved. In every other case it disables the lock screen.
 */
package com.brisatix.weather.forecast.daily.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.brisatix.weather.forecast.daily.utils.ConnectionHelper;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.database.ApplicationModules;
import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.service.LockScreen;
import com.utility.DebugLog;

public class LockScreenReceiver extends BroadcastReceiver {

    /**
     * These flags live on this receiver instance and carry over between broadcasts it handles;
     * when the call state cannot be read, they keep their last values.
     */
    public volatile boolean isRinging = false;
    public volatile boolean isOffHook = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!PreferenceHelper.isLockScreenEnable(context)) {
            WeatherUtils.disableLockScreen(context);
            return;
        }
        String action = intent.getAction();

        if (ConnectionHelper.getInstance().canReadCallState(context)) {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (telephony.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    DebugLog.loge("CALL_STATE_RINGING");
                    isRinging = true;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    DebugLog.loge("CALL_STATE_OFFHOOK");
                    isOffHook = true;
                    isRinging = false;
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    DebugLog.loge("CALL_STATE_IDLE");
                    isRinging = false;
                    isOffHook = false;
                    break;
            }
        }

        Intent lockScreenIntent = new Intent(context, LockScreen.class);
        // Stopping first means any non-qualifying action, such as screen-off, leaves the service
        // stopped, while a qualifying action starts a fresh instance.
        context.stopService(lockScreenIntent);
        boolean screenOnOrBootOnline = (WeatherUtils.isNetworkConnected(context) && (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_BOOT_COMPLETED)));
        if (screenOnOrBootOnline && !isOffHook && !isRinging && PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
            try {
                if (!ApplicationModules.getAddressList(context).isEmpty()) {
                    context.startService(lockScreenIntent);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        } else {
            WeatherUtils.disableLockScreen(context);
        }

    }
}
