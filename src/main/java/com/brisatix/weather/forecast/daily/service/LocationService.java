/*
 * Runs as a queued background job that gets one device location fix, turns it into an address,
 * stores it, and then tells listeners with a broadcast. A Play services client delivers the fix to
 * onLocationChanged, which hands it to FetchAddressIntentService. The reply comes back through
 * AddressResultReceiver into AddressFetchTask, which either saves the address text directly or
 * falls back to an HTTP reverse-geocode whose reply GeocodeSaveTask parses and saves. The job
 * thread blocks on a latch that every sendBroadcast call releases, so the job lasts until an
 * outcome is broadcast or a minute passes. The callbacks and the background tasks share
 * lastLocation and locationRequested.
 */
package com.brisatix.weather.forecast.daily.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.JobIntentService;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brisatix.weather.forecast.daily.utils.GeoPlaceRepository;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.database.ApplicationModules;
import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.models.CurrentLocation.AddressLocation;
import com.brisatix.weather.forecast.daily.models.CurrentLocation.Components;
import com.brisatix.weather.forecast.daily.models.CurrentLocation.CurrentLocation;
import com.brisatix.weather.forecast.daily.models.GeoPlace;
import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.brisatix.weather.forecast.daily.models.Location.Geometry;
import com.brisatix.weather.forecast.daily.network.HttpRequester;
import com.brisatix.weather.forecast.daily.network.RequestCallback;
import com.brisatix.weather.forecast.daily.network.RequestType;
import com.brisatix.weather.forecast.daily.network.UrlBuilder;
import com.google.gson.JsonObject;
import com.google.android.gms.location.LocationRequest;
import com.utility.DebugLog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LocationService extends JobIntentService implements Response.ErrorListener, RequestCallback,
        com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener {
    /**
     * Set when an address lookup starts and cleared when its result arrives; while it is still
     * set, onConnected starts the lookup again, so a lookup that got no answer is retried on
     * reconnect.
     */
    protected boolean locationRequested = false;
    /**
     * Most recent fix, read later on AsyncTask threads, so a newer fix changes the coordinates
     * those tasks save.
     */
    protected Location lastLocation;
    private com.google.android.gms.common.api.GoogleApiClient apiClient;
    private Context context;
    private AddressFetchTask addressFetchTask;
    private GeocodeSaveTask geocodeSaveTask;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private AddressResultReceiver resultReceiver;
    /**
     * Volatile because it is awaited on the job thread but counted down from callbacks and
     * AsyncTask threads; it stays null until the first work item, which sendBroadcast checks.
     */
    private volatile CountDownLatch workDone;

    /**
     * Every enqueue uses the same fixed job id, so all requests join one queue for this service; a
     * failure to enqueue is printed and dropped.
     */
    public static void enqueueWork(Context context, Intent work) {
        try {
            enqueueWork(context, LocationService.class, 179654, work);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The receiver's Handler ties result delivery to the thread running onCreate; the provider
     * receiver stays registered until onDestroy.
     */
    public void onCreate() {
        super.onCreate();
        context = this;
        resultReceiver = new AddressResultReceiver(new Handler());
        buildApiClient();
        registerReceiver(providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Each work item gets a fresh latch of count 1, so the first broadcast after this point
        // ends the wait.
        workDone = new CountDownLatch(1);
        connectClient();
        // The work stays alive until the fix has been turned into an address or has failed: each
        // end sends the broadcast. Without one within a minute, the broadcast is sent anyway.
        try {
            // On timeout the extra broadcast still tells listeners the attempt is over; counting
            // down the expired latch has no further effect.
            if (!workDone.await(60, TimeUnit.SECONDS)) broadcastLocationUpdate();
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Every broadcast this service sends, whatever its action, releases the job wait;
     * buildApiClient can broadcast from onCreate before any latch exists, hence the null check.
     */
    @Override
    public void sendBroadcast(Intent intent) {
        super.sendBroadcast(intent);
        if (workDone != null) workDone.countDown();
    }


    /**
     * The client is built only when Play services reports SUCCESS; otherwise apiClient stays null,
     * connectClient does nothing, no fix arrives and the job ends only at its 60-second timeout.
     */
    protected synchronized void buildApiClient() {
        try {
            int resultCode = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            if (resultCode == com.google.android.gms.common.ConnectionResult.SUCCESS) {
                apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(com.google.android.gms.location.LocationServices.API)
                        .build();
            }
        }
        catch (Exception e) {
            sendBroadcast(new Intent("com.droidteam.weather.location.service"));
        }
    }

    private void connectClient() {
        // Disconnecting first makes each call a fresh connection, so onConnected runs again and
        // issues a new location request.
        disconnectClient();
        if (apiClient == null) {
            buildApiClient();
        }
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    private void disconnectClient() {
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    public void onDestroy() {
        // Releases the receiver registered in onCreate and stops location callbacks into a
        // destroyed service.
        unregisterReceiver(providerReceiver);
        disconnectClient();

        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (context == null) {
            return;
        }
        try {
            if (hasLocationPermission(context)) {
                // Asks for a single high-accuracy fix: setNumUpdates(1) ends updates after the
                // first delivery, and the 10 s and 1 s intervals only bound how fixes may be paced
                // until then.
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(10000L);
                locationRequest.setFastestInterval(1000L);
                locationRequest.setNumUpdates(1);
                com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            }
            else {
                // Without permission no fix is requested, yet a pending lookup below still runs
                // with whatever lastLocation holds.
                DebugLog.loge("Location permission not granted");
            }

            // Retries a lookup whose result has not come back yet, using lastLocation as it
            // stands.
            if (locationRequested) requestAddress();

        }
        catch (Exception e) {
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        // Returns true only when both fine and coarse location are granted; either one missing
        // gives false.
        int fine = android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarse = android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        return fine == PackageManager.PERMISSION_GRANTED && coarse == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The connection has been interrupted, so reconnect.
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {
        // Broadcasting here ends the waiting job at once instead of at its timeout.
        disconnectClient();
        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are ignored; a real one becomes lastLocation and starts the address lookup.
        if (location != null) {
            lastLocation = location;
            requestAddress();
        }
    }

    // when provider changes
    BroadcastReceiver providerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When GPS turns on, reconnecting requests a fresh fix; otherwise the last known fix,
            // if any, is looked up again.
            if (isGpsEnabled()) {
                connectClient();
            }
            else {
                requestAddressIfKnown();
            }
        }
    };

    private void requestAddressIfKnown() {
        if (lastLocation != null) requestAddress();
    }


    public boolean isGpsEnabled() {
        LocationManager locationManager;
        boolean enable;
        // Any exception while reading the provider state counts as GPS off.
        try {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            enable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch (Exception e) {
            return false;
        }
        return enable;
    }

    private void reverseGeocode(double lat, double lng) {
        try {
            // With no network no request is made and nothing is broadcast, so the job ends at its
            // timeout; the HTTP reply comes back to this service's request callbacks.
            if (WeatherUtils.isNetworkConnected(this))
                new HttpRequester().request(
                        UrlBuilder.buildGeocodeLatLngUrl(lat, lng),
                        "GET_ADDRESS_FROM_LAT_LNG", true, this,
                        RequestType.ADDRESS_DETAILS);
        }
        catch (Exception e) {
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // This broadcast only ends the wait; no address is stored.
        broadcastLocationUpdate();
    }

    @Override
    public void onRequestSucceeded(RequestType requestType, String response,
                                   String extraData) {

        if (requestType == RequestType.ADDRESS_DETAILS) {
            // A null or empty response starts nothing and broadcasts nothing, so the job waits for
            // its timeout.
            if (response != null && !response.isEmpty()) {
                // A save task still held is cancelled before a new one takes the latest response.
                if (geocodeSaveTask != null) {
                    geocodeSaveTask.cancel(true);
                    geocodeSaveTask = null;
                }
                geocodeSaveTask = new GeocodeSaveTask(this, response);
                geocodeSaveTask.execute("");
            }
        }
    }

    /**
     * Builds a short name from the region and country components in list order: "Bavaria"
     * (administrative_area_level_1) then "Germany" (country) give "Bavaria, Germany". Any
     * exception, such as a null component list, falls back to the full formatted address; a null
     * input gives "".
     */
    private String buildAddressString(final AddressLocation addressLocation) {
        if (addressLocation == null) return "";
        try {
            final StringBuilder shortName = new StringBuilder();
            ArrayList<Components> components = addressLocation.address_components;
            for (int i = 0; i < components.size(); i++) {
                if (components.get(i).types.contains("administrative_area_level_1")) {
                    shortName.append(components.get(i).long_name);
                }
                if (components.get(i).types.contains("country")) {
                    shortName.append(", ");
                    shortName.append(components.get(i).long_name);
                }
            }
            return shortName.toString().trim();
        }
        catch (final Exception ex) {
            DebugLog.loge(ex);
            return addressLocation.getFormatted_address();
        }
    }

    @Override
    public void onRequestFailed(RequestType requestType, int errorCode, String error) {
        // Only address lookups are handled; failures of other request types do not end the wait.
        if (requestType == RequestType.ADDRESS_DETAILS) {
            broadcastLocationUpdate();
        }
    }

    private void broadcastLocationUpdate() {
        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
    }

    /**
     * Parses in two steps, text to JsonObject and then to CurrentLocation; malformed text leaves
     * the result null, which GeocodeSaveTask treats as no result.
     */
    private CurrentLocation parseCurrentLocation(String response) {
        CurrentLocation result = null;
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            JsonObject responseJson = gson.fromJson(response, JsonObject.class);
            result = gson.fromJson(responseJson, new com.google.gson.reflect.TypeToken<CurrentLocation>() {
            }.getType());

        }
        catch (Exception ex) {
        }
        return result;
    }


    public void requestAddress() {
        // The flag stays set until AddressFetchTask starts, so a reconnect in between repeats the
        // request.
        locationRequested = true;
        startAddressService();
    }

    protected void startAddressService() {
        try {
            // lastLocation may still be null here, for example when this runs from onConnected
            // before any fix; AddressFetchTask then returns without saving.
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            intent.putExtra("com.forecast.brisatix.RECEIVER", resultReceiver);
            intent.putExtra("com.forecast.brisatix.LOCATION_DATA_EXTRA", lastLocation);
            context.startService(intent);
        }
        catch (Exception e) {
        }
    }

    public void restoreNotification() {
        // Reports the address change, then restarts the half-hourly notification alarm only when
        // the ongoing-notification setting is on.
        WeatherUtils.onAddressUpdated(context);
        boolean isNotification = preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        if (isNotification) {
            startNotificationAlarm();
        }
    }

    /*
     * Schedule NotificationService every 30 minutes
     * and start it right away
     */
    private void startNotificationAlarm() {
        Intent alarmIntent = new Intent(this, NotificationService.class);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent for NotificationService, so
        // repeated calls keep one alarm instead of stacking them.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
        Intent intent = new Intent(this, NotificationService.class);
        startService(intent);
    }

    /**
     * Receiver for data sent from FetchAddressIntentService.
     */
    class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Receives data sent from FetchAddressIntentService and handles it in a background task.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // cancel the running task
            if (addressFetchTask != null) {
                addressFetchTask.cancel(true);
                addressFetchTask = null;
            }
            // Each result gets its own task, so the reply is handled off the main thread.
            addressFetchTask = new AddressFetchTask(resultCode, resultData);
            addressFetchTask.execute("");
        }

    }

    /***
     * Handles the address result of FetchAddressIntentService
     */
    private class AddressFetchTask extends AsyncTask<String, Void, Boolean> {
        int resultCode;
        Bundle resultData;

        AddressFetchTask(int code, Bundle data) {
            resultCode = code;
            resultData = data;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // making sure that an address is not fetched twice
            locationRequested = false;
            // The extra holds the address text on success; for other result codes it is only
            // logged.
            String addressOutput = resultData.getString("com.forecast.brisatix.RESULT_DATA_KEY");

            // Without a fix there are no coordinates to save, so the task ends with no broadcast
            // and the job waits for its timeout.
            if (lastLocation == null) return true;
            switch (resultCode) {
                // Code 0 with text saves that text directly with the fix's coordinates; code 0
                // with empty text and every other code fall back to the HTTP reverse-geocode.
                case 0:
                    if (addressOutput == null || addressOutput.isEmpty()) {
                        reverseGeocode(lastLocation.getLatitude(), lastLocation.getLongitude());
                    }
                    else {
                        // save Address data
                        Address addressData = new Address();
                        addressData.setFormatted_address(addressOutput);
                        addressData.setGeometry(new Geometry(new com.brisatix.weather.forecast.daily.models.Location.Location(lastLocation.getLatitude(), lastLocation.getLongitude())));
                        PreferenceHelper.saveObjectSPR(addressData, "KEY_OBJECT_ADDRESS", context);
                        preferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                        Intent intent = new Intent("com.droidteam.weather.location.service");
                        // This broadcast is what releases the waiting job on the direct path.
                        sendBroadcast(intent);
                        restoreNotification();
                    }
                    break;
                default:
                    DebugLog.loge("ERROR: " + addressOutput);
                    reverseGeocode(lastLocation.getLatitude(), lastLocation.getLongitude());
                    break;

            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            onFetchDone(isSuccess);
        }

        /**
         * After geocode address
         *
         * @param isSuccess result
         */
        protected void onFetchDone(final Boolean isSuccess) {

        }
    }

    /**
     * Parses the reverse-geocode reply off the main thread and saves its first result the same way
     * as the direct path in AddressFetchTask, then also records a GeoPlace.
     */
    private class GeocodeSaveTask extends AsyncTask<String, Void, Boolean> {
        private String response;
        private Context context;

        GeocodeSaveTask(Context ctx, String data) {
            response = data;
            context = ctx;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            CurrentLocation currentLocation = parseCurrentLocation(response);
            // A failed parse or an empty result list broadcasts at once so the job stops waiting,
            // and nothing is saved.
            if (currentLocation == null || currentLocation.getResults() == null || currentLocation.getResults().isEmpty()) {
                sendBroadcast(new Intent("com.droidteam.weather.location.service"));
                return false;
            }
            try {
                String formattedAddress = currentLocation.getResults().get(0).getFormatted_address();
                String shortName = buildAddressString((currentLocation.getResults().get(0)));
                // With the full-address setting off, the saved name is the short
                // region-and-country form; the GeoPlace below keeps both forms either way.
                if (!WeatherUtils.isFullAddressEnabled(context)) {
                    formattedAddress = shortName;
                }
                // Save Address and Geometry to SPR
                Address addressData = new Address();
                // Coordinates come from lastLocation as it is now, not from the geocode reply.
                Geometry geometry = new Geometry(new com.brisatix.weather.forecast.daily.models.Location.Location(lastLocation.getLatitude(), lastLocation.getLongitude()));
                addressData.setFormatted_address(formattedAddress);
                addressData.setGeometry(geometry);
                PreferenceHelper.saveObjectSPR(addressData, "KEY_OBJECT_ADDRESS", context);
                preferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                Intent intent = new Intent("com.droidteam.weather.location.service");
                sendBroadcast(intent);
                restoreNotification();

                WeatherUtils.onAddressUpdated(context);
                // Coordinates are stored as text with at most four decimals and no trailing zeros:
                // 48.137154 becomes "48.1372" and 10.5 stays "10.5".
                DecimalFormat decimalFormat = new DecimalFormat("#.####");
                GeoPlace place = new GeoPlace();
                place.latitude = decimalFormat.format(lastLocation.getLatitude());
                place.longitude =decimalFormat.format(lastLocation.getLongitude());
                place.full_address_name = currentLocation.getResults().get(0).getFormatted_address();
                place.short_address_name = shortName;
                GeoPlaceRepository.savePlace(context, place);
            }
            catch (Exception e) {

            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            onGeocodeDone(isSuccess);
        }

        /**
         * After geocode address
         *
         * @param isSuccess result
         */
        protected void onGeocodeDone(final Boolean isSuccess) {

        }
    }


}
