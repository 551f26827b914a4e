/*
 * Fetches and shows the hourly forecast for one location and day, with a local cache checked
 * before the network. newInstance packs the address, time zone, coordinates and a time in seconds
 * into the arguments, and onCreate unpacks them and creates the loader. onCreateView sets up the
 * views and calls loadHourlyData only when an address was supplied. loadHourlyData either shows a
 * cached entity or asks the loader, and onRequestSucceeded parses the response, shows it through
 * showWeather and saves it to the cache. showWeather converts the response's hour offset to
 * milliseconds, sets the date title once and binds an hour-mode DetailsAdapter.
 */
package com.brisatix.weather.forecast.daily.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brisatix.weather.forecast.daily.adapters.DetailsAdapter;
import com.brisatix.weather.forecast.daily.database.ApplicationModules;
import com.brisatix.weather.forecast.daily.models.weather.DataDay;
import com.brisatix.weather.forecast.daily.models.weather.DataHour;
import com.brisatix.weather.forecast.daily.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.daily.network.RequestType;
import com.brisatix.weather.forecast.daily.network.WeatherDataLoader;
import com.brisatix.weather.forecast.daily.utils.TimeFormatter;
import com.brisatix.weather.forecast.daily.utils.ViewUtils;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.weather.AppGlobals;
import com.forecast.brisatix.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class HourlyWeatherFragment extends BaseFragment {
    private View rootView;
    private ArrayList<Object> hourlyList = new ArrayList<>();
    private LinearLayout bannerBottom;
    private LinearLayout bannerEmpty;
    private Toolbar toolbar;
    private ListView hourlyListView;
    private DetailsAdapter hourlyAdapter;
    private TextView tvAddressName;
    private WeatherDataLoader hourlyPresenter;
    private View progressBar;
    private double latitude;
    private double longitude;
    private String timeZone;
    private String addressName;
    private TextView tvHourlyTime;
    private long time;
    private int offset = 0;
    private boolean showNotification = false;
    /**
     * True until data is shown or a request callback succeeds; updateBanner relies on it so the
     * empty-state banner is not added while loading. A failed request or a missing network leaves
     * it true.
     */
    private boolean isLoading = true;
    private DataDay dayData;
    /**
     * Lets showWeather replace the title only on its first call, so later data does not rewrite
     * it.
     */
    private boolean isTimeTitleSet = false;

    public void setCurrentAddress(boolean showNotification) {
        this.showNotification = showNotification;
    }

    /**
     * Optional: if it is set before data arrives, showWeather passes this day's moon phase to the
     * adapter; otherwise no moon phase is set.
     */
    public void setDayData(DataDay day) {
        dayData = day;
    }

    /**
     * time is in seconds; initViews and showWeather multiply it by 1000 before formatting.
     */
    public static HourlyWeatherFragment newInstance(String addressName, String timeZone, double latitude, double longitude, long time) {
        Bundle bundle = new Bundle();
        DebugLog.loge("address_name: " + addressName);
        bundle.putString("address_name", addressName);
        bundle.putString("timeZone", timeZone);
        bundle.putDouble("latitude", latitude);
        bundle.putDouble("longitude", longitude);
        bundle.putLong("time", time);
        HourlyWeatherFragment hourlyWeatherFragment = new HourlyWeatherFragment();
        hourlyWeatherFragment.setArguments(bundle);
        return hourlyWeatherFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The loader is created only when arguments carry address_name. onCreateView
        // checks the same condition, so loadHourlyData never runs without a loader.
        if (bundle != null && bundle.containsKey("address_name")) {
            addressName = bundle.getString("address_name");
            timeZone = bundle.getString("timeZone");
            latitude = bundle.getDouble("latitude");
            longitude = bundle.getDouble("longitude");
            time = bundle.getLong("time");

            hourlyPresenter = new WeatherDataLoader(this);
            DebugLog.loge("address_name: " + addressName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without an address, no layout is inflated and no load starts; the superclass default
        // view is returned instead.
        if (addressName != null) {
            rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
            initViews();
            loadHourlyData();
            return rootView;
        } else
            return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void initViews() {
        progressBar = rootView.findViewById(R.id.progressBar);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        tvAddressName = (TextView) rootView.findViewById(R.id.tv_address_name);
        tvHourlyTime = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        hourlyListView = (ListView) rootView.findViewById(R.id.lvHour);
        bannerBottom = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        bannerEmpty = (LinearLayout) rootView.findViewById(R.id.ll_banner_empty);
        updateBanner();
        progressBar.setVisibility(View.VISIBLE);
        tvAddressName.setText(addressName);
        // offset is still 0 here, so this first title ignores the location's offset; showWeather
        // replaces it once a response supplies the real offset.
        tvHourlyTime.setText(getContext().getString(R.string.title_hourly_weather) + " " + TimeFormatter.formatTime(time * 1000, offset, WeatherUtils.getDatePattern(getContext())));
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    public void loadHourlyData() {
        // Built from the default text form of the doubles: latitude 21.03, longitude 105.85 and
        // time 1500000000 give "21.03,105.85,1500000000"; coordinates whose text differs get
        // separate entries.
        String cacheKey = latitude + "," + longitude;
        // The cache is looked up by location and day. A hit is shown with no network request.
        WeatherEntity weatherEntity = ApplicationModules.getInstants().getHourlyWeatherData(getContext(), cacheKey + "," + time);
        if (weatherEntity != null) {
            isLoading = false;
            progressBar.setVisibility(View.GONE);
            showWeather(weatherEntity);
        } else {
            // With no cache entry and no network, the progress bar is hidden and isLoading stays
            // true, so no empty-state banner is added.
            if (!UtilsLib.isNetworkConnect(getContext())) {
                UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
                progressBar.setVisibility(View.GONE);
                return;
            }
            // The response is handled in onRequestSucceeded, which checks for the hourly request
            // type.
            hourlyPresenter.getWeatherDataHourly(latitude, longitude, time);
        }
    }

    public void updateBanner() {
        ViewUtils.addAdToContainer(bannerBottom, AppGlobals.bannerAd);
        // The empty-state banner is added only once loading has finished with no hours. The call
        // from initViews runs while isLoading is still true, so showWeather calls this again in
        // that case.
        if ((!isLoading) && (hourlyList.isEmpty())) {
            ViewUtils.addAdToContainer(bannerEmpty, AppGlobals.bannerAd);
        }
    }

    private void addHourlyData(List<DataHour> listHourly) {
        // A null list keeps the previous hours rather than clearing them.
        if (listHourly != null) {
            hourlyList.clear();
            hourlyList.addAll(listHourly);
        }
    }

    public void showWeather(WeatherEntity weatherEntity) {
        isLoading = false;
        if (weatherEntity != null) {
            // Example: an offset of "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms and "-3" gives
            // -10,800,000; text that isn't a number leaves offset at its previous value, which is
            // 0 on the first response.
            try {
                // offset is given in hours; convert to milliseconds
                offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60f * 60f * 1000f);
            } catch (NumberFormatException e) {

            }
            if (!isTimeTitleSet) {
                // Uses formatDate with the parsed offset, unlike the formatTime title set in
                // initViews.
                tvHourlyTime.setText(getContext().getString(R.string.title_hourly_weather) + " " + TimeFormatter.formatDate(time * 1000, offset, getContext()));
                isTimeTitleSet = true;
            }

            addHourlyData(weatherEntity.getHourly().getData());
            timeZone = weatherEntity.getTimezone();
            // Built with no day list; the time zone and offset come from this response, and the
            // unit and time flags are read at this moment.
            hourlyAdapter = new DetailsAdapter(getActivity(), hourlyList, null, weatherEntity.getTimezone(), offset, AppGlobals.TYPE_HOUR, isFahrenheit(), is12HourFormat());
            if (dayData != null)
                hourlyAdapter.setMoonPhase(dayData.getMoonPhase());
            hourlyListView.setAdapter(hourlyAdapter);
            hourlyAdapter.notifyDataSetChanged();
            // On an empty result the list is hidden, the placeholder background is shown and
            // updateBanner adds the empty-state banner, since isLoading is now false.
            if (hourlyList.size() == 0) {
                hourlyListView.setVisibility(View.GONE);
                mainActivity.setFullscreenBackground(R.drawable.bg_search_location);
                updateBanner();
            } else {
                hourlyListView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onRequestSucceeded(RequestType type, String response, String cacheKey) {
        super.onRequestSucceeded(type, response, cacheKey);
        // The progress bar is hidden and isLoading cleared for any request type, before the check
        // that this is the hourly response.
        progressBar.setVisibility(View.GONE);
        isLoading = false;
        if (type.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            hourlyPresenter.setRequesting(false);
            WeatherEntity weatherEntity = WeatherUtils.parseWeather(response);
            // The data is shown and cached only when it parses and has a currently block; any
            // exception from showing or saving is logged and dropped, so the list may stay
            // unchanged.
            if (weatherEntity != null) {
                try {
                    if (weatherEntity.getCurrently() != null) {
                        showWeather(weatherEntity);
                        String locationKey = latitude + "," + longitude;
                        // Saved under the location plus the callback's third argument, while
                        // loadHourlyData looks up the location plus the time; a later cache hit
                        // needs that argument to be the same time text.
                        ApplicationModules.getInstants().saveHourlyWeatherData(getContext(), locationKey + "," + cacheKey, weatherEntity);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        }
    }

    @Override
    public void onRequestFailed(RequestType type, int errorCode, String message) {
        super.onRequestFailed(type, errorCode, message);
        // Only the progress bar changes: isLoading stays true and the list keeps whatever it
        // already showed.
        progressBar.setVisibility(View.GONE);
    }

}
