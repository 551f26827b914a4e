/*
 * Shows the weather for one saved address, or a page of native ads when that address is an ad
 * slot. showAddress starts the flow: CachedWeatherTask reads the stored WeatherEntity under a
 * "lat,lng" key and either shows it through updateUi or calls requestLocationWeather. That method
 * runs LocationWeatherTask, which reuses stored data or asks WeatherDataLoader for fresh data. A
 * successful weather response is parsed and saved by WeatherFetchTask, which then calls updateUi.
 * updateUi fills the current-conditions views, the 24-hour list and line chart, the daily list and
 * bar chart, and caches weather, currently, today, timezoneOffset and the hour and day lists,
 * which the unit-change callbacks, click handlers and detail screens reuse. bindViews must run in
 * onCreateView before any of this, since every step writes to the views it finds.
 */
package com.brisatix.weather.forecast.daily.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.brisatix.weather.forecast.daily.adapters.ChartAdapter;
import com.brisatix.weather.forecast.daily.adapters.DailyForecastAdapter;
import com.brisatix.weather.forecast.daily.adapters.HourlyAdapter;
import com.brisatix.weather.forecast.daily.custom.TemperatureValueFormatter;
import com.brisatix.weather.forecast.daily.database.ApplicationModules;
import com.brisatix.weather.forecast.daily.database.Preference;
import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.models.BarChartItem;
import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.brisatix.weather.forecast.daily.models.Precipitation;
import com.brisatix.weather.forecast.daily.models.Pressure;
import com.brisatix.weather.forecast.daily.models.WindSpeed;
import com.brisatix.weather.forecast.daily.models.weather.Currently;
import com.brisatix.weather.forecast.daily.models.weather.DataDay;
import com.brisatix.weather.forecast.daily.models.weather.DataHour;
import com.brisatix.weather.forecast.daily.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.daily.network.RequestType;
import com.brisatix.weather.forecast.daily.network.WeatherDataLoader;
import com.brisatix.weather.forecast.daily.utils.AdUtils;
import com.brisatix.weather.forecast.daily.utils.ShareUtils;
import com.brisatix.weather.forecast.daily.utils.TimeFormatter;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.weather.AdConfig;
import com.brisatix.weather.forecast.daily.weather.listeners.ItemActionListener;
import com.brisatix.weather.forecast.daily.weather.listeners.ItemTouchListener;
import com.brisatix.weather.forecast.daily.weather.listeners.WeatherClickListener;
import com.forecast.brisatix.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The fragment is its own listener for pull-to-refresh, view clicks and adapter item events.
 * DailyForecastAdapter and HourlyAdapter receive it, so day-row clicks arrive in onItemClick.
 */
