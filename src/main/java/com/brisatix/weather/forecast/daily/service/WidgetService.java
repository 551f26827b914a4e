/*
 * Refreshes weather for home-screen widgets as JobIntentService work. onHandleWork takes an
 * address from the intent, either as a serialized entity or looked up by id, and refreshWeather
 * does nothing when there is no network or the screen is off. A current-location address without
 * coordinates starts location detection. Otherwise CoordinateWeatherTask reads cached weather and
 * either redraws the widgets if the data is under 30 minutes old or asks WeatherDataLoader for new
 * data. Successful responses go to RequestResultTask, which saves weather or turns an IP location
 * into a current address and refreshes again; failed weather requests fall back to
 * CachedWeatherTask. A Handler message also redraws the widgets every half hour while the service
 * lives.
 */
package com.brisatix.weather.forecast.daily.service;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.JobIntentService;

import com.brisatix.weather.forecast.daily.utils.ConnectionHelper;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.database.ApplicationModules;
import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.brisatix.weather.forecast.daily.models.Location.Geometry;
import com.brisatix.weather.forecast.daily.models.Location.Location;
import com.brisatix.weather.forecast.daily.models.LocationNetwork;
import com.brisatix.weather.forecast.daily.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.daily.network.LocationFinder;
import com.brisatix.weather.forecast.daily.network.RequestCallback;
import com.brisatix.weather.forecast.daily.network.RequestType;
import com.brisatix.weather.forecast.daily.network.WeatherDataLoader;
import com.brisatix.weather.forecast.daily.widgets.WidgetPreferences;
import com.forecast.brisatix.R;
import com.google.gson.JsonObject;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;

/**
 * Job work, loader callbacks and the periodic redraw message all run through this one instance.
 */
public class WidgetService extends JobIntentService implements Handler.Callback, RequestCallback {

    private Context context;
    private LocationFinder locationFinder;
    /**
     * Created at construction, so it uses the looper of the thread that builds the service, and
     * its messages come back to handleMessage.
     */
    private Handler handler = new Handler(this);
    private final int refreshMessageWhat = 22;

    private WeatherDataLoader weatherRefresher;
    private RequestResultTask resultTask;
    /**
     * Set only when the address has to be looked up by id.
     */
    String addressId;

