/*
 * Handles scheduled daily-forecast alarms. onHandleIntent goes on only when the alarm's
 * HOUR_OF_DAY is the current hour, the time is within the first five minutes of that hour, and no
 * notification is flagged yet for this date and hour. fetchWeatherData then picks the
 * current-location address or the first saved address and shows cached weather for its lat,lng key
 * at once. If that data is missing or older than 15 minutes and the network is up,
 * WeatherDataLoader reports back through onRequestSucceeded. The response then goes to
 * SaveWeatherTask, which parses it, caches it and shows the notification again. The fields
 * address, formattedAddress and weatherEntity carry state between these steps.
 */
package com.brisatix.weather.forecast.daily.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brisatix.weather.forecast.daily.MainActivity;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.database.ApplicationModules;
import com.brisatix.weather.forecast.daily.database.Preference;
import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.brisatix.weather.forecast.daily.models.weather.Currently;
import com.brisatix.weather.forecast.daily.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.daily.network.RequestCallback;
import com.brisatix.weather.forecast.daily.network.RequestType;
import com.brisatix.weather.forecast.daily.network.WeatherDataLoader;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.List;

public class AlarmService extends IntentService implements Response.ErrorListener, RequestCallback {

    /**
     * State shared by fetchWeatherData, showWeatherNotification and SaveWeatherTask;
     * fetchWeatherData resets address to null before choosing a new one.
     */
    private Address address;
    private String formattedAddress;
    private WeatherEntity weatherEntity;
    private SaveWeatherTask weatherSaveTask;

    private PreferenceHelper preferences;

