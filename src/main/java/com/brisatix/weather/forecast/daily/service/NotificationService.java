/*
 * Keeps an ongoing temperature notification with id 1122 for the first saved address. Each intent
 * runs refreshWeather, which cancels the notification when there is no address; otherwise
 * LoadWeatherTask reads cached weather for the "lat,lng" key off the main thread. If cached data
 * exists it is shown at once, and data under 15 minutes old ends the run; missing or older data
 * triggers one network request. A successful response goes to SaveWeatherTask, which parses it,
 * stores it under the same key and redraws the notification. The tasks and callbacks share
 * address, currentWeather and the isRequesting flag.
 */
package com.brisatix.weather.forecast.daily.service;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brisatix.weather.forecast.daily.MainActivity;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.database.ApplicationModules;
import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.brisatix.weather.forecast.daily.models.weather.Currently;
import com.brisatix.weather.forecast.daily.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.daily.network.RequestCallback;
import com.brisatix.weather.forecast.daily.network.RequestType;
import com.brisatix.weather.forecast.daily.network.WeatherDataLoader;
import com.forecast.brisatix.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class NotificationService extends IntentService implements Response.ErrorListener, RequestCallback {

    private Address address = new Address();
    /**
     * Stops a second request from being sent while one is in flight; onLoaded sets it, and every
     * callback (success, Volley error, failure) clears it.
     */
    private volatile boolean isRequesting = false;
    private SaveWeatherTask weatherSaveTask;
    private PreferenceHelper preferences = new PreferenceHelper();
    /**
     * Written by the doInBackground of both tasks and read by showNotification on the main thread;
     * null makes showNotification return without drawing.
     */
    private WeatherEntity currentWeather;
    private String addressText;

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        refreshWeather();
    }

    public void refreshWeather() {
        // Reset first so that an empty or null address list leaves it null and the notification is
        // cancelled below.
        address = null;
        List<com.brisatix.weather.forecast.daily.models.Location.Address> addresses = ApplicationModules.getAddressList(this);
        if (addresses != null && !addresses.isEmpty()) {
            address = addresses.get(0);
        }

        if (address == null) {
            NotificationManagerCompat.from(this).cancel(1122);
            return;
        }

        // An address without geometry or location does nothing, so any notification already posted
        // stays as it was.
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            addressText = address.getFormatted_address();
            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();

            synchronized (this) {
                // The key is latitude and longitude joined by a comma, e.g. 21.03 and 105.85 give
                // "21.03,105.85"; SaveWeatherTask builds the same string, so saved data is found
                // on the next run.
                String locId = latitude + "," + longitude;
                LoadWeatherTask loadTaskLocation = new LoadWeatherTask(this, locId, latitude, longitude);
                loadTaskLocation.execute("");
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showNotification() {
        // The switch is read on every draw, so turning it off removes the notification the next
        // time weather arrives.
        if (!PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            NotificationManagerCompat.from(this).cancel(1122);
            return;
        }

        if (currentWeather == null)
            return;

        Currently current = currentWeather.getCurrently();

        // The preference is stored as a string; anything other than "true" in any letter case,
        // including a missing value, selects Celsius.
        boolean isFahrenheit = Boolean.parseBoolean(this.preferences.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));
        int temper = 0;
        String temperText = "";

        // Negative temperatures are shifted to icon levels above the positive range
        if (isFahrenheit) {
            // The stored temperature is in Fahrenheit, since the Celsius branch converts it; 72.6
            // rounds to 73.
            temper = (int) Math.round(current.getTemperature());
            temperText = temper + "\u00b0F (" + WeatherUtils.translateSummary(current.getSummary(), this) + ")";

            if (-130 <= temper && temper <= -1) {
                // -5°F becomes 145, so the range -1..-130 maps onto icon levels 141..270.
                temper = 140 - temper;
            }
        } else {
            temper = (int) Math.round(WeatherUtils.fahrenheitToCelsius(current.getTemperature()));
            temperText = temper + "\u00b0C (" + WeatherUtils.translateSummary(current.getSummary(), this) + ")";

            if (-60 <= temper && temper <= -1) {
                // -5°C becomes 65, so the range -1..-60 maps onto levels 61..120.
                temper = 60 - temper;
            }
        }

        RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.custom_layout_notification);
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder notificationBuilder;

        // Android O and later need a channel for the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = addressText;
            String id = "com.forecast.brisatix_Notification_weather_36";
            Log.d("ChannelID", id);

            try {
                List<NotificationChannel> listNotificationChannels = nm.getNotificationChannels();

                // Every channel except this one is deleted, so only this single channel remains;
                // any exception here is only printed and the notification is still posted.
                for (NotificationChannel channel : listNotificationChannels) {
                    if (!id.equals(channel.getId())) {
                        nm.deleteNotificationChannel(channel.getId());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            int importance = NotificationManager.IMPORTANCE_LOW;
            // The channel's visible name is the address text, and low importance posts it without
            // sound.
            NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);

            notificationBuilder = new Notification.Builder(this, id);
            nm.createNotificationChannel(notificationChannel);

        } else {
            notificationBuilder = new Notification.Builder(this);
        }

        if (isFahrenheit) {
            // The level picks the entry of the level-list icon that shows the number, e.g. 73 for
            // 73°F.
            notificationBuilder.setSmallIcon(R.drawable.temp_image_f, temper);
        } else {
            notificationBuilder.setSmallIcon(R.drawable.temp_image_c, temper);
        }

        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(resultPendingIntent);
        notificationBuilder.setContent(views);
        notificationBuilder.setOngoing(true);

        String timeDefault = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
        String time = is12HourFormat()
                ? UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a") : timeDefault;
        int weatherImage = WeatherUtils.getWeatherIcon(current.getSummary(), current.getIcon());

        views.setTextViewText(R.id.tv_temperature_second, temperText);
        views.setTextViewText(R.id.tv_address_second, addressText);
        views.setImageViewResource(R.id.iv_large_weather, weatherImage);
        views.setImageViewResource(R.id.iv_small_weather, weatherImage);
        views.setTextViewText(R.id.tv_time_system, time);

        Notification notification = notificationBuilder.build();
        // Together with setOngoing, this keeps the notification from being swiped or cleared away.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // Uses the same id 1122 that refreshWeather and the disabled-preference path cancel.
        nm.notify(1122, notification);
    }

    public boolean is12HourFormat() {
        // Same string rule as the Fahrenheit flag: only "true" selects "hh:mm a", otherwise
        // "HH:mm".
        return Boolean.parseBoolean(this.preferences.getStringKey("KEY_FORMAT_TIME_12H", this));
    }

    @Override
    public void onRequestSucceeded(RequestType type, String payload, String addressId) {
        // Only NOTIFI_TEMP_WEATHER responses are saved; any other type only clears the request
        // flag.
        if (type.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
            if (weatherSaveTask != null) {
                // A save task that is still running is cancelled before the new payload replaces
                // it.
                weatherSaveTask.cancel(true);
                weatherSaveTask = null;
            }

            weatherSaveTask = new SaveWeatherTask(this, payload);
            weatherSaveTask.execute("");
        }
        this.isRequesting = false;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        this.isRequesting = false;
    }

    @Override
    public void onRequestFailed(RequestType type, int code, String id) {
        this.isRequesting = false;
    }

    /**
     * Parses a response payload, stamps and stores it, then redraws the notification on the main
     * thread.
     */
    private class SaveWeatherTask extends AsyncTask<String, Void, Boolean> {

        private Context context;
        private String payload;
        private WeatherEntity weather = null;

        SaveWeatherTask(Context context, String payload) {
            this.payload = payload;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {

            weather = WeatherUtils.parseWeather(payload);

            if (weather != null) {
                // The stamp is what onLoaded compares against its 15-minute window on the next
                // run.
                weather.setUpdatedTime(System.currentTimeMillis());
                currentWeather = weather;
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());

                    try {
                        // The key matches the locId built in refreshWeather; a failure while
                        // saving is only printed, and currentWeather has already been set.
                        String key = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(context, key, weather);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The result is always true, and onSaved ignores it and draws whatever currentWeather
            // holds.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            onSaved(aBoolean);
        }

        protected void onSaved(Boolean result) {
            showNotification();
        }
    }

    /**
     * Reads cached weather for the location, shows it and decides whether a network refresh is
     * needed.
     */
    private class LoadWeatherTask extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;
        private String locationKey;
        double latitude, longitude;

        public LoadWeatherTask(Context context, String key, double latitude, double longitude) {
            this.context = context;
            locationKey = key;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // currentWeather is overwritten even with null, so with nothing cached
            // showNotification draws nothing until the response is saved.
            currentWeather = ApplicationModules.getInstants().getWeatherData(context, locationKey);

            return currentWeather;
        }

        @Override
        protected void onPostExecute(WeatherEntity weather) {
            super.onPostExecute(weather);
            onLoaded(weather);
        }

        protected void onLoaded(WeatherEntity weather) {
            if (weather != null) {
                showNotification();

                // 15 minutes is 900000 ms.
                long timeInMils = 15 * 60 * 1000;
                // Data updated 10 minutes ago gives 600000 < 900000 and stops here; at 20 minutes
                // the request below is made.
                if (System.currentTimeMillis() - weather.getUpdatedTime() < timeInMils) {
                    DebugLog.loge("\nUse data in DB - Data updated: "
                            + UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                    return;
                }
            }
            // Missing or stale data is fetched; onRequestSucceeded saves and shows it.
            if (!isRequesting) {
                isRequesting = true;
                // The service itself is the callback, so the response arrives in
                // onRequestSucceeded or one of the error methods.
                new WeatherDataLoader(RequestType.NOTIFI_TEMP_WEATHER, NotificationService.this).getWeatherData(latitude, longitude, 0L);
            }
        }
    }
}
