package com.brisatix.weather.forecast.daily.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.i;
import android.widget.Toast;

import com.a.a.p;
import com.a.a.u;
import com.brisatix.weather.forecast.daily.MainActivity;
import com.brisatix.weather.forecast.daily.activities.BaseActivity;
import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.network.RequestCallback;
import com.brisatix.weather.forecast.daily.network.RequestType;
import com.brisatix.weather.forecast.daily.weather.WeatherGlobals;
import com.brisatix.weather.forecast.daily.weather.listeners.address.OnAddressListener;
import com.brisatix.weather.forecast.daily.weather.listeners.data.OnWeatherDataListener;
import com.brisatix.weather.forecast.daily.weather.listeners.display.OnDisplayListener;
import com.brisatix.weather.forecast.daily.weather.listeners.location.OnLocationListener;
import com.brisatix.weather.forecast.daily.weather.listeners.settings.OnSettingsListener;
import com.brisatix.weather.forecast.daily.weather.listeners.time.OnTimeListener;
import com.brisatix.weather.forecast.daily.weather.presenter.WeatherPresenter;

/**
 * Base for the weather screens. Every listener callback below is an empty default, so subclasses
 * override only the ones they need, and their overrides call super first.
 */
public class BaseFragment extends i implements
        p.a_2,
        RequestCallback,
        OnWeatherDataListener,
        OnSettingsListener,
        OnLocationListener,
        OnAddressListener,
        OnDisplayListener,
        OnTimeListener {
    /**
     * Read once, when the fragment object is constructed, so it holds whatever MainActivity
     * instance existed at that moment.
     */
    public MainActivity mainActivity = MainActivity.getInstance();
    private WeatherPresenter weatherPresenter;

    @Override
    public void a(Activity activity) {
        super.a(activity);
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // Builds the presenter and subscribes this fragment to the global notifiers. Each add here
        // is meant to be paired with a remove in x().
        weatherPresenter = new WeatherPresenter(this);
        WeatherGlobals.WeatherDataNotifier.addListener(this);
        WeatherGlobals.WeatherDataCache.addListener(this);
        WeatherGlobals.WeatherTaskRunner.addListener(this);
        WeatherGlobals.SettingsNotifier.addListener(this);
        WeatherGlobals.LocationNotifier.addListener(this);
        WeatherGlobals.DisplayNotifier.addListener(this);
    }

    @Override
    public void x() {
        // Unsubscribes before calling super.x(), so that teardown in the superclass runs with no
        // notifier still holding this fragment.
        WeatherGlobals.WeatherDataNotifier.removeListener(this);
        WeatherGlobals.WeatherDataCache.removeListener(this);
        WeatherGlobals.WeatherTaskRunner.removeListener(this);
        WeatherGlobals.SettingsNotifier.removeListener(this);
        WeatherGlobals.DisplayNotifier.removeListener(this);
        super.x();
    }

    @Override
    public Context k() {
        // The Context for every preference read and resource lookup in this class and its
        // subclasses is whatever BaseActivity reports as current.
        return BaseActivity.getCurrentActivity();
    }

    public boolean is12HourFormat(){
        // Stored as a string. parseBoolean gives true only for "true" in any case; null or any
        // other text gives false.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H",k()));
    }

    public boolean isBackgroundImageHidden(){
        return PreferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE",k());
    }

    public boolean isFahrenheit(){
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE",k()));
    }

    /**
     * "" + msg turns a null message into the text "null". The toast uses the MainActivity instance
     * rather than k().
     */
    public void showToast(String msg){
        Toast.makeText(MainActivity.getInstance(), "" + msg, Toast.LENGTH_LONG).show();
    }



    /**
     * Empty on purpose: subclasses handle the responses they care about.
     */
    @Override
    public void a(u volleyError) {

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
}