public class HomeWeatherFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        WeatherClickListener, ItemActionListener,
        ItemTouchListener {

    private TextView moonPhasesTextView;
    private TextView chanceOfRainTextView;
    private TextView detailWeatherTextView;
    private TextView detailCurrentlyTextView;
    private ImageView shareImage;
    private ImageView rateImage;
    private ImageView moonPhaseImage;
    private ScrollView scrollView;
    private ScrollView pageAdsScrollView;

    // Hourly Chart
    private LineChart hourlyChart;
    private LinearLayout nativeAdLayout;
    private LinearLayout adsTwoLayout;
    private LinearLayout bottomAdLayout;
    private LinearLayout medAdsLayout;
    private LinearLayout nativeBottomAdLayout;

    private RecyclerView dailyChartList;
    private RelativeLayout adsLayout;

    /**
     * Set by showAddress. When true, updateUi also stores the weather object and the device's own
     * time-zone offset in preferences.
     */
    private boolean saveToDatabase;

    private View rootView;

    /**
     * Replaced by the Serializable argument in onCreateView and again by each showAddress call.
     * Its geometry supplies the "lat,lng" storage key and the request coordinates.
     */
    private Address address = new Address();
    /**
     * Starts as empty objects, so the unit callbacks have something to read before the first
     * updateUi. After that they hold the current block and the first daily entry of the latest
     * weather.
     */
    private Currently currently = new Currently();
    private DataDay today = new DataDay();
    /**
     * Stays null until the first updateUi. LocationWeatherTask checks it to decide whether fresh
     * stored data still needs drawing, and the charts, dialogs and day clicks read from it.
     */
    private WeatherEntity weather;
    private WeatherDataLoader weatherDataLoader;
    /**
     * Filled by updateUi with at most 24 hours and the full daily list. The "more" buttons pass
     * these lists on to the detail screens.
     */
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private ArrayList<DataDay> dailyData = new ArrayList<>();
    private SwipeRefreshLayout swipeRefresh;
    private HourlyAdapter hourlyAdapter;
    private ImageView precipTypeImage;
    private TextView humidityTextView;
    private TextView precipitationTextView;
    private TextView apparentTemperatureTextView;
    private TextView dewPointTextView;
    private TextView sunriseTextView;
    private TextView cloudCoverTextView;
    private TextView uvIndexTextView;
    private TextView pressureTextView;
    private TextView sunsetTextView;
    private TextView rainProbabilityTextView;
    private TextView temperatureTextView;
    private TextView temperatureTypeTextView;
    private TextView maxTemperatureTextView;
    private TextView minTemperatureTextView;
    private TextView windTextView;
    private TextView dateTextView;
    private TextView summaryTextView;
    private TextView hourTypeTextView;
    private ImageView weatherImage;
    private RecyclerView dayList;
    private RecyclerView hourList;
    private DailyForecastAdapter dailyAdapter;
    private TextView hourTextView;
    private LinearLayout homeWeatherLayout;
    private LinearLayout detailCurrentlyLayout;
    private LinearLayout detailWeatherLayout;
    /**
     * Stays null until updateUi runs. onTimeFormatChanged uses that to tell whether any weather
     * has been shown yet.
     */
    private String timezone;
    /**
     * Offset in milliseconds that every time label is formatted with. updateUi derives it from the
     * weather's offset in hours, or from the device zone when saveToDatabase is set.
     */
    private int timezoneOffset = 0;
    /**
     * At most one task of each kind is kept. The previous one is cancelled before a new one
     * starts, and because a cancelled AsyncTask skips onPostExecute, an older result cannot
     * overwrite a newer address.
     */
    private WeatherFetchTask fetchTask;
    CachedWeatherTask cachedTask;
    LocationWeatherTask locationTask;
    private WeatherDetailDialogs detailDialogs;

    /**
     * Packs the address and a load flag into the arguments. onCreateView reads the address back
     * under the same "Address" key, so the fragment must be created here and not through a bare
     * constructor.
     */
    public static HomeWeatherFragment newInstance(Address address, boolean load) {
        HomeWeatherFragment homeWeatherFragment = new HomeWeatherFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("Load", load);
        bundle.putSerializable("Address", address);
        homeWeatherFragment.setArguments(bundle);
        return homeWeatherFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up right after inflation, because showAddress, updateUi and the
        // callbacks all assume the fields are set.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        bindViews();

        // The activity's ad banner is shown when there is no saved list or at most three
        // addresses, and hidden from four on. For example, five saved places hide it. showAddress
        // repeats this check whenever the shown address changes.
        List<Address> list = Preference.getAddressList(getContext());
        if (list == null || list.size() <= 3) {
            mainActivity.getAdsView().setVisibility(View.VISIBLE);
        } else {
            mainActivity.getAdsView().setVisibility(View.GONE);
        }
        // getArguments is expected to be non-null, which holds when the fragment comes from
        // newInstance.
        Bundle args = getArguments();
        address = (Address) args.getSerializable("Address");

        // The loader is built with this fragment. LocationWeatherTask later calls getWeatherData
        // on it, and the request outcome is handled in onRequestSucceeded and onRequestFailed.
        weatherDataLoader = new WeatherDataLoader(HomeWeatherFragment.this);
        return rootView;
    }

    /**
     * Switches the page to another address. A null address is ignored and the previous state kept.
     * Otherwise the address and the save flag are stored, the title is set, and either the ad page
     * is shown or loading starts from stored data.
     */
    public void showAddress(Address address, boolean saveToDatabase) {
        boolean isAdView;

        if (address == null) {
            return;
        }

        this.address = address;
        this.saveToDatabase = saveToDatabase;
        isAdView = this.address.isAdView();
        assert mainActivity != null;

        List<Address> list = Preference.getAddressList(getContext());
        if (list == null || list.size() <= 3) {
            mainActivity.getAdsView().setVisibility(View.VISIBLE);
        } else {
            mainActivity.getAdsView().setVisibility(View.GONE);
        }

        // A current-location entry without a name gets the localized label written into the
        // address object itself. The title, the fetched weather and the detail screens then all
        // see that label.
        if ((this.address.getFormatted_address() == null || this.address.getFormatted_address().isEmpty())
                && this.address.isCurrentAddress) {
            this.address.setFormatted_address(getString(R.string.txt_current_location));
        }

        mainActivity.setTitleText(this.address.getFormatted_address());

        // For an ad slot no weather is read or requested. Only the two native ads load and the ad
        // page scrolls to its top.
        if (isAdView) {
            homeWeatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            AdUtils.loadNativeAd(adsTwoLayout, AdConfig.NATIVE_TWO);
            AdUtils.loadNativeAd(nativeAdLayout, AdConfig.NATIVE_HOME);
            pageAdsScrollView.fullScroll(View.FOCUS_UP);
        } else {
            homeWeatherLayout.setVisibility(View.VISIBLE);
            adsLayout.setVisibility(View.GONE);
            scrollView.fullScroll(View.FOCUS_UP);
            if (this.address != null && this.address.getGeometry() != null) {
                // The key is built as "latitude,longitude", the same order that
                // requestLocationWeather and WeatherFetchTask use, so reads and writes hit the
                // same stored entry.
                String locationKey = this.address.getGeometry().getLocation().getLat() + "," + this.address.getGeometry().getLocation().getLng();
                // A stored-data read still running for a previous address is cancelled, so its
                // onPostExecute never draws the wrong place.
                if (cachedTask != null) {
                    cachedTask.cancel(true);
                }

                cachedTask = new CachedWeatherTask(getContext(), locationKey);
                cachedTask.execute("");
            }
        }
    }

    /**
     * On an ad slot, brings up the ad page and loads both native ads. On a weather page, it loads
     * the same two ad configs into the middle and bottom slots inside the weather layout.
     */
    public void updateAdVisibility() {
        if (address.isAdView()) {
            homeWeatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            AdUtils.loadNativeAd(nativeAdLayout, AdConfig.NATIVE_HOME);
            AdUtils.loadNativeAd(adsTwoLayout, AdConfig.NATIVE_TWO);
            pageAdsScrollView.fullScroll(View.FOCUS_UP);
        } else {
            AdUtils.loadNativeAd(medAdsLayout, AdConfig.NATIVE_HOME);
            AdUtils.loadNativeAd(bottomAdLayout, AdConfig.NATIVE_TWO);
        }
    }

    private LinearLayout clickLocationLayout;

    /**
     * First step after showAddress. It reads the stored weather on the background thread and
     * chooses between drawing it and requesting newer data on the main thread.
     */
    private class CachedWeatherTask extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;
        private String locationKey;

        public CachedWeatherTask(Context context, String locationKey) {
            this.context = context;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            return loadCachedWeather(strings);
        }

        @Override
        protected void onPostExecute(WeatherEntity weather) {
            showCachedWeather(weather);
        }

        /**
         * Uses the fragment's getContext at run time, not the context passed in, and looks the
         * entry up by the "lat,lng" key.
         */
        protected WeatherEntity loadCachedWeather(String[] strings) {
            return ApplicationModules.getInstants().getWeatherData(getContext(), locationKey);
        }

        /**
         * The header background is set from stored data even when that data will be refreshed, so
         * the page does not stay blank meanwhile. Age is measured from getUpdatedTime, which
         * WeatherFetchTask stamps when it saves. For example, data saved 20 minutes ago is drawn,
         * while data saved 40 minutes ago goes to requestLocationWeather.
         */
        protected void showCachedWeather(WeatherEntity lastWeather) {
            if (lastWeather != null) {
                mainActivity.setHeaderImage(WeatherUtils.getBackgroundResource(lastWeather.getCurrently().getIcon()), isBackgroundImageHidden());

                // Cached data older than 30 minutes is reloaded
                if (System.currentTimeMillis() - lastWeather.getUpdatedTime() > 30 * 60 * 1000) {
                    requestLocationWeather();
                } else {
                    updateUi(lastWeather);
                }
            } else {
                // With nothing stored for this key, loading goes straight to
                // requestLocationWeather.
                requestLocationWeather();
            }
        }
    }

    /**
     * Second step, also used by pull-to-refresh. It reads the stored entry again and falls back to
     * the network when the entry is missing or at least 15 minutes old. The constructor takes
     * longitude before latitude.
     */
    private class LocationWeatherTask extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;
        private String locationKey;
        double longitude;
        double latitude;

        public LocationWeatherTask(Context context, String locationKey, double longitude, double latitude) {
            this.context = context;
            this.locationKey = locationKey;
            this.longitude = longitude;
            this.latitude = latitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            return loadStoredWeather(strings);
        }

        @Override
        protected void onPostExecute(WeatherEntity weather) {
            onCachedWeatherLoaded(weather);
        }

        protected WeatherEntity loadStoredWeather(String[] params) {
            return ApplicationModules.getInstants().getWeatherData(context, locationKey);
        }

        /**
         * Stored data younger than 15 minutes (900,000 ms) is drawn only when nothing is on screen
         * yet. A pull-to-refresh five minutes after a fetch therefore only stops the spinners. Any
         * older entry, including one over 30 minutes that CachedWeatherTask passed on, triggers a
         * network request when connected.
         */
        protected void onCachedWeatherLoaded(WeatherEntity weather) {
            // Stored data younger than 15 minutes is used without a request
            if (weather != null && (System.currentTimeMillis() - weather.getUpdatedTime() < 15 * 60 * 1000)) {
                DebugLog.loge("\nUse data in DB" + " - Data updated: " + UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                if (HomeWeatherFragment.this.weather == null) {
                    updateUi(weather);
                }
                swipeRefresh.setRefreshing(false);
                mainActivity.setLoading(false);

            } else {
                if (WeatherUtils.isNetworkConnected(context)) {
                    WeatherUtils.showLoadingMessage(context, context.getString(R.string.alert_loading_data));
                    // Latitude goes first here, the reverse of this task's constructor.
                    weatherDataLoader.getWeatherData(latitude, longitude, 0L);
                } else {
                    // Offline, the default background replaces any header, both loading indicators
                    // stop and a toast is shown. Nothing on the page is redrawn.
                    mainActivity.setHeaderImage(R.drawable.bg1, isBackgroundImageHidden());
                    swipeRefresh.setRefreshing(false);
                    mainActivity.setLoading(false);
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        // Both the swipe spinner and the activity's loading state are turned on here. Every path
        // out of requestLocationWeather, LocationWeatherTask, WeatherFetchTask or onRequestFailed
        // turns them off again.
        swipeRefresh.setRefreshing(true);
        mainActivity.setLoading(true);
        requestLocationWeather();
    }

    /**
     * Returns early when getContext() is null. When the address lacks geometry or location, only
     * the loading state ends.
     */
    private void requestLocationWeather() {
        if (getContext() == null) {
            return;
        }
        if (address != null && address.getGeometry() != null &&
                address.getGeometry().getLocation() != null) {
            double longitude = address.getGeometry().getLocation().getLng();
            double latitude = address.getGeometry().getLocation().getLat();

            DebugLog.loge("\nlatitude, longitude: " + latitude + "," + longitude);

            try {
                // Only the newest lookup is kept, so repeated pulls do not stack several network
                // requests.
                if (locationTask != null) {
                    locationTask.cancel(true);
                }
                String locationKey = latitude + "," + longitude;
                locationTask = new LocationWeatherTask(getContext(), locationKey, longitude, latitude);

                locationTask.execute("");
            } catch (Exception e) {
            }
        } else {
            swipeRefresh.setRefreshing(false);
            mainActivity.setLoading(false);
        }
    }

    /**
     * Must be called after rootView is inflated. It caches every view, sets the starting
     * visibilities and wires the listeners.
     */
    public void bindViews() {

        // Tapping this row opens the activity's my-location flow and does not touch this
        // fragment's state.
        clickLocationLayout = (LinearLayout) rootView.findViewById(R.id.ll_click_location);
        clickLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openMyLocation();
            }
        });

        nativeAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_home_page);
        adsTwoLayout = (LinearLayout) rootView.findViewById(R.id.ll_ads_two);
        bottomAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_AdView_Botton);

        medAdsLayout = (LinearLayout) rootView.findViewById(R.id.ll_med_ads_home);
        nativeBottomAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_adview_bottom);

        homeWeatherLayout = (LinearLayout) rootView.findViewById(R.id.ll_home_weather);
        adsLayout = (RelativeLayout) rootView.findViewById(R.id.ll_adsview);
        detailCurrentlyLayout = (LinearLayout) rootView.findViewById(R.id.ll_detail_currently);
        detailWeatherLayout = (LinearLayout) rootView.findViewById(R.id.ll_detail_weather_detail);

        // The current-details link starts hidden. updateDetailVisibility shows it later, once a
        // summary has been set.
        homeWeatherLayout.setVisibility(View.VISIBLE);
        detailCurrentlyLayout.setVisibility(View.GONE);
        detailWeatherLayout.setVisibility(View.VISIBLE);

        hourlyChart = (LineChart) rootView.findViewById(R.id.line_chart_hourly);
        dailyChartList = (RecyclerView) rootView.findViewById(R.id.rvChartDaily);
        detailCurrentlyTextView = (TextView) rootView.findViewById(R.id.tv_detail_currently);
        detailWeatherTextView = (TextView) rootView.findViewById(R.id.tv_detail_weather_detail);
        chanceOfRainTextView = (TextView) rootView.findViewById(R.id.tv_chance_of_rain);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.red_strip);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollWeather);
        pageAdsScrollView = (ScrollView) rootView.findViewById(R.id.scroll_page_ads);

        assert mainActivity != null;

        hourTypeTextView = (TextView) rootView.findViewById(R.id.tvHourType);
        dateTextView = (TextView) rootView.findViewById(R.id.tvDate);
        hourTextView = (TextView) rootView.findViewById(R.id.tvHour);
        temperatureTextView = (TextView) rootView.findViewById(R.id.tvTemperature);
        temperatureTypeTextView = (TextView) rootView.findViewById(R.id.tvTypeTemperature);
        maxTemperatureTextView = (TextView) rootView.findViewById(R.id.tvMaxTemperature);
        minTemperatureTextView = (TextView) rootView.findViewById(R.id.tvMinTemperature);
        rainProbabilityTextView = (TextView) rootView.findViewById(R.id.tv_rain_probability);
        windTextView = (TextView) rootView.findViewById(R.id.tvWind);
        summaryTextView = (TextView) rootView.findViewById(R.id.tvSummary);
        precipTypeImage = (ImageView) rootView.findViewById(R.id.ivPrecipType);
        rateImage = (ImageView) rootView.findViewById(R.id.iv_rate_home);
        shareImage = (ImageView) rootView.findViewById(R.id.iv_share_home);
        humidityTextView = (TextView) rootView.findViewById(R.id.tvHumidity);
        precipitationTextView = (TextView) rootView.findViewById(R.id.tvPrecipitation);
        apparentTemperatureTextView = (TextView) rootView.findViewById(R.id.tvWillHome);
        sunriseTextView = (TextView) rootView.findViewById(R.id.tvSunrise);
        dewPointTextView = (TextView) rootView.findViewById(R.id.tvDewPoint);
        cloudCoverTextView = (TextView) rootView.findViewById(R.id.tvCloudCover);
        uvIndexTextView = (TextView) rootView.findViewById(R.id.tv_uv_index);
        pressureTextView = (TextView) rootView.findViewById(R.id.tvPressure);
        sunsetTextView = (TextView) rootView.findViewById(R.id.tvSunset);
        weatherImage = (ImageView) rootView.findViewById(R.id.ivWeatherHome);

        moonPhasesTextView = (TextView) rootView.findViewById(R.id.tv_moon_phases);
        moonPhaseImage = (ImageView) rootView.findViewById(R.id.iv_moon_phases);

        dayList = (RecyclerView) rootView.findViewById(R.id.rvDay);
        hourList = (RecyclerView) rootView.findViewById(R.id.rvHour);
        TextView hourMoreDetail = (TextView) rootView.findViewById(R.id.llMoreHour);
        TextView dayMoreDetail = (TextView) rootView.findViewById(R.id.llMoreDay);
        // Both bottom ad containers start hidden. Only updateAdVisibility loads content into
        // bottomAdLayout.
        nativeBottomAdLayout.setVisibility(View.GONE);
        bottomAdLayout.setVisibility(View.GONE);

        // These views share onClick, which dispatches on view id. The two RecyclerViews have ids
        // that match no case, so clicks on them pass through the switch.
        hourMoreDetail.setOnClickListener(this);
        dayMoreDetail.setOnClickListener(this);
        hourList.setOnClickListener(this);
        dayList.setOnClickListener(this);
        detailCurrentlyTextView.setOnClickListener(this);
        detailWeatherTextView.setOnClickListener(this);

        scrollView.fullScroll(View.FOCUS_UP);
        pageAdsScrollView.fullScroll(View.FOCUS_UP);

        // Pull-to-refresh only while the page is scrolled to the top
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (scrollView.getScrollY() == 0) {
                swipeRefresh.setEnabled(true);
            }
            else {
                swipeRefresh.setEnabled(false);
            }
        });

        // Share and rate go straight to ShareUtils and don't depend on the current weather.
        shareImage.setOnClickListener(this::onShareClicked);
        rateImage.setOnClickListener(this::onRateClicked);
    }

    private void onShareClicked(View v) {
        ShareUtils.shareApp(getActivity());
    }

    private void onRateClicked(View v) {
        ShareUtils.rateApp(getContext());
    }

    /**
     * Runs for every request type. The loading message and the swipe spinner are cleared first,
     * while the activity's loading state stays on until WeatherFetchTask finishes parsing.
     */
    @Override
    public void onRequestSucceeded(final RequestType requestType, final String response, final String extraData) {
        Log.e(getClass().getSimpleName(), "onSuccess: " + address.getFormatted_address());
        WeatherUtils.hideLoadingMessage();
        swipeRefresh.setRefreshing(false);

        // Only weather requests start a parse. The response is handed to WeatherUtils.parseWeather on a
        // background thread.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            // A parse still running for an earlier response is cancelled, so only the latest
            // response reaches updateUi.
            if (fetchTask != null) {
                fetchTask.cancel(true);
                fetchTask = null;
            }
            fetchTask = new WeatherFetchTask(response);

            fetchTask.execute("");
        }
        // The base class sees every successful response after this fragment's handling.
        super.onRequestSucceeded(requestType, response, extraData);
    }

    /**
     * Parses a weather response off the main thread, stores it and refreshes widgets, then draws
     * it on the main thread. The parsed entity is kept in fetchedWeather between the two phases.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, Boolean> {

        private String response;
        private WeatherEntity fetchedWeather = null;

        WeatherFetchTask(String response) {
            this.response = response;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            return fetchWeather(strings);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onWeatherFetched(success);
        }

        /**
         * The updated time stamped here is what CachedWeatherTask and LocationWeatherTask measure
         * age against. A failure to save, such as an address with no geometry, is printed and the
         * parsed weather is still drawn. The method returns true whether or not parsing worked, so
         * onWeatherFetched checks fetchedWeather instead.
         */
        protected Boolean fetchWeather(String[] strings) {
            fetchedWeather = WeatherUtils.parseWeather(response);
            if (fetchedWeather != null) {
                fetchedWeather.setAddressFormatted(address.getFormatted_address());
                fetchedWeather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    try {
                        String locationKey = address.getGeometry().getLocation().getLat()
                                + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(getContext(), locationKey, fetchedWeather);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
                WeatherUtils.updateWidgets(getContext());
            }
            return true;
        }

        /**
         * The spinners stop even when parsing gave nothing, leaving the previous weather on
         * screen.
         */
        protected void onWeatherFetched(Boolean success) {
            if (fetchedWeather != null) {
                updateUi(fetchedWeather);
            }
            swipeRefresh.setRefreshing(false);
            mainActivity.setLoading(false);
        }
    }

    /**
     * Receives the hourly temperatures on the main thread and draws the line chart from at most
     * the first 24 of them. For example, 48 hours give list entries 0 to 23. Errors and completion
     * take no action.
     */
    public Observer<ArrayList<Integer>> createWeatherCallback() {
        return new Observer<ArrayList<Integer>>() {
            @Override
            public void onSubscribe(Disposable disposable) {
            }

            @Override
            public void onNext(ArrayList<Integer> listTemperature) {
                onHoursReceived(listTemperature);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }


            public void onHoursReceived(ArrayList<Integer> listTemperature) {
                ArrayList<Integer> listData = new ArrayList<>();
                for (int i = 0; i < listTemperature.size(); i++) {
                    if (i == 24) {
                        break;
                    }
                    listData.add(listTemperature.get(i));
                }
                showHourlyChart(listData);
            }
        };
    }

    public Observable<ArrayList<Integer>> createHourTemperatureSource() {
        return Observable.create(new ObservableOnSubscribe<ArrayList<Integer>>() {
            @Override
            public void subscribe(ObservableEmitter<ArrayList<Integer>> emitter) {
                ArrayList<Integer> listTemperature = new ArrayList<>();
                // Hourly temperatures are shown raw in Fahrenheit mode and passed through
                // fahrenheitToCelsius otherwise, so they are stored in Fahrenheit. Each one is rounded
                // to a whole degree. With no weather or no hours, an empty list is emitted and
                // showHourlyChart draws nothing.
                if (weather != null && !weather.getHourly().getData().isEmpty()) {
                    for (DataHour hour : weather.getHourly().getData()) {
                        int temperature = (int) Math.round(hour.getTemperature());
                        if (!isFahrenheit()) {
                            temperature = (int) Math.round(WeatherUtils.fahrenheitToCelsius(hour.getTemperature()));
                        }
                        listTemperature.add(temperature);
                    }
                }
                // An emitter that is already disposed gets nothing, so a dropped subscription is
                // not called back.
                if (!emitter.isDisposed()) {
                    emitter.onNext(listTemperature);
                    emitter.onComplete();
                }
            }
        });
    }

    /**
     * The temperature list is built on an io thread, and the result is delivered on the main
     * thread, where the chart may be changed. Each call makes a new subscription and keeps no
     * Disposable.
     */
    public void loadHourlyChart() {
        createHourTemperatureSource()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createWeatherCallback());
    }

    /**
     * Builds one bar per day, holding the day's spread and its whole-degree min and max. In
     * Fahrenheit mode, a day with max 77.6 and min 59.2 becomes BarChartItem(18, 59, 77). In
     * Celsius mode, both values are converted and truncated to int before the spread is taken.
     * Returns without touching the chart when there is no daily data.
     */
    public void loadDailyChart() {
        if (weather == null || weather.getDaily() == null ||
                weather.getDaily().getData().isEmpty()) {
            return;
        }

        ArrayList<BarChartItem> listData = new ArrayList<>();

        int maxDiff = 0;
        double maxTemp = 0;
        double minTemp = 0;

        // Get max diff temp
        for (DataDay day : weather.getDaily().getData()) {
            maxTemp = day.getTemperatureMax();
            minTemp = day.getTemperatureMin();

            if (!isFahrenheit()) {
                maxTemp = (int) WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax());
                minTemp = (int) WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin());
            }

            int diff = (int) Math.abs(maxTemp - minTemp);

            if (maxDiff < diff) {
                maxDiff = diff;
            }

            listData.add(new BarChartItem(diff, (int) minTemp, (int) maxTemp));
        }

        // Every bar gets the largest spread as its scale, so the bar lengths can be compared. For
        // example, spreads of 18, 12 and 20 all get progressMax 20.
        for (int i = 0; i < listData.size(); i++) {
            listData.get(i).progressMax = maxDiff;
        }

        setDailyChartData(listData);
    }

    /**
     * A new adapter is attached on each call, so older items are dropped. On API 24 and up the
     * list gets a minimum width of 56 dp per entry in dailyData, which updateUi sets from the same
     * daily list. Eight days give 448 dp.
     */
    public void setDailyChartData(ArrayList<BarChartItem> listData) {
        ChartAdapter itemListWeatherAdapter = new ChartAdapter(getContext(), listData);
        LinearLayoutManager linearLayoutManager
                = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        dailyChartList.setLayoutManager(linearLayoutManager);
        dailyChartList.setItemAnimator(new DefaultItemAnimator());
        dailyChartList.setAdapter(itemListWeatherAdapter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int minWidth = UtilsLib.convertDPtoPixel(getContext(), 56) * dailyData.size();
            dailyChartList.setMinimumWidth(minWidth);
        }
    }

    /**
     * set layout daily
     */
    public void setupDailyList() {
        // The adapter receives the current dailyData, the timezone and this fragment as item
        // listener, so it must be rebuilt whenever updateUi replaces those. The bar chart is
        // rebuilt in the same pass.
        try {
            dailyAdapter = new DailyForecastAdapter(getContext(), dailyData, timezone, this);
            final LinearLayoutManager linearLayoutManager
                    = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

            dayList.setLayoutManager(linearLayoutManager);
            dayList.setItemAnimator(new DefaultItemAnimator());
            dayList.setAdapter(dailyAdapter);
            loadDailyChart();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                int minWidth = UtilsLib.convertDPtoPixel(getContext(), 56) * dailyData.size();
                dayList.setMinimumWidth(minWidth);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        // In right-to-left layouts, the day row's scroll view moves to its right edge. The move is
        // posted with a 100 ms delay, so it runs after the row has been measured. Failures in this
        // step are dropped.
        try {
            final HorizontalScrollView dayScroll = (HorizontalScrollView) rootView.findViewById(R.id.scroll_view7_day);
            if (isRtlLayout()) {
                dayScroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            dayScroll.fullScroll(ScrollView.FOCUS_RIGHT);
                        } catch (Exception e) {
                        }
                    }
                }, 100);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The unit flag, the 12-hour flag and the offset are passed to the adapter when it is built.
     * That is why the temperature and time-format callbacks call this again instead of only
     * refreshing. The line chart is reloaded in the same pass.
     */
    public void setupHourlyList() {
        try {
            hourlyAdapter = new HourlyAdapter(getContext(), hourlyData, timezoneOffset,
                    isFahrenheit(),
                    is12HourFormat(),
                    this,
                    this);

            final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            hourList.setLayoutManager(linearLayoutManager);
            hourList.setItemAnimator(new DefaultItemAnimator());
            hourList.setAdapter(hourlyAdapter);
            loadHourlyChart();

            // The item width matches the chart margins in updateChartMargins: 70 dp per hour in
            // 12-hour mode and 50 dp otherwise. So 24 hours need 1,680 dp or 1,200 dp.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (is12HourFormat()) {
                    hourList.setMinimumWidth(hourlyData.size() * UtilsLib.convertDPtoPixel(getContext(), 70));
                } else {
                    hourList.setMinimumWidth(hourlyData.size() * UtilsLib.convertDPtoPixel(getContext(), 50));
                }

            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        try {
            final HorizontalScrollView hourScroll = (HorizontalScrollView) rootView.findViewById(R.id.scroll_view24_hour);
            if (isRtlLayout()) {
                hourScroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            hourScroll.fullScroll(ScrollView.FOCUS_RIGHT);
                        } catch (Exception e) {
                        }
                    }
                }, 100);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Needs a non-null context, so it is only called while the fragment is attached.
     */
    public boolean isRtlLayout() {
        final Configuration config;
        config = getContext().getResources().getConfiguration();
        // Configuration.getLayoutDirection exists from API 17, so older versions decide from the
        // default locale.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
        }
        return config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Sorts a copy, so the caller's hour order stays as it was for drawing. The axis runs from 5
     * below the lowest value to 2 above the highest. For example, temperatures from 12 to 21 give
     * an axis from 7 to 23. An empty list leaves the axis unchanged.
     */
    private void configureAxisRange(ArrayList<Integer> datas, YAxis axis) {
        ArrayList<Integer> listData = new ArrayList<>(datas);
        Collections.sort(listData);

        if (!listData.isEmpty()) {
            int max = listData.get(listData.size() - 1);
            int min = listData.get(0);
            axis.setAxisMaximum(max + 2);
            axis.setAxisMinimum(min - 5);
        }
    }

    /**
     * Configures a static, non-interactive line chart. An empty list, for example when no weather
     * has loaded, leaves it untouched.
     */
    public void showHourlyChart(ArrayList<Integer> listData) {
        if (hourlyChart == null || listData.isEmpty()) {
            return;
        }

        updateChartMargins();
        hourlyChart.getDescription().setEnabled(false);
        hourlyChart.setDragEnabled(false);
        hourlyChart.setScaleEnabled(false);
        hourlyChart.setPinchZoom(false);
        hourlyChart.setTouchEnabled(false);
        hourlyChart.setDrawGridBackground(false);
        hourlyChart.setDragDecelerationEnabled(false);

        // In right-to-left layouts the values are reversed before drawing, so [10, 12, 15] is
        // drawn as [15, 12, 10] and lines up with the hourly row.
        if (isRtlLayout()) {
            ArrayList<Integer> listTemp = new ArrayList<>();
            for (int i = listData.size() - 1; i >= 0; i--) {
                listTemp.add(listData.get(i));
            }
            drawChartData(listTemp);
        } else {
            drawChartData(listData);
        }

        hourlyChart.getLegend().setEnabled(false);

        XAxis xAxis = hourlyChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setAxisMinimum(0);
        hourlyChart.getXAxis().setEnabled(false);
    }

    /**
     * Points are placed at x = 0, 1, 2 and so on, using the list order. The y range comes from
     * configureAxisRange, and both y axes stay hidden.
     */
    public void drawChartData(ArrayList<Integer> listData) {
        // get the left y axis and customize
        YAxis leftAxis = hourlyChart.getAxisLeft();
        configureAxisRange(listData, leftAxis);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setEnabled(false);

        YAxis rightAxis = hourlyChart.getAxisRight();
        rightAxis.setEnabled(false);

        ArrayList<Entry> lineValues = new ArrayList<>();
        for (int i = 0; i < listData.size(); i++) {
            lineValues.add(new Entry(i, (float) listData.get(i), null));
        }

        // After the first draw, the existing data set only has its values swapped, so its styling
        // is kept, and both the data and the chart are told to recompute.
        if (hourlyChart.getData() != null && hourlyChart.getData().getDataSetCount() > 0) {
            LineDataSet set1 =
                    (LineDataSet) hourlyChart.getData().getDataSetByIndex(0);
            set1.setValues(lineValues);
            (hourlyChart.getData()).notifyDataChanged();
            hourlyChart.notifyDataSetChanged();
        } else {
            // First draw: one filled line with value labels formatted by
            // TemperatureValueFormatter. The gradient fill drawable is used on API 18 and up, and
            // a plain white fill below that.
            LineDataSet set1 = new LineDataSet(lineValues, "");

            set1.setDrawCircles(false);
            set1.setDrawFilled(true);
            set1.setColor(Color.parseColor("#ead709"));
            set1.setLineWidth(2.0F);
            set1.setValueTextSize(14.0F);
            set1.setValueTextColor(Color.WHITE);
            set1.setValueFormatter(new TemperatureValueFormatter(getContext()));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                set1.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.fade_white));
            } else {
                set1.setFillColor(Color.WHITE);
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);

            // create a data object with the data sets
            LineData data = new LineData(dataSets);
            data.setHighlightEnabled(false);
            // set data
            hourlyChart.setData(data);
        }
        // Forces a redraw on both paths, because setting values alone does not repaint the chart.
        hourlyChart.invalidate();
    }

    /**
     * Side margins follow the hour item widths: 16 dp each side in 12-hour mode, 7 dp in 24-hour
     * mode. The cast needs the chart's parent to be a LinearLayout.
     */
    public void updateChartMargins() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) hourlyChart.getLayoutParams();
        if (is12HourFormat()) {
            layoutParams.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
            layoutParams.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
        } else {
            layoutParams.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
            layoutParams.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
        }

        hourlyChart.setLayoutParams(layoutParams);
    }

    /**
     * update UI
     */
    private void updateUi(WeatherEntity weather) {

        // Returns early when getContext() is null. With saveToDatabase set, the object is stored
        // under KEY_ADD_DATABASE_WEATHER before the null check.
        if (getContext() == null) {
            return;
        }
        if (saveToDatabase) {
            PreferenceHelper.saveObjectSPR(weather, "KEY_ADD_DATABASE_WEATHER", getContext());
        }
        if (weather == null) {
            return;
        }
        DebugLog.loge("updateUI");

        // Stored before anything else, so the chart source, the dialogs and the day clicks read
        // this weather even if a later step throws.
        this.weather = weather;

        try {
            // The offset string is in hours. "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms, and "-3"
            // gives -10,800,000 ms. A string that doesn't parse keeps the previous offset.
            float offset = Float.parseFloat(weather.getOffset());
            timezoneOffset = (int) (offset * 60 * 60 * 1000);
        } catch (NumberFormatException ex) {
        }

        scrollView.fullScroll(View.FOCUS_UP);
        pageAdsScrollView.fullScroll(View.FOCUS_UP);

        currently = weather.getCurrently();

        // For the saved home address, the device's own zone replaces the API offset, including
        // daylight saving when it is active. A device at UTC+1 with one hour of DST in effect
        // gives 7,200,000 ms, which is also saved to preferences.
        if (saveToDatabase) {
            int offset = TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                offset += TimeZone.getDefault().getDSTSavings();
            }
            if (timezoneOffset != offset) {
                timezoneOffset = offset;
            }
            PreferenceHelper.saveIntSPR("KEY_HOME_ADDRESS_OFFSET", timezoneOffset, getContext());
        }

        // Any summary containing "Humid" swaps the normal icon for the humidity icon. The same
        // icon is used for weatherImage and precipTypeImage.
        int currentlyIcon = WeatherUtils.getIconResource(currently.getIcon());
        if (currently.getSummary().contains("Humid")) {
            currentlyIcon = R.drawable.humidity;
        }

        timezone = weather.getTimezone();
        // API times are in seconds and are multiplied by 1000 for the formatter.
        dateTextView.setText(TimeFormatter.formatTime(currently.getTime() * 1000L, timezoneOffset,
                "EEE") + " " + TimeFormatter.formatDate(currently.getTime() * 1000L, timezoneOffset, getContext()));
        hourTextView.setText(TimeFormatter.formatTime(currently.getTime() * 1000L, timezoneOffset, "HH:mm"));
        summaryTextView.setText(WeatherUtils.translateSummary(currently.getSummary(), getContext()));
        // Only the first 24 hours are kept when more arrive. For example, 49 entries become
        // indices 0 to 23, and exactly 24 are kept as they are.
        hourlyData = weather.getHourly().getData();
        if (hourlyData != null && hourlyData.size() > 24) {
            ArrayList<DataHour> listData = new ArrayList<>();
            for (int i = 0; i <= 23; i++) {
                listData.add(hourlyData.get(i));
            }
            hourlyData = listData;
        }
        // The first daily entry is taken as today, so the daily list must hold at least one day.
        // Sunrise, sunset, min, max and the moon phase all come from it.
        dailyData = weather.getDaily().getData();
        today = dailyData.get(0);

        if (!is12HourFormat()) {
            sunriseTextView.setText(TimeFormatter.formatTime(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffset, "HH:mm"));
            sunsetTextView.setText(TimeFormatter.formatTime(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffset, "HH:mm"));
        } else {
            sunriseTextView.setText(TimeFormatter.formatTime(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffset, "hh:mm a"));
            sunsetTextView.setText(TimeFormatter.formatTime(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffset, "hh:mm a"));
        }
        updateCurrentTime();

        // Source temperatures are in Fahrenheit. They are rounded as they are for F and converted
        // before rounding for C.
        if (isFahrenheit()) {
            temperatureTextView.setText("" + Math.round(currently.getTemperature()));
            minTemperatureTextView.setText("" + Math.round(today.getTemperatureMin()));
            maxTemperatureTextView.setText("" + Math.round(today.getTemperatureMax()));
            temperatureTypeTextView.setText("F");
        } else {
            long round = Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()));

            if (round < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                temperatureTextView.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
            } else {
                temperatureTextView.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
            }

            minTemperatureTextView.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())));
            maxTemperatureTextView.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())));
            temperatureTypeTextView.setText("C");
        }

        weatherImage.setImageResource(currentlyIcon);
        // Cloud cover and humidity arrive as fractions, so 0.63 is shown as "63%".
        cloudCoverTextView.setText(Math.round(currently.getCloudCover() * 100.0) + "%");
        humidityTextView.setText(Math.round(currently.getHumidity() * 100.0) + "%");
        // The moon phase string is parsed as a double. A value that doesn't parse throws out of
        // updateUi, after the views above it have already been set.
        moonPhasesTextView.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase()), getContext()));
        moonPhaseImage.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weather.getDaily()
                .getData().get(0).getMoonPhase())));

        // The number is truncated while the level uses the unrounded value, so 6.8 shows as "6
        // (level)".
        int uvIndex = (int) currently.getUvIndex();
        String level = WeatherUtils.getUvIndexLevel(getContext(), currently.getUvIndex());
        uvIndexTextView.setText(uvIndex + " (" + level + ")");


        StringBuilder sChanceOfRain = new StringBuilder();

        // The precipitation type name is added in parentheses only when isPrecipTypeEmpty returns
        // false. A null probability counts as "0", and one that doesn't parse shows 0. For
        // example, "0.5" gives "50%" after trimming, or "(name) 50%" with a type name.
        if (!WeatherUtils.isPrecipTypeEmpty(getContext(), currently.getPrecipType())) {
            sChanceOfRain.append("(").append(WeatherUtils.getPrecipTypeName(getContext(), currently.getPrecipType())).append(")");
        }
        try {
            String rainP = (currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability());
            sChanceOfRain.append(" ").append((int) (Float.parseFloat(rainP) * 100));
        } catch (NumberFormatException ex) {
            sChanceOfRain.append(" 0");
        }
        sChanceOfRain.append("%");
        // Both rain views get the same trimmed text, so a missing type name leaves no leading
        // space.
        chanceOfRainTextView.setText(sChanceOfRain.toString().trim());
        rainProbabilityTextView.setText(sChanceOfRain.toString().trim());

        // Shows up to six decimal places without trailing zeros: 0.25 prints as "0.25" and 0.0
        // prints as "0".
        DecimalFormat precipitationFormat = new DecimalFormat("#0.######");

        if (isFahrenheit()) {
            dewPointTextView.setText("" + Math.round(currently.getDewPoint()));
            apparentTemperatureTextView.setText("" + Math.round(currently.getApparentTemperature()));
        } else {
            dewPointTextView.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())));
            apparentTemperatureTextView.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())));
        }

        // Wind has its own method, so the wind-unit callback can redraw only this line.
        updateWindText();

        // Intensity goes through toMm for the mm unit and is printed as is for inches, so the
        // stored value is in inches. An unset preference counts as mm.
        if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
            precipitationTextView.setText(String.valueOf(precipitationFormat.format(WeatherUtils.toMm(currently.getPrecipIntensity())) + " "
                    + getContext().getResources().getString(R.string.unit_mm)));
        } else {
            precipitationTextView.setText(precipitationFormat.format(currently.getPrecipIntensity()) + " " + getContext().getResources().getString(R.string.unit_in));
        }

        // The default unit is mbar. mmHg and inHg are converted and rounded to whole numbers, so
        // about 29.9 inHg shows as 30. hPa and mbar print the raw value with their own labels, and
        // any unknown unit prints it as mbar.
        if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
            pressureTextView.setText(String.valueOf(Math.round(WeatherUtils.toMmHg(currently.getPressure())) + " " + getContext().getResources().getString(R.string.unit_mmHg)));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
            pressureTextView.setText(String.valueOf(Math.round(WeatherUtils.toInHg(currently.getPressure())) + " " + getContext().getResources().getString(R.string.unit_inHg)));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
            pressureTextView.setText(String.valueOf(Math.round(currently.getPressure()) + " " + getContext().getResources().getString(R.string.unit_hPa)));
        } else {
            pressureTextView.setText(String.valueOf(Math.round(currently.getPressure())) + " " + getContext().getResources().getString(R.string.unit_mbar));
        }

        // Both lists and both charts are rebuilt from the lists set above. This must come after
        // hourlyData and dailyData are assigned.
        setupHourlyList();
        setupDailyList();

        precipTypeImage.setImageResource(currentlyIcon);
        mainActivity.setHeaderImage(WeatherUtils.getBackgroundResource(currently.getIcon()), isBackgroundImageHidden());

        // Another listener of the same kind as the one in bindViews is registered on each call,
        // enabling pull-to-refresh only at scroll position 0.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (scrollView.getScrollY() == 0) {
                swipeRefresh.setEnabled(true);
            } else {
                swipeRefresh.setEnabled(false);
            }
        });

        // Posted so hasSummary looks at the view after the new summary text has been applied.
        summaryTextView.post(() -> updateDetailVisibility());

        postHourlyScroll();
    }

    /**
     * The current-details link is shown only when WeatherUtils.hasSummary accepts the summary
     * view, and hidden otherwise.
     */
    private void updateDetailVisibility() {
        int currentVisibility = WeatherUtils.hasSummary(summaryTextView)
                ? View.VISIBLE : View.GONE;

        detailCurrentlyLayout.setVisibility(currentVisibility);
    }

    /**
     * The Handler is created on the thread running updateUi, the main thread. So the scroll runs
     * on a later pass, after the new hourly adapter is attached.
     */
    private void postHourlyScroll() {
        new Handler().post(() -> scrollHourlyToEnd());
    }

    /**
     * Scrolls only when WeatherUtils.shouldScrollToEnd allows it. The last position is count minus
     * 1, so 24 hours scroll to 23. A missing adapter throws and is logged.
     */
    private void scrollHourlyToEnd() {
        if (!WeatherUtils.shouldScrollToEnd(getContext())) {
            return;
        }

        try {
            hourList.scrollToPosition(hourList.getAdapter().getItemCount() - 1);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * The default unit is km/h. Km/h, m/s, knots and ft/s are converted and rounded, and any other
     * unit prints the raw speed with the mi label. The compass direction from the bearing is added
     * after a comma.
     */
    private void updateWindText() {
        if (currently == null) {
            return;
        }

        StringBuilder sWindInfo = new StringBuilder();

        if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
            sWindInfo.append(String.valueOf(Math.round(WeatherUtils.toKmh(currently.getWindSpeed()))));
            sWindInfo.append(" ");
            sWindInfo.append(getContext().getString(R.string.distance_km));
        } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
            sWindInfo.append(String.valueOf(Math.round(WeatherUtils.toMs(currently.getWindSpeed()))));
            sWindInfo.append(" ");
            sWindInfo.append(getContext().getString(R.string.distance_ms));
        } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
            sWindInfo.append(String.valueOf(Math.round(WeatherUtils.toKnot(currently.getWindSpeed()))));
            sWindInfo.append(" ");
            sWindInfo.append(getContext().getString(R.string.distance_knot));
        } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
            sWindInfo.append(String.valueOf(Math.round(WeatherUtils.toFts(currently.getWindSpeed()))));
            sWindInfo.append(" ");
            sWindInfo.append(getContext().getString(R.string.distance_fts));
        } else {
            sWindInfo.append(String.valueOf(Math.round(currently.getWindSpeed())));
            sWindInfo.append(" ");
            sWindInfo.append(getContext().getString(R.string.distance_mi));
        }
        sWindInfo.append(", ").append(WeatherUtils.getWindDirection(currently.getWindBearing(), getContext()));
        windTextView.setText(sWindInfo.toString());
    }

    /**
     * Redraws every temperature view from the cached currently and today. Before the first load
     * these are the empty field defaults. Both lists are rebuilt because their adapters and charts
     * take the unit flag when built.
     */
    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        if (isFahrenheit()) {
            apparentTemperatureTextView.setText("" + Math.round(currently.getApparentTemperature()));
            temperatureTextView.setText("" + Math.round(currently.getTemperature()));
            minTemperatureTextView.setText("" + Math.round(today.getTemperatureMin()));
            maxTemperatureTextView.setText("" + Math.round(today.getTemperatureMax()));
            temperatureTypeTextView.setText("F");
            dewPointTextView.setText("" + Math.round(currently.getDewPoint()));
        } else {
            dewPointTextView.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())));
            apparentTemperatureTextView.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())));
            minTemperatureTextView.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())));
            maxTemperatureTextView.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())));

            temperatureTypeTextView.setText("C");

            if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                temperatureTextView.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
            } else {
                temperatureTextView.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
            }
        }
        setupHourlyList();
        setupDailyList();
    }

    /**
     * Uses the same mm and inch rule as updateUi, applied to the cached current conditions.
     */
    @Override
    public void onPrecipitationUnitChanged() {
        super.onPrecipitationUnitChanged();
        // Update layout precipitation
        DecimalFormat precipitationFormat = new DecimalFormat("#0.######");
        if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
            precipitationTextView.setText(String.valueOf(precipitationFormat.format(WeatherUtils.toMm(currently.getPrecipIntensity())) + " "
                    + getContext().getResources().getString(R.string.unit_mm)));
        } else {
            precipitationTextView.setText(precipitationFormat.format(currently.getPrecipIntensity()) + " " + getContext().getResources().getString(R.string.unit_in));
        }
    }

    /**
     * Uses the same unit choice as updateUi, so both places must change together.
     */
    @Override
    public void onPressureUnitChanged() {
        super.onPressureUnitChanged();
        // Update layout pressure
        if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
            pressureTextView.setText(String.valueOf(Math.round(WeatherUtils.toMmHg(currently.getPressure())) + " " + getContext().getResources().getString(R.string.unit_mmHg)));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
            pressureTextView.setText(String.valueOf(Math.round(WeatherUtils.toInHg(currently.getPressure())) + " " + getContext().getResources().getString(R.string.unit_inHg)));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
            pressureTextView.setText(String.valueOf(Math.round(currently.getPressure()) + " " + getContext().getResources().getString(R.string.unit_hPa)));
        } else {
            pressureTextView.setText(String.valueOf(Math.round(currently.getPressure())) + " " + getContext().getResources().getString(R.string.unit_mbar));
        }
    }

    /**
     * Uses the background for the cached condition icon, and the default image when currently is
     * null.
     */
    @Override
    public void onBackgroundChanged() {
        super.onBackgroundChanged();
        if (currently != null) {
            mainActivity.setHeaderImage(WeatherUtils.getBackgroundResource(currently.getIcon()), isBackgroundImageHidden());
        } else {
            mainActivity.setHeaderImage(R.drawable.bg1, isBackgroundImageHidden());
        }
    }

    @Override
    public void onWindSpeedUnitChanged() {
        super.onWindSpeedUnitChanged();
        updateWindText();
    }

    /**
     * Exits until updateUi has set the timezone, because the sunrise and sunset views read
     * weather, which is null until then. Only the hourly list is rebuilt, since the daily adapter
     * does not take the 12-hour flag.
     */
    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        if (timezone == null) {
            return;
        }

        if (!is12HourFormat()) {
            sunriseTextView.setText(TimeFormatter.formatTime(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffset, "HH:mm"));
            sunsetTextView.setText(TimeFormatter.formatTime(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffset, "HH:mm"));
        } else {
            sunriseTextView.setText(TimeFormatter.formatTime(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffset, "hh:mm a"));
            sunsetTextView.setText(TimeFormatter.formatTime(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffset, "hh:mm a"));
        }

        updateCurrentTime();
        setupHourlyList();
    }

    @Override
    public void onDateFormatChanged() {
        super.onDateFormatChanged();
        // Only the date part is redrawn, from the current offset. The weekday prefix set in
        // updateUi is not rebuilt here.
        dateTextView.setText(TimeFormatter.formatDate(getContext(), timezoneOffset));
    }

    /**
     * For weather requests, the loader's requesting flag and all loading indicators are cleared.
     * Error code -101 keeps the current header, while any other code sets the default one. An
     * empty message shows no toast. The base class is called for every request type.
     */
    @Override
    public void onRequestFailed(final RequestType requestType, int errorCode, final String message) {
        WeatherUtils.hideLoadingMessage();
        swipeRefresh.setRefreshing(false);
        Log.e(getClass().getSimpleName(), "onError: " + address.getFormatted_address());
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            weatherDataLoader.setRequesting(false);
            mainActivity.setLoading(false);

            if (errorCode != -101) {
                mainActivity.setHeaderImage(R.drawable.bg1, isBackgroundImageHidden());
            }
            swipeRefresh.setRefreshing(false);

            if (!message.isEmpty()) {
                showToast(message);
            }
        }

        super.onRequestFailed(requestType, errorCode, message);
    }

    /**
     * A Volley transport error always resets the header to the default image and stops the swipe
     * spinner.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        super.onErrorResponse(volleyError);
        mainActivity.setHeaderImage(R.drawable.bg1, isBackgroundImageHidden());
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the day-detail screen only once hours exist. It gets the at most 24 hours and
            // the days from the last updateUi, plus the timezone, offset and place name. The
            // drawer stays locked closed while that screen is shown.
            case R.id.llMoreHour: {
                if (hourlyData.size() == 0) {
                    return;
                }

                mainActivity.dayDetailFragment = new DayDetailFragment();

                Bundle bundle = new Bundle();

                bundle.putSerializable("KEY_HOURLY", hourlyData);
                bundle.putSerializable("KEY_DAY", dailyData);
                bundle.putString("KEY_TIMEZONE", timezone);
                bundle.putInt("KEY_OFFSET", timezoneOffset);
                bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());

                mainActivity.dayDetailFragment.setArguments(bundle);

                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                mainActivity.showFragment(mainActivity.dayDetailFragment, true);

                break;
            }
            // The same hourlyData check gates the daily list screen, which gets only the days,
            // timezone, offset and place name.
            case R.id.llMoreDay: {
                if (hourlyData.size() == 0) {
                    return;
                }
                mainActivity.dailyListFragment = new DailyListFragment();

                Bundle bundle = new Bundle();

                bundle.putSerializable("KEY_DAY", dailyData);
                bundle.putString("KEY_TIMEZONE", timezone);
                bundle.putInt("KEY_OFFSET", timezoneOffset);
                bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());

                mainActivity.dailyListFragment.setArguments(bundle);

                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                mainActivity.showFragment(mainActivity.dailyListFragment, true);

                break;
            }
            // The dialog takes the cached conditions, offset and today as they are at the moment
            // of the tap.
            case R.id.tv_detail_currently: {
                // One WeatherDetailDialogs is created on first use and reused for both detail views.
                if (detailDialogs == null) {
                    detailDialogs = new WeatherDetailDialogs();
                }
                detailDialogs.showCurrently(getContext(), currently, timezoneOffset, today);
                break;
            }
            case R.id.tv_detail_weather_detail:

                if (detailDialogs == null) {
                    detailDialogs = new WeatherDetailDialogs();
                }
                detailDialogs.showWeatherDetail(getContext(), weather, currently, timezoneOffset);
                break;
        }
    }

    @Override
    public void onViewClick(View v, boolean longClick) {

    }

    /**
     * Only taps on a day row are handled. The position indexes the current weather's daily list
     * and opens the hourly screen for that day at this address's coordinates. The current-location
     * flag is passed on. Any exception, such as missing geometry, is logged and no screen opens.
     */
    @Override
    public void onItemClick(View view, int position, boolean longClick) {
        if (view.getId() != R.id.rl_day_of_week) {
            return;
        }
        try {
            if (weather != null) {
                mainActivity.hourlyWeatherFragment = HourlyWeatherFragment.newInstance(
                        address.getFormatted_address(), timezone,
                        address.getGeometry().getLocation().getLat(),
                        address.getGeometry().getLocation().getLng(),
                        weather.getDaily().getData().get(position).getTime()
                );
                if (address.isCurrentAddress)
                    mainActivity.hourlyWeatherFragment.setCurrentAddress(true);
                mainActivity.hourlyWeatherFragment.setDayData(weather.getDaily().getData().get(position));

                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(
                        DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                mainActivity.showFragment(mainActivity.hourlyWeatherFragment, true);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * In 24-hour mode the AM/PM view is cleared. In 12-hour mode it gets the marker for the same
     * offset time. Formatting errors are logged and the old text stays.
     */
    @Override
    public void updateCurrentTime() {
        try {
            if (!is12HourFormat()) {
                hourTextView.setText(TimeFormatter.formatCurrentTime(timezoneOffset, "HH:mm"));
                hourTypeTextView.setText("");
            } else {
                hourTextView.setText(TimeFormatter.formatCurrentTime(timezoneOffset, "hh:mm"));
                hourTypeTextView.setText(TimeFormatter.formatCurrentTime(timezoneOffset, "a"));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onItemTouch(View view, int position) {

    }
}