    public AlarmService() {
        super("AlarmService");
        address = new Address();
        preferences = new PreferenceHelper();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("HOUR_OF_DAY")) {
                    int hour = extras.getInt("HOUR_OF_DAY");
                    // Hour and minute are formatted as "HH" and "mm" strings and then parsed, so a
                    // time of 07:03 gives currentHour 7 and currentMinutes 3.
                    int currentHour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
                    int currentMinutes = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));
                    DebugLog.loge("hour: " + hour);
                    DebugLog.loge("currentHour: " + currentHour);
                    DebugLog.loge("currentMinutes: " + currentMinutes);

                    // The flag is the formatted date, a space and the scheduled hour. A second
                    // alarm for hour 7 on the same day finds the same flag and is skipped, while
                    // the next day's date gives a new flag.
                    String currentDateTimeFlag = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy") + " " + hour;

                    // Notify only once per scheduled hour, and only within its first minutes
                    if (hour == currentHour && currentMinutes <= 5 && !SharedPreference.getString(AlarmService.this, "com.forecast.brisatix.DAILY_NOTIFICATION_FLAG", "").equals(currentDateTimeFlag)) {
                        // The flag is written before fetching, so a fetch that finds no address or
                        // fails still uses up this hour's notification.
                        SharedPreference.setString(AlarmService.this, "com.forecast.brisatix.DAILY_NOTIFICATION_FLAG",
                                currentDateTimeFlag);
                        fetchWeatherData();
                    }
                }
            }
        }
    }

    private void showWeatherNotification() {
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (weatherEntity != null) {
            Currently currentlyWeather = weatherEntity.getCurrently();
            // The Celsius text passes the temperature through WeatherUtils.fahrenheitToCelsius and
            // rounds it, e.g. 68.4 gives 20°C. When the KEY_FAHRENHEIT_TEMPERATURE string parses
            // as true, the unconverted value is rounded instead and shown as 68°F.
            String detailWeather = Math.round(WeatherUtils.fahrenheitToCelsius(currentlyWeather.getTemperature())) + "°C (" + WeatherUtils.translateSummary(currentlyWeather.getSummary(), this) + ")";
            if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this)))
                detailWeather = Math.round(currentlyWeather.getTemperature()) + "°F (" + WeatherUtils.translateSummary(currentlyWeather.getSummary(), this) + ")";

            int iconRid = WeatherUtils.getIconResource(currentlyWeather.getIcon());

            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder notificationBuilder;
            // On Android O and later a channel is needed. Every other channel of the app is
            // deleted first, so only the channel with this ID remains, and that channel is named
            // after the formatted address.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "com.forecast.brisatix_Notification_weather_36";
                String CHANNEL_NAME = formattedAddress;
                String CHANNEL_DESCRIPTION = formattedAddress;
                int importance = NotificationManager.IMPORTANCE_LOW;
                // Remove every channel other than the current weather channel
                try {
                    List<NotificationChannel> notificationChannels = nm.getNotificationChannels();
                    for (NotificationChannel notificationChannel : notificationChannels) {
                        if (!CHANNEL_ID.equals(notificationChannel.getId())) {
                            nm.deleteNotificationChannel(notificationChannel.getId());
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
                notificationBuilder = new Notification.Builder(this, CHANNEL_ID);
                nm.createNotificationChannel(mChannel);
            } else {
                notificationBuilder = new Notification.Builder(this);
            }

            // FLAG_CANCEL_CURRENT replaces any earlier pending intent for MainActivity with
            // request code 0. Tapping the notification then opens MainActivity in a new task with
            // the activities above it cleared.
            notificationBuilder.setContentIntent(
                    PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT));

            notificationBuilder
                    .setContentTitle(formattedAddress)
                    .setContentText(detailWeather)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(iconRid);
            // The fixed ID 1100 makes each new notification replace the previous one;
            // fetchWeatherData cancels this same ID when no address is found.
            int NOTIFICATION_ALARM_ID = 1100;
            nm.notify(NOTIFICATION_ALARM_ID, notificationBuilder.build());
        }
    }

    private void fetchWeatherData() {

        // With current location enabled, the stored address object is used; otherwise the first
        // saved address is used, if there is one.
        boolean isCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type typeAddress = new TypeToken<Address>() {
        }.getType();
        address = null;
        if (isCurrentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", typeAddress, this);
        } else {

            List<Address> addressList = Preference.getAddressList(this);
            if (addressList != null && addressList.size() != 0) {
                address = addressList.get(0);
            }
        }

        if (address == null) {
            NotificationManagerCompat.from(this).cancel(1100);
        }

        // Without coordinates, nothing is shown or fetched.
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            formattedAddress = address.getFormatted_address();
            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();
            // The "lat,lng" key must match the one SaveWeatherTask saves under, or cached data is
            // never found.
            String keyLatLngCurrentData = address.getGeometry().getLocation().getLat() + "" + "," + address.getGeometry().getLocation().getLng();
            // Cached data is shown right away, even if it is stale; a later fresh response
            // replaces the notification under the same ID.
            weatherEntity = ApplicationModules.getInstants().getWeatherData(this, keyLatLngCurrentData);
            showWeatherNotification();
            // 15 * 60 * 1000 = 900,000 ms, so data updated within the last 15 minutes is used as
            // it is. Otherwise a request goes out only if the network is connected, and nothing
            // retries later.
            if (weatherEntity != null && (System.currentTimeMillis() - weatherEntity.getUpdatedTime()) < 15 * 60 * 1000) {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
            } else {
                if (WeatherUtils.isNetworkConnected(this)) {
                    WeatherDataLoader dataLoader = new WeatherDataLoader(RequestType.NOTIFI_WEATHER, this);
                    dataLoader.getWeatherData(latitude, longitude, 0L);
                }
            }
        }
    }


    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onRequestSucceeded(RequestType requestType, String response, String extraData) {
        // Only NOTIFI_WEATHER responses are handled. Any earlier save task is cancelled and
        // dropped before the new response is handed to a fresh task.
        if (requestType.equals(RequestType.NOTIFI_WEATHER)) {
            if (weatherSaveTask != null) {
                weatherSaveTask.cancel(true);
                weatherSaveTask = null;
            }
            weatherSaveTask = new SaveWeatherTask(this, response);
            weatherSaveTask.execute("");
        }
    }

    @Override
    public void onRequestFailed(RequestType requestType, int responseCode, String failureDetail) {

    }

    /**
     * Parses the response off the main thread, caches it under the service address's lat,lng key,
     * then shows the notification again.
     */
    private class SaveWeatherTask extends AsyncTask<String, Void, Boolean> {

        String response;
        Context context;

        WeatherEntity weather = null;

        SaveWeatherTask(Context context, String response) {
            this.response = response;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // If parsing returns null, nothing is cached and weatherEntity keeps its earlier
            // value. Because doInBackground returns true, onPostExecute still shows the
            // notification again.
            weather = WeatherUtils.parseWeather(response);
            if (weather != null) {
                weather.setUpdatedTime(System.currentTimeMillis());
                // showWeatherNotification reads the service's weatherEntity.
                weatherEntity = weather;
                if (AlarmService.this.address != null) {
                    weather.setAddressFormatted(AlarmService.this.address.getFormatted_address());
                    try {
                        // The key uses the same "lat,lng" form that fetchWeatherData reads. An
                        // exception while building it or saving, such as missing geometry, is
                        // printed and the notification still follows.
                        String latLngKey = AlarmService.this.address.getGeometry().getLocation().getLat() + "," + AlarmService.this.address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(context, latLngKey, weather);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            notifyWeather(result);
        }

        protected void notifyWeather(Boolean result) {
            showWeatherNotification();

        }
    }
}
