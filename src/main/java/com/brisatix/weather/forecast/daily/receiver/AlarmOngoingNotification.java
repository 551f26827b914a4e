/*
 * Starts NotificationService when the KEY_NOTIFICATION_ONGOING preference is true and otherwise
 * does nothing; any exception from the preference read or the service start is logged and
 * swallowed, so the broadcast never throws.
 */
package com.brisatix.weather.forecast.daily.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.service.NotificationService;
import com.utility.DebugLog;

public class AlarmOngoingNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DebugLog.loge("");

            if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context)) {
                Intent intentNoti = new Intent(context, NotificationService.class);
                context.startService(intentNoti);
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }
}
