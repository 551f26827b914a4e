/*
 * Base class for the app's weather fragments: it supplies empty handlers for the request and
 * notifier callbacks, so a subclass overrides only the events it reacts to. onCreate subscribes
 * the instance to six global notifiers and onDestroy removes it from the same six, so a subclass
 * that overrides either method must call super to keep the pairs matched. The preference helpers
 * read the time format, temperature unit and background choice through getContext(). Here
 * getContext() resolves to the current activity rather than the host. Subclasses read these flags
 * when they build their adapters.
 */
package com.brisatix.weather.forecast.daily.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brisatix.weather.forecast.daily.MainActivity;
import com.brisatix.weather.forecast.daily.activities.BaseActivity;
import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.network.RequestCallback;
import com.brisatix.weather.forecast.daily.network.RequestType;
import com.brisatix.weather.forecast.daily.network.WeatherDataLoader;
import com.brisatix.weather.forecast.daily.weather.AppGlobals;
import com.brisatix.weather.forecast.daily.weather.listeners.address.OnAddressListener;
import com.brisatix.weather.forecast.daily.weather.listeners.data.OnWeatherDataListener;
import com.brisatix.weather.forecast.daily.weather.listeners.display.OnDisplayListener;
import com.brisatix.weather.forecast.daily.weather.listeners.location.OnLocationListener;
import com.brisatix.weather.forecast.daily.weather.listeners.settings.OnSettingsListener;
import com.brisatix.weather.forecast.daily.weather.listeners.time.OnTimeListener;

public class BaseFragment extends Fragment implements
        Response.ErrorListener,
        RequestCallback,
        OnWeatherDataListener,
        OnSettingsListener,
        OnLocationListener,
        OnAddressListener,
        OnDisplayListener,
        OnTimeListener {
    /**
     * Taken once, when the instance is constructed, from MainActivity.getInstance(); this class
     * never reassigns it, so it keeps whatever that call returned at that moment.
     */
    public MainActivity mainActivity = MainActivity.getInstance();
    private WeatherDataLoader weatherPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the presenter and subscribes this fragment to the global notifiers. Each add here
        // is meant to be paired with a remove in onDestroy().
        weatherPresenter = new WeatherDataLoader(this);
        AppGlobals.TemperatureUnitNotifier.addListener(this);
        AppGlobals.WindSpeedUnitNotifier.addListener(this);
        AppGlobals.TimeNotifier.addListener(this);
        AppGlobals.SettingsNotifier.addListener(this);
        AppGlobals.LocationNotifier.addListener(this);
        AppGlobals.DisplayNotifier.addListener(this);
    }

    @Override
    public void onDestroy() {
        // Unsubscribes before calling super.onDestroy(), so that teardown in the superclass runs
        // with no notifier still holding this fragment.
        AppGlobals.TemperatureUnitNotifier.removeListener(this);
        AppGlobals.WindSpeedUnitNotifier.removeListener(this);
        AppGlobals.TimeNotifier.removeListener(this);
        AppGlobals.SettingsNotifier.removeListener(this);
        AppGlobals.LocationNotifier.removeListener(this);
        AppGlobals.DisplayNotifier.removeListener(this);
        super.onDestroy();
    }

    /**
     * Overrides the framework getContext() to return BaseActivity.getCurrentActivity(), so the
     * preference helpers below and the subclasses' casts to AppCompatActivity depend on whichever
     * activity that returns, not on the fragment's host.
     */
    @Override
    public Context getContext() {
        return BaseActivity.getCurrentActivity();
    }

    /**
     * The setting is stored as a string; Boolean.parseBoolean gives true only for "true" in any
     * letter case, and false for null, a missing value or any other text.
     */
    public boolean is12HourFormat(){
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H",getContext()));
    }

    public boolean isBackgroundImageHidden(){
        return PreferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE",getContext());
    }

    /**
     * Same string parsing as is12HourFormat: anything other than "true" makes this false.
     */
    public boolean isFahrenheit(){
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE",getContext()));
    }

    /**
     * "" + msg turns a null message into the text "null". The toast uses the MainActivity instance
     * rather than getContext().
     */
    public void showToast(String msg){
        Toast.makeText(MainActivity.getInstance(), "" + msg, Toast.LENGTH_LONG).show();
    }



    /**
     * Each callback below has an empty default; the subclasses' overrides call super first, which
     * reaches these bodies and does nothing.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {

    }

    @Override
    public void onRequestSucceeded(RequestType type, String response, String addressName) {

    }

    @Override
    public void onRequestFailed(RequestType type, int errorCode, String message) {

    }

    @Override
    public void onWeatherDataChanged() {

    }

    @Override
    public void onSettingsChanged() {

    }

    @Override
    public void onLocationChanged() {

    }

    @Override
    public void onTemperatureUnitChanged() {

    }

    @Override
    public void onTimeFormatChanged() {

    }

    @Override
    public void onAddressChanged() {

    }

    @Override
    public void onBackgroundChanged() {

    }

    @Override
    public void onHourlyDisplayChanged() {

    }

    @Override
    public void onWindSpeedUnitChanged() {

    }

    @Override
    public void onPressureUnitChanged() {

    }

    @Override
    public void onPrecipitationUnitChanged() {

    }

    @Override
    public void onDateFormatChanged() {

    }

    @Override
    public void updateCurrentTime() {

    }
}