    /**
     * enqueueWork needs the same job id for every call for this class; an exception while
     * enqueueing is only printed.
     */
    public static void startService(Context context, Intent intent) {
        try {
            enqueueWork(context, WidgetService.class, 189400, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public WidgetService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        locationFinder = new LocationFinder(this);
        weatherRefresher = new WeatherDataLoader(this);
        // The first periodic redraw comes half an hour after creation, and each redraw schedules
        // the next.
        scheduleRefresh(AlarmManager.INTERVAL_HALF_HOUR);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (intent == null || intent.getExtras() == null)
            return;

        try {
            Bundle extras = intent.getExtras();
            // Only refresh intents are handled; other extras are ignored.
            if (extras.containsKey("com.forecast.brisatixWIDGET_REFRESH")) {
                // A serialized entity is used first; the stored id is a fallback when none was
                // sent.
                Address address = (Address) extras.getSerializable("ADDRESS_ENTITY");
                if (address == null) {
                    addressId = extras.getString("ADDRESS_ENTITY_ID");
                    address = WeatherUtils.getAddressById(context, addressId);
                }
                if (address != null) {
                    DebugLog.logd("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
                    refreshWeather(address);
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public boolean onStopCurrentWork() {
        cancelRefresh();
        // Returning true asks JobIntentService to run the stopped work again later.
        return true;
    }

    public void refreshWeather(Address address) {
        if (!UtilsLib.isNetworkConnect(context) || address == null)
            return;

        DebugLog.logd("address_id: " + address.getFormatted_address());

        boolean isScreenOn = true;
        try {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

            // isInteractive exists from Lollipop on; older devices use isScreenOn. If the check
            // throws, the screen counts as on.
            isScreenOn = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? powerManager.isInteractive() : powerManager.isScreenOn();
        } catch (Exception e) {
        }

        // With the screen off nothing is refreshed.
        if (!isScreenOn)
            return;

        // A current-location address that has no coordinates yet starts detection instead of a
        // weather load.
        if (address.isCurrentAddress && address.getGeometry() == null) {
            // Check current location
            locationFinder.detectLocation(context);
            // LocationService is enqueued only when location detection is possible.
            if (ConnectionHelper.getInstance().canDetectLocation(context)) {
                Intent startIntent = new Intent(context, LocationService.class);
                LocationService.enqueueWork(context, startIntent);
            }
        } else {
            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();

            // Cancelling the earlier cache lookup leaves only the newest one in use.
            if (coordinateTask != null) {
                coordinateTask.cancel(true);
            }
            // The cache key is "lat,lng", e.g. "21.03,105.85".
            String locId = latitude + "," + longitude;
            coordinateTask = new CoordinateWeatherTask(this, locId, latitude, longitude);
            coordinateTask.execute("");
        }
    }

    CoordinateWeatherTask coordinateTask = null;

    @Override
    public void onRequestSucceeded(RequestType type, String payload, String addressId) {
        // Every successful response, weather or IP location, goes through a fresh
        // RequestResultTask; an earlier one is cancelled.
        if (resultTask != null) {
            resultTask.cancel(true);
            resultTask = null;
        }
        // The request type decides which branch of the task runs; addressKey is the id the loader
        // reported.
        resultTask = new RequestResultTask(type, this, payload, addressId);
        resultTask.execute("");

        // The redraw is asked for at once; the widgets' own loads queue behind this task on the
        // serial AsyncTask executor, so they read what it saves.
        WeatherUtils.updateWidgets(context);
    }

    /**
     * Parses the JSON first into a tree and then into LocationNetwork; any parse error is printed
     * and gives null.
     */
    private com.brisatix.weather.forecast.daily.models.LocationNetwork parseLocation(String json) {
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            JsonObject tree = gson.fromJson(json, JsonObject.class);
            Type collectionType = new com.google.gson.reflect.TypeToken<com.brisatix.weather.forecast.daily.models.LocationNetwork>() {
            }.getType();

            return gson.fromJson(tree, collectionType);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onRequestFailed(RequestType type, int code, String id) {
        // Only failed weather requests fall back to the cache; the id from the loader is the cache
        // key.
        if (type.equals(RequestType.WEATHER_REQUEST)) {
            if (cachedTask != null) {
                cachedTask.cancel(true);
            }

            cachedTask = new CachedWeatherTask(this, id);
            cachedTask.execute("");
        }
    }

    CachedWeatherTask cachedTask = null;

    /**
     * Loads stored weather after a failed request and redraws the widgets with it.
     */
    private class CachedWeatherTask extends AsyncTask<String, WeatherEntity, WeatherEntity> {

        private Context context;
        private String addressKey;

        public CachedWeatherTask(Context context, String addressKey) {
            this.context = context;
            this.addressKey = addressKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return ApplicationModules.getInstants().getWeatherData(context, addressKey);
        }

        protected void onPostExecute(WeatherEntity weather) {
            if (weather == null) {
                // With nothing stored, the key is marked as loading before removeAddressKey runs;
                // the widgets are redrawn in both cases.
                WidgetPreferences.loadingAddressKeys.add(addressKey);
            }
            WidgetPreferences.removeAddressKey(addressKey);
            WeatherUtils.updateWidgets(context);
        }
    }

    private class RequestResultTask extends AsyncTask<String, Void, Boolean> {

        private Context context;
        private RequestType requestType;
        private String payload;
        private String addressKey;
        private WeatherEntity weather = null;

        RequestResultTask(RequestType type, Context context, String payload, String addressKey) {
            requestType = type;
            this.payload = payload;
            this.addressKey = addressKey;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {

            // Weather is parsed, stamped and saved under the response's key; the key lists in
            // WidgetPreferences are cleared only when parsing succeeds.
            if (requestType.equals(RequestType.WEATHER_REQUEST)) {
                weather = WeatherUtils.parseWeather(payload);

                if (weather != null) {
                    weather.setUpdatedTime(System.currentTimeMillis());
                    if (addressKey != null) {
                        // A null key skips the save, but the parsed weather is still counted as
                        // arrived.
                        ApplicationModules.getInstants().saveWeatherData(context, addressKey, weather);
                    }

                    WidgetPreferences.removeAddressKey(addressKey);
                    if (WidgetPreferences.loadingAddressKeys.contains(addressKey))
                        WidgetPreferences.loadingAddressKeys.remove(addressKey);
                }

            } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                // An IP lookup response becomes the current address, and refreshWeather runs again
                // with it.
                LocationNetwork location = parseLocation(payload);
                Address currentAddress = new Address();
                currentAddress.isCurrentAddress = true;
                try {
                    // The label is city and country joined by a comma, e.g. "Hanoi,Vietnam".
                    currentAddress.setFormatted_address(location.getCity() + "," + location.getCountry());
                    currentAddress.setGeometry(new Geometry(new Location(location.getLatitude(), location.getLongitude())));
                    PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", context);
                    // Stores the saved address and a flag that the current-location weather needs
                    // updating.
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                } catch (Exception e) {
                    // A null location from parseLocation throws above before any geometry is set,
                    // so currentAddress keeps this label and no coordinates and refreshWeather
                    // takes the location-detection path.
                    currentAddress.setFormatted_address(context.getString(R.string.txt_current_location));
                }
                refreshWeather(currentAddress);
            }
            // The result is always true and has no onPostExecute, so it is never read.
            return true;
        }
    }

    /**
     * Uses cached weather when it is recent enough and otherwise asks the loader for new data.
     */
    private class CoordinateWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String addressKey;
        private double latitude;
        private double longitude;

        public CoordinateWeatherTask(Context context, String addressKey, double latitude, double longitude) {
            this.context = context;
            this.addressKey = addressKey;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return ApplicationModules.getInstants().getWeatherData(context, addressKey);
        }

        protected void onPostExecute(WeatherEntity weather) {

            // A latitude or longitude of exactly 0 ends the task without a redraw or request.
            if (latitude == 0 || longitude == 0)
                return;

            // 30 minutes is 1800000 ms; data updated 10 minutes ago is reused, and data from 40
            // minutes ago, or none, triggers a refresh.
            long autoUpdateInterval = 30 * 60 * 1000L;
            if (weather != null && System.currentTimeMillis() - weather.getUpdatedTime() < autoUpdateInterval) {

                // The key for WidgetPreferences comes from getAddressId, not from the "lat,lng"
                // cache key.
                String id = WeatherUtils.getAddressId(latitude, longitude);
                WidgetPreferences.removeAddressKey(id);

                // The redraw waits one second; this Handler uses the looper of the thread running
                // onPostExecute.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WeatherUtils.updateWidgets(context);
                    }
                }, 1000);

            } else {
                // The name passed to the loader is the same "lat,lng" string used as the cache
                // key.
                weatherRefresher.setLocationName(latitude + "," + longitude);
                weatherRefresher.refreshWeatherData(latitude, longitude, 0L);
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Removes the pending half-hour redraw so no message fires after the service is gone.
            cancelRefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public void cancelRefresh() {
        if (handler != null) {
            handler.removeMessages(refreshMessageWhat);
        }
    }

    public void scheduleRefresh(final long delay) {
        if (handler == null) {
            handler = new Handler(this);
        }
        // Removing pending messages first keeps only one refresh message queued.
        handler.removeMessages(refreshMessageWhat);
        Message msg = new Message();
        msg.what = refreshMessageWhat;
        handler.sendMessageDelayed(msg, delay);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Each refresh message redraws the widgets and, while context is set, schedules the next
        // one half an hour later.
        if (msg.what == refreshMessageWhat) {
            WeatherUtils.updateWidgets(context);
            if (context != null) {
                scheduleRefresh(AlarmManager.INTERVAL_HALF_HOUR);
            }
        }
        // Returning false also passes the message to the Handler's own handleMessage.
        return false;
    }

}
