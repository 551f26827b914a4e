/*
 * Runs the home weather screen. It shows a pager of saved addresses with an advertisement page
 * kept last, a navigation drawer, and toolbar controls for current location, the lock screen and a
 * gift ad, all behind a splash overlay at start. onCreate registers the broadcast receivers and
 * builds the views, then starts a countdown that waits for the open-app interstitial. When the
 * splash ends, either that ad is shown and its close callback continues the startup, or location
 * setup runs at once. Location comes from a location service or, as a fallback, an IP lookup whose
 * response is parsed on a background task. That result is copied into the shared address list
 * under a lock. Receivers, permission results and activity results all lead back into
 * setAddresses, setupPager or detectLocationByIp.
 */
package com.brisatix.weather.forecast.daily;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brisatix.weather.forecast.daily.adapters.WeatherPagerAdapter;
import com.brisatix.weather.forecast.daily.activities.BaseActivity;
import com.brisatix.weather.forecast.daily.activities.MyLocationActivity;
import com.brisatix.weather.forecast.daily.network.LocationFinder;
import com.brisatix.weather.forecast.daily.network.RequestType;
import com.brisatix.weather.forecast.daily.custom.CustomViewPager;
import com.brisatix.weather.forecast.daily.utils.GeoPlaceRepository;
import com.brisatix.weather.forecast.daily.utils.LockScreenHelper;
import com.brisatix.weather.forecast.daily.utils.ViewUtils;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.database.ApplicationModules;
import com.brisatix.weather.forecast.daily.database.Preference;
import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.fragments.DailyListFragment;
import com.brisatix.weather.forecast.daily.fragments.DayDetailFragment;
import com.brisatix.weather.forecast.daily.fragments.HourlyWeatherFragment;
import com.brisatix.weather.forecast.daily.fragments.NavigationDrawerFragment;
import com.brisatix.weather.forecast.daily.models.FamousCity;
import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.brisatix.weather.forecast.daily.models.Location.Geometry;
import com.brisatix.weather.forecast.daily.models.Location.Location;
import com.brisatix.weather.forecast.daily.models.LocationNetwork;
import com.brisatix.weather.forecast.daily.radar.RadarActivity;
import com.brisatix.weather.forecast.daily.service.LocationService;
import com.brisatix.weather.forecast.daily.service.NotificationService;
import com.brisatix.weather.forecast.daily.service.LockScreen;
import com.brisatix.weather.forecast.daily.weather.AppGlobals;
import com.brisatix.weather.forecast.daily.weather.AppGlobals.TimeNotifier;
import com.brisatix.weather.forecast.daily.weather.listeners.LockSettingsListener;
import com.brisatix.weather.forecast.daily.weather.listeners.SafeClickListener;
import com.brisatix.weather.forecast.daily.weather.customview.CustomPageChangeListener;
import com.brisatix.weather.forecast.daily.weather.indicator.CirclePageIndicator;
import com.forecast.brisatix.R;
import com.google.gson.JsonObject;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.UtilsLib;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Back presses, drawer item picks and lock-screen toggles arrive through the implemented
 * callbacks. Network outcomes arrive through overrides of BaseActivity's request callbacks further
 * down.
 */
public class MainActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback,
        NavigationDrawerFragment.NavigationDrawerCallbacks, LockSettingsListener {

    /**
     * Static so that other classes and this activity's receivers can reach the drawer. It is
     * assigned in initViews from the fragment manager, and lockReceiver checks it for null before
     * calling it.
     */
    public static NavigationDrawerFragment navigationDrawerFragment;

    /**
     * Milliseconds after which the splash image is hidden while the loading overlay keeps waiting
     * for the ad. It is added to a 5000 ms ad wait, giving the 7000 ms total of the splash
     * countdown.
     */
    private static int splashDelayMillis = 2000;

    // ---- Views ----
    @BindView(R.id.progress_loading)
    FrameLayout mProgressLoading;
    private View splashView;
    private RelativeLayout homeOptionLayout;
    private ImageView homeImage;
    private LinearLayout titleToolbarLayout;
    private TextView titleText;
    private LinearLayout locationLayout;
    private ImageView locationImage;
    private ImageView giftImage;
    private ImageView lockImage;
    private LinearLayout lockHomeLayout;
    private TextView lockHomeText;
    private Toolbar toolbar;
    public DayDetailFragment dayDetailFragment;
    public DailyListFragment dailyListFragment;
    public HourlyWeatherFragment hourlyWeatherFragment;
    private CirclePageIndicator pageIndicator;
    private CustomViewPager viewPager;
    private CustomPageChangeListener pageChangeListener;

    // ---- Ad state ----
    private InterstitialAd interstitialAd;
    /**
     * Failed gift-ad loads since the last success or give-up, from 0 to 2. It picks the next retry
     * ad id.
     */
    int giftRetryCount;
    /**
     * Created lazily in scrollTitleMarquee and reused, so that removeCallbacks there cancels a
     * marquee switch posted by an earlier title change.
     */
    Handler handler;
    private AlertDialog exitDialog;
    /**
     * Holds the most recent network-error dialog, so that the connectivity receiver,
     * refreshLocationAddresses and the 115 activity result can dismiss it once the network is
     * back.
     */
    private AlertDialog networkDialog;

    // ---- Fragments ----
    private WeatherPagerAdapter pagerAdapter;

    // ---- State flags ----
    private ProgressDialog progressDialog;
    /**
     * Set only through setLockSettingsListener. The lock toggle, the turn-off dialog and the 1102
     * result call it without a null check, so it must be set before those run.
     */
    private LockSettingsListener lockSettingsListener;
    /**
     * Copy of the KEY_CURRENT_LOCATION preference, refreshed in initViewsData. Several methods
     * read the preference again directly instead of using this field.
     */
    private boolean currentLocationEnabled;
    private boolean lockScreenEnabled = false;
    private boolean firstSettings = false;
    /**
     * Set to true when the user taps the location icon. While true, a finished address load jumps
     * to pager position 1, and cancelling the GPS settings dialog falls back to an IP lookup.
     */
    private boolean detectLocationPending = false;
    /**
     * Tells whether the activity was started from a widget. If so, address reloads select the page
     * named by widgetLocation. Tapping the location icon clears it so a manual detection is not
     * overridden.
     */
    private boolean hasWidget = false;
    /**
     * Set to true in onStop. onSplashFinished then skips the open-app ad, so a splash that ends in
     * the background goes straight to location setup.
     */
    public volatile boolean stopped = false;
    /**
     * Set to true just before the open-app ad is shown at the end of the splash. onAdClosed then
     * knows that it has to hide the overlay and run checkLocationSetup.
     */
    private volatile boolean loadingAdPending = false;
    private volatile boolean openAdPending = false;
    private volatile boolean interstitialShown = false;
    /**
     * Static, because it must outlive the activity instance that the locale change destroys. The
     * next instance reads it in onRestoreInstanceState.
     */
    private static volatile boolean restartRequested = false;
    /**
     * Becomes false in onDestroy. The request callbacks check it, so a late IP response does not
     * touch the views of a destroyed activity.
     */
    private volatile boolean active = true;
    /**
     * Counts back presses that popped a fragment. showInterstitialEveryThird uses it to show an ad
     * on the 1st, 4th, 7th and later such presses.
     */
    private int adCounter = 0;
    /**
     * Set to true when connectivity returns while the app is not marked initialized. onResume then
     * calls refreshLocationAddresses to catch up.
     */
    boolean needsRefresh = false;
    /**
     * Time of the last pager refresh done from onResume, or 0 before the first resume. It keeps
     * those refreshes at least 60 seconds apart.
     */
    private long lastResumeTime = 0;

    // ---- Banner retry counters ----
    private int bannerRetryCount = 0;
    /**
     * Each retry counter holds 0, 1 or 2: the failed loads of its ad slot since the last success
     * or give-up. The value picks the retry_1 or retry_2 ad id.
     */
    private int pageBannerRetryCount = 0;
    private int dialogBannerRetryCount = 0;
    private int openAppRetryCount = 0;

    // ---- Splash & timers ----
    private CountDownTimer splashTimer;

    // ---- Other fields ----
    private String widgetLocation;
    /**
     * Last header image chosen through setHeaderImage, or 0 if none has been chosen.
     * setSearchBackground(false) and navigateBack restore the background from it.
     */
    private int backgroundResId;
    /**
     * Created in onCreate with this activity. Its isLocating check keeps detectLocationByIp from
     * starting a second lookup while one is running.
     */
    private LocationFinder locationIpHelper;
    private ConnectivityManager connectivityManager;
    /**
     * Title to restore when returning from a fragment to the pager. setTitleText records it.
     */
    private String currentTitle;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Set to true by an OPEN_APP_SETTINGS launch extra. handleIntentExtras then opens the drawer
     * through navigateBack.
     */
    public boolean openSettingsRequested = false;

    // ---- Data ----
    private ArrayList<Address> addresses = new ArrayList<>();

    // ---- Static instances ----
    public static MainActivity instance;

    // ---- AsyncTasks ----
    private LoadAddressesTask addressTask;
    /**
     * Kept so that a newer IP response can cancel a parse that is still running before it starts
     * its own.
     */
    private LocationIpTask locationIpTask;

    // ---- Sync ----
    private static String syncUpdateUiLock = "syncUpdateUI";
    /**
     * Posts exitCheckRunnable. When the exit check passes, the runnable sets this field to null,
     * and the activity then finishes.
     */
    private Handler uiHandler = new Handler();

    public static MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }

    // ---- Runnables ----
    Runnable marqueeRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs 3000 ms after a title change. It switches the title from end-ellipsis to a
            // marquee; a repeat limit of -1 makes the scrolling repeat without end.
            titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleText.setMarqueeRepeatLimit(-1);
            titleText.setSingleLine(true);
            titleText.setFocusable(true);
        }
    };

    /**
     * Re-posts itself every 100 ms until the check returns true. It then passes false to the same
     * class, drops its own reference and the handler, and finishes the activity.
     */
    private Runnable exitCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (com.tohsoft.lib.a_2.a()) {
                com.tohsoft.lib.a_2.a(false);
                uiHandler.removeCallbacks(exitCheckRunnable);
                exitCheckRunnable = null;
                uiHandler = null;
                finish();
            } else {
                uiHandler.postDelayed(this, 100);
            }
        }
    };

    // ---- Receivers ----
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A DETECT_LOCATION extra asks for an IP lookup. Any other broadcast reloads the
            // stored addresses on a background task. An earlier task is cancelled first, so its
            // onPostExecute cannot overwrite the newer list.
            if (intent != null && intent.getExtras() != null
                    && intent.getExtras().containsKey("DETECT_LOCATION")) {
                detectLocationByIp(true);
            } else {
                if (addressTask != null) {
                    addressTask.cancel(true);
                    addressTask = null;
                }
                addressTask = new LoadAddressesTask();
                addressTask.execute("");
            }
        }
    };

    private BroadcastReceiver restartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only sets the flag. It is static, so the instance recreated for the new locale sees
            // it; the restart happens in its onRestoreInstanceState.
            restartRequested = true;
        }
    };

    private BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps the toolbar lock icon in step with the KEY_LOCK_SCREEN preference when another
            // component changes it. It then calls the drawer's onResume so that the drawer's own
            // lock setting redraws.
            if (preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                lockImage.setImageResource(R.drawable.ic_lock_home);
            } else {
                lockImage.setImageResource(R.drawable.ic_unlock_home);
            }
            if (navigationDrawerFragment != null) {
                navigationDrawerFragment.onResume();
            }
        }
    };

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // CONNECTIVITY_ACTION is sticky, so registering delivers the current state at once.
            // Skipping that first delivery keeps onCreate from reloading addresses twice.
            if (isInitialStickyBroadcast()) return;

            boolean isConnected = false;
            try {
                isConnected = WeatherUtils.isNetworkConnected(MainActivity.this);
            } catch (Exception ignored) {
            }

            try {
                // While the app is marked not initialized (between onPause and onResume), the work
                // is deferred. onResume sees needsRefresh and runs refreshLocationAddresses.
                if (!BaseApplication.isInitialized()) {
                    needsRefresh = true;
                    return;
                }
                if (isConnected) {
                    needsRefresh = false;
                    if (networkDialog != null && networkDialog.isShowing()) {
                        networkDialog.dismiss();
                    }
                    boolean currentLocationSaved = preferenceHelper.getBooleanSPR(
                            "KEY_CURRENT_LOCATION", MainActivity.this);
                    Address currentAddress = ApplicationModules.getCurrentAddress(getActivityContext());
                    // Current-location mode is on but no current address is stored yet, so it is
                    // fetched by IP. Otherwise the saved list is shown as it is.
                    if (currentAddress == null && currentLocationSaved) {
                        detectLocationByIp(true);
                    } else {
                        // Copied into a new list, because setAddresses adds the advertisement
                        // entry to the list it is given.
                        ArrayList<Address> savedAddresses = new ArrayList<>(ApplicationModules.getAddressList(getActivityContext()));
                        setAddresses(savedAddresses);
                    }
                } else {
                    // Offline: any detection progress is cleared, since no lookup can finish, and
                    // the user is told with a long toast.
                    dismissProgressDialog();
                    Toast.makeText(getActivityContext(), getActivityContext().getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
                }
            } catch (Exception ignored) {
            }
        }
    };

    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_TIME_TICK arrives once a minute, so the shown clocks move on at that rate.
            // This action can only be received by a receiver registered in code.
            TimeNotifier.refreshCurrentTime();
        }
    };

    public void setLockSettingsListener(LockSettingsListener lockSettingsListener) {
        this.lockSettingsListener = lockSettingsListener;
    }

    // ========================================
    // Lifecycle
    // ========================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Null is passed instead of the saved bundle, so the framework restores no saved
        // fragments. The pager is always rebuilt from the stored addresses.
        super.onCreate(null);
        setContentView(R.layout.activity_home);
        ButterKnife.bind(this);
        UtilsLib.preventCrashError(this);

        locationIpHelper = new LocationFinder(this);
        // The widget flag is read here and read again in initViews. Both read the same launch
        // intent extra.
        hasWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);
        // The first-settings flag makes checkLocationSetup offer GPS settings only once. After
        // that the flag is saved as false.
        firstSettings = preferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);

        // Register receivers
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Each of the five receivers registered here is unregistered in onDestroy. The restart,
        // location, lock and time-tick receivers react to the locale change, the app's own
        // location and unlock actions, and the minute tick.
        registerReceiver(restartReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        registerReceiver(locationReceiver, new IntentFilter("com.droidteam.weather.location.service"));
        registerReceiver(lockReceiver, new IntentFilter("com.forecast.brisatix.unlock"));
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        // Must come before startSplashCountdown, which shows splashView, and before any receiver
        // callback, which uses the views found here.
        initViews();

        new Thread(() -> loadOpenAppAdAsync()).run();

        // Splash countdown — will check location after splash finishes
        startSplashCountdown();

        loadFamousCities();
        // Published only after the views exist. Static callers can then use the views through this
        // instance.
        instance = this;
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        WeatherUtils.loadBackground(this, R.drawable.bg1, homeImage);
        // Old hourly data is cleared on a later looper pass, after onCreate has returned.
        scheduleClearOldData();

        // A zero delay still defers the banner loads until after onCreate returns and the first
        // frame can be drawn.
        new Handler().postDelayed(() -> loadAdsDelayed(), 0);
    }

    private void loadOpenAppAdAsync() {
        loadOpenAppAd(getString(R.string.interstitial_open_app_retry_0));
    }

    private void loadAdsDelayed() {
        loadAdsIfOnline();
    }

    /**
     * Runs once the splash is over, either directly or from the open-app ad's close callback. When
     * online with the permission granted, it offers GPS settings on the first run if GPS is off;
     * otherwise it starts the location service. Without the permission, it requests it, and the
     * answer comes back as request code 1004.
     */
    private void checkLocationSetup() {
        if (WeatherUtils.isNetworkConnected(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
                if (!isGpsEnabled() && firstSettings) {
                    firstSettings = false;
                    preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getActivityContext());
                    showGpsSettingsDialog();
                } else {
                    requestLocationService();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getActivityContext());
            }
        }
        // Runs whatever the network state, so the lock-screen service always matches its
        // preference after the splash.
        updateLockScreenService();
        handleIntentExtras();
    }

    /**
     * The 200 ms delay lets the drawer finish its setup before navigateBack tries to open it.
     */
    public void handleIntentExtras() {
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("OPEN_APP_SETTINGS")) {
                openSettingsRequested = true;
            }
        }
        new Handler().postDelayed(() -> openSettingsIfRequested(), 200);
    }

    /**
     * With no fragments stacked, navigateBack opens the drawer, which is where the
     * OPEN_APP_SETTINGS launch extra leads.
     */
    private void openSettingsIfRequested() {
        if (openSettingsRequested) {
            navigateBack();
        }
    }

    public void onBackExitRequested() {
        showExitDialog();
    }

    // ========================================
    // Scheduling / time-delayed tasks
    // ========================================

    private void scheduleClearOldData() {
        // Posted with zero delay, so the clearing runs after onCreate has returned.
        new Handler().postDelayed(() -> clearOldHourlyWeather(), 0);
    }

    private void clearOldHourlyWeather() {
        ApplicationModules.getInstants().clearOldDataOfHourlyWeather(getActivityContext());
    }

    /**
     * Banner loading is skipped entirely when ads are off or there is no connection. Nothing here
     * retries it later.
     */
    private void loadAdsIfOnline() {
        if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(getActivityContext())) {
            new Thread(() -> loadAllBannerAds()).run();
        }
    }

    // ========================================
    // Location service
    // ========================================

    public boolean requestLocationService() {
        // A low-accuracy warning is shown when GPS is on but the mode is not high accuracy. The
        // work is enqueued either way, and the method always returns true.
        if (!isLocationEnabled() && isGpsEnabled()) {
            showGpsLowAccuracyDialog();
        }
        Intent intent = new Intent(this, LocationService.class);
        LocationService.enqueueWork(this, intent);
        return true;
    }

    public boolean isLocationEnabled() {
        // Before KitKat there is no LOCATION_MODE, so a non-empty allowed-providers list counts as
        // enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return !TextUtils.isEmpty(Settings.Secure.getString(getActivityContext().getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
        }
        // If the setting is missing, the mode stays 0, which equals LOCATION_MODE_OFF, so the
        // result is false.
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(getActivityContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // The result is true only in high-accuracy mode. For example, battery-saving mode returns
        // false, which makes requestLocationService show the low-accuracy dialog.
        return locationMode != Settings.Secure.LOCATION_MODE_OFF
                && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
    }

    /**
     * The dialog cannot be cancelled, so the user must pick Cancel, which stops the pending
     * detection, or Settings, whose result arrives as request code 116.
     */
    private void showGpsLowAccuracyDialog() {
        new MaterialDialog.Builder(getActivityContext())
                .content(R.string.lbl_alert_gps_low_accuracy_mode)
                .cancelable(false)
                .negativeText(R.string.button_cancel)
                .onNegative((dialog, which) -> onGpsDialogCancelled(dialog, which))
                .positiveText(R.string.settings)
                .onPositive((dialog, which) -> openGpsSettings(dialog, which))
                .build()
                .show();
    }

    /**
     * Cancelling ends a detection the user started and removes its progress dialog. The location
     * work that was already enqueued is left running.
     */
    private void onGpsDialogCancelled(MaterialDialog dialog, DialogAction action) {
        detectLocationPending = false;
        dismissProgressDialog();
    }

    /**
     * Request code 116 brings the user back to onActivityResult. There, GPS on starts the service
     * with a progress dialog, and GPS off falls back to an IP lookup.
     */
    private void openGpsSettings(MaterialDialog dialog, DialogAction action) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, 116);
    }

    // ========================================
    // Permissions & Settings
    // ========================================

    public boolean isGpsEnabled() {
        // Checks only the GPS provider. Network-based location being on does not count.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The dialog cannot be dismissed without a choice. Settings leads to request code 116.
     */
    private void showGpsSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_gps_settings);
        builder.setMessage(R.string.msg_gps_settings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 116);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // After a tap on the location icon, declining GPS falls back to an IP lookup. In
                // the startup path, the location service is enqueued anyway, so it can use other
                // providers.
                if (detectLocationPending) {
                    detectLocationByIp(true);
                } else {
                    Intent intent = new Intent(MainActivity.this, LocationService.class);
                    LocationService.enqueueWork(MainActivity.this, intent);
                }
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1004:
                // Code 1004 is the location request. Only the first result is checked, because the
                // request is treated as one permission.
                boolean allGranted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (allGranted) {
                    // Permission granted but GPS off: the settings dialog is shown and the
                    // first-settings flag is saved false, so startup does not offer it again.
                    if (!isGpsEnabled()) {
                        showGpsSettingsDialog();
                        preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getActivityContext());
                    } else {
                        requestLocationService();
                    }
                } else {
                    // Denied: detection falls back to an IP lookup, and the pending flag is
                    // cleared so that the later load does not force page 1.
                    detectLocationPending = false;
                    detectLocationByIp(true);
                }
                break;
            case 1010:
                // Code 1010 is phone state. A toast appears only when it was denied and the system
                // would still show a rationale. A permanent denial stays silent.
                boolean phoneGranted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (!phoneGranted && ActivityCompat.shouldShowRequestPermissionRationale(this,
                        "android.permission.READ_PHONE_STATE")) {
                    UtilsLib.showToast(
                            this,
                            getString(R.string.lbl_alert_phone_state_permission_denied)
                    );
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns false when a connected network exists. Otherwise it opens Wi-Fi settings with
     * request code 115, whose result re-checks the network and the location state.
     */
    public boolean openWifiSettingsIfOffline() {
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            return false;
        }
        startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 115);
        return true;
    }

    // ========================================
    // Lock screen service
    // ========================================

    private void updateLockScreenService() {
        // Starts or stops the lock-screen service and helper so that they match the
        // KEY_LOCK_SCREEN preference.
        if (preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this)) {
            startLockScreenService();
        } else {
            stopLockScreenService();
        }
    }

    private void startLockScreenService() {
        startService(new Intent(this, LockScreen.class));
        // The helper start is posted to a later looper pass, after startService has been called.
        // It starts the helper only when isRunning reports false, so repeated toggles do not start
        // a second one.
        new Handler().postDelayed(() -> startLockScreenHelperIfNeeded(), 0);
    }

    private void startLockScreenHelperIfNeeded() {
        if (!LockScreenHelper.getInstance().isRunning(getActivityContext())) {
            LockScreenHelper.getInstance().start(getActivityContext());
        }
    }

    /**
     * Stops both the service and the helper, the reverse of startLockScreenService.
     */
    private void stopLockScreenService() {
        stopService(new Intent(this, LockScreen.class));
        LockScreenHelper.getInstance().stop(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the notification alarm is set again each time the screen comes
        // back to the foreground.
        startNotificationAlarm();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume only records the time. The 60-second refresh below counts from here.
        if (lastResumeTime == 0) {
            lastResumeTime = System.currentTimeMillis();
        }

        // This branch runs when BaseApplication reports it is not initialized. onPause clears that
        // state, and the last line of this method sets it, so the branch runs on a resume after a
        // pause.
        if (!BaseApplication.isInitialized()) {
            if (needsRefresh) {
                refreshLocationAddresses();
            }

            // Refreshes the visible page at most once a minute. For example, a resume 90 s after
            // the stored time refreshes it and stores the new time, while a resume 30 s later does
            // nothing.
            if ((System.currentTimeMillis() - lastResumeTime) > 60000L && pagerAdapter != null) {
                lastResumeTime = System.currentTimeMillis();
                pagerAdapter.refreshFragment(viewPager.getCurrentItem());
            }
        }
        BaseApplication.setInitialized();
    }

    /**
     * Does the deferred work of the connectivity receiver. needsRefresh is cleared only when
     * online, so an offline resume leaves it set for the next try.
     */
    private void refreshLocationAddresses() {
        boolean isConnected = false;
        try {
            isConnected = WeatherUtils.isNetworkConnected(this);
        } catch (Exception ignored) {
        }
        if (isConnected) {
            if (networkDialog != null && networkDialog.isShowing()) {
                networkDialog.dismiss();
            }
            boolean currentLocationEnabled = preferenceHelper.getBooleanSPR(
                    "KEY_CURRENT_LOCATION", this);
            Address currentAddress = ApplicationModules.getCurrentAddress(getActivityContext());
            if (currentAddress == null && currentLocationEnabled) {
                detectLocationByIp(true);
            } else {
                ArrayList<Address> savedAddresses = new ArrayList<>(ApplicationModules.getAddressList(getActivityContext()));
                setAddresses(savedAddresses);
            }
            needsRefresh = false;
        } else {
            dismissProgressDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with setInitialized in onResume. Connectivity changes while paused are deferred
        // through needsRefresh.
        BaseApplication.clearInitialized();
    }

    @Override
    protected void onStop() {
        // Once set, nothing shown here clears stopped, so the open-app ad is not shown at the end
        // of the splash after the activity has been stopped.
        stopped = true;
        WeatherUtils.setKeyboardVisible(this, false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cleared before unregistering, so network callbacks that arrive during teardown skip
        // their UI work.
        active = false;
        unregisterReceiver(locationReceiver);
        unregisterReceiver(restartReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(lockReceiver);
        unregisterReceiver(timeTickReceiver);
        super.onDestroy();
    }

    public void startNotificationAlarm() {
        // Only when the ongoing notification is enabled. With it off, no alarm is set and nothing
        // here cancels one that was set earlier.
        if (preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            Intent intent = new Intent(this, NotificationService.class);

            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent for this service, so calls
            // on each onStart reschedule one alarm instead of stacking several.
            PendingIntent pendingIntent = PendingIntent.getService(this, 0,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT);
            Calendar calendar = Calendar.getInstance();
            long currentTimeMillis = calendar.getTimeInMillis();
            // The first alarm fires now, then every 30 minutes, waking the device. The service is
            // also started directly on the next line, so the notification does not wait for the
            // alarm.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, currentTimeMillis,
                    AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
            startService(new Intent(this, NotificationService.class));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Set by restartReceiver on a locale change. The flag is cleared first, then a fresh task
        // is started and this one finished, so every screen is rebuilt in the new language.
        if (restartRequested) {
            restartRequested = false;
            Intent restartIntent = new Intent(this, MainActivity.class);
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(restartIntent);
            finish();
        }
    }

    // ========================================
    // Ad loading
    // ========================================

    private void loadAllBannerAds() {
        // Each of the four slots starts from its retry-0 ad id. Its failure listener then walks
        // through retry 1 and retry 2.
        loadBannerAd(getString(R.string.banner_id_main));
        loadBannerDialogAd(getString(R.string.banner_medium_ad_dialog_retry_0));
        loadBannerPageAd(getString(R.string.banner_medium_ad_page_retry_0));
        loadGiftAd(getString(R.string.inter_gift_retry0));
    }

    /**
     * Failure trace: the 1st failure loads retry_1, the 2nd loads retry_2, and the 3rd resets the
     * counter to 0 and stops. A success at any step resets the counter.
     */
    private void loadBannerAd(String adId) {
        if (FeatureFlags.adsEnabled) {
            AppGlobals.bannerAd = ViewUtils.createBannerAd(getActivityContext(), adId,
                    new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            if (AppGlobals.bannerAd != null) {
                                AppGlobals.bannerAd.setVisibility(View.GONE);
                            }
                            DebugLog.loge("\n---\nadsId: " + adId + "\ntryToReloadBannerAds: "
                                    + bannerRetryCount + "\n---");
                            // The old view is detached while a retry remains, because the retry
                            // call replaces AppGlobals.bannerAd with a new view.
                            if (bannerRetryCount < 2) {
                                // Detaches the previous view before the next load replaces
                                // AppGlobals.bannerAd, so the old view does not stay in a layout.
                                if (AppGlobals.bannerAd != null && AppGlobals.bannerAd.getParent() != null) {
                                    ((ViewGroup) AppGlobals.bannerAd.getParent()).removeView(AppGlobals.bannerAd);
                                }
                                bannerRetryCount++;
                                if (bannerRetryCount == 1) {
                                    loadBannerAd(getString(R.string.banner_id_main_retry_1));
                                } else if (bannerRetryCount == 2) {
                                    loadBannerAd(getString(R.string.banner_id_main_retry_2));
                                }
                            } else {
                                bannerRetryCount = 0;
                            }
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            bannerRetryCount = 0;
                            if (AppGlobals.bannerAd != null) {
                                AppGlobals.bannerAd.setVisibility(View.VISIBLE);
                            }
                            // The new banner view has to be placed into the visible page and into
                            // any open fragments, which each re-read it through updateBanner.
                            refreshPagerAndFragments();
                        }
                    });
        }
    }

    private void loadBannerDialogAd(String adId) {
        if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(getActivityContext())) {
            // Same three-step retry as the main banner, but for the medium banner that
            // showExitDialog puts into the exit dialog. It also requires a connection.
            AppGlobals.bannerDialogAd = ViewUtils.createMediumBannerAd(getActivityContext(), adId,
                    new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            if (AppGlobals.bannerDialogAd != null) {
                                AppGlobals.bannerDialogAd.setVisibility(View.GONE);
                            }
                            DebugLog.loge("\n---\nadsId: " + adId + "\ntryToReloadBannerDialogQuitApp: "
                                    + dialogBannerRetryCount + "\n---");
                            if (dialogBannerRetryCount < 2) {
                                if (AppGlobals.bannerDialogAd != null && AppGlobals.bannerDialogAd.getParent() != null) {
                                    ((ViewGroup) AppGlobals.bannerDialogAd.getParent()).removeView(AppGlobals.bannerDialogAd);
                                }
                                dialogBannerRetryCount++;
                                if (dialogBannerRetryCount == 1) {
                                    loadBannerDialogAd(getString(R.string.banner_medium_ad_dialog_retry_1));
                                } else if (dialogBannerRetryCount == 2) {
                                    loadBannerDialogAd(getString(R.string.banner_medium_ad_dialog_retry_2));
                                }
                            } else {
                                dialogBannerRetryCount = 0;
                            }
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            dialogBannerRetryCount = 0;
                            if (AppGlobals.bannerDialogAd != null) {
                                AppGlobals.bannerDialogAd.setVisibility(View.VISIBLE);
                            }
                        }
                    });
        }
    }

    private void loadBannerPageAd(String adId) {
        if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(getActivityContext())) {
            // Same three-step retry for the medium banner that pages take from
            // AppGlobals.bannerPageAd.
            AppGlobals.bannerPageAd = ViewUtils.createMediumBannerAd(getActivityContext(), adId,
                    new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            if (AppGlobals.bannerPageAd != null) {
                                AppGlobals.bannerPageAd.setVisibility(View.GONE);
                            }
                            DebugLog.loge("\n---\nadsId: " + adId + "\ntryToReloadBannerAdsPage: "
                                    + pageBannerRetryCount + "\n---");
                            if (pageBannerRetryCount < 2) {
                                if (AppGlobals.bannerPageAd != null && AppGlobals.bannerPageAd.getParent() != null) {
                                    ((ViewGroup) AppGlobals.bannerPageAd.getParent()).removeView(AppGlobals.bannerPageAd);
                                }
                                pageBannerRetryCount++;
                                if (pageBannerRetryCount == 1) {
                                    loadBannerPageAd(getString(R.string.banner_medium_ad_page_retry_1));
                                } else if (pageBannerRetryCount == 2) {
                                    loadBannerPageAd(getString(R.string.banner_medium_ad_page_retry_2));
                                }
                            } else {
                                pageBannerRetryCount = 0;
                            }
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            pageBannerRetryCount = 0;
                            if (AppGlobals.bannerPageAd != null) {
                                AppGlobals.bannerPageAd.setVisibility(View.VISIBLE);
                            }
                        }
                    });
        }
    }

    private void loadGiftAd(String adId) {
        // The gift icon stays hidden until the onAdLoaded() override below reports a loaded ad.
        giftImage.setVisibility(View.GONE);
        if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(getActivityContext())) {
            // Loading is skipped while canShowAdsGift is false. The onAdOpened() override below records the
            // time this check uses.
            if (!PreferenceHelper.canShowAdsGift(getActivityContext())) {
                DebugLog.loge("RETURN when previous show Gift less than 2 minutes");
                return;
            }
            // On the third failure the shared gift ad is set to null, so onGiftClick finds nothing
            // to show and the icon stays hidden.
            AppGlobals.giftAd = ViewUtils.createInterstitialAd(getActivityContext(), adId,
                    new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            DebugLog.loge("\n---\nadsId: " + adId + "\ntryToReloadInterstitialGift: "
                                    + giftRetryCount + "\n---");
                            if (giftRetryCount < 2) {
                                giftRetryCount++;
                                if (giftRetryCount == 1) {
                                    loadGiftAd(getString(R.string.inter_gift_retry1));
                                } else if (giftRetryCount == 2) {
                                    loadGiftAd(getString(R.string.inter_gift_retry2));
                                }
                            } else {
                                AppGlobals.giftAd = null;
                                giftRetryCount = 0;
                                giftImage.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                            // The show time is saved when the ad opens. canShowAdsGift compares
                            // against it on the next load.
                            PreferenceHelper.saveTimeShowAdsGift(getActivityContext(), System.currentTimeMillis());
                        }

                        @Override
                        public void onAdLoaded() {
                            // The icon is shown only after a load has succeeded, so a tap always
                            // has a loaded ad unless it has been shown since.
                            giftImage.setVisibility(View.VISIBLE);
                            super.onAdLoaded();
                        }
                    });
        }
    }

    /**
     * Shows the gift ad only when it is loaded. The icon is then hidden, because a shown
     * interstitial cannot be shown again.
     */
    public void onGiftClick() {
        if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(getActivityContext())) {
            if (AppGlobals.giftAd != null && AppGlobals.giftAd.isLoaded()) {
                AppGlobals.giftAd.show();
                giftImage.setVisibility(View.GONE);
            }
        }
    }

    private void loadOpenAppAd(String adId) {
        if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(getActivityContext())) {
            // Skipped while canShowAdsOPA is false. The onAdOpened() override below stores the time this
            // check reads.
            if (!PreferenceHelper.canShowAdsOPA(getActivityContext())) {
                DebugLog.loge("RETURN when previous show OPA less than 10 minutes");
                return;
            }
            // Stored in the field that the splash countdown and showInterstitialEveryThird read.
            // While it is null, the splash ends on its first tick.
            interstitialAd = ViewUtils.createInterstitialAd(getActivityContext(), adId,
                    new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            DebugLog.loge("\n---\nadsId: " + adId
                                    + "\ntryToReloadInterstitialOPA: " + openAppRetryCount
                                    + "\n---");
                            if (openAppRetryCount < 2) {
                                openAppRetryCount++;
                                if (openAppRetryCount == 1) {
                                    loadOpenAppAd(getString(R.string.interstitial_open_app_retry_1));
                                } else if (openAppRetryCount == 2) {
                                    loadOpenAppAd(getString(R.string.interstitial_open_app_retry_2));
                                }
                            } else {
                                // After the third failure the field is cleared, so the splash
                                // stops waiting and location setup runs at once.
                                interstitialAd = null;
                                openAppRetryCount = 0;
                            }
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                            PreferenceHelper.saveTimeShowAdsOPA(getActivityContext(), System.currentTimeMillis());
                            // If the ad opens as part of an exit flow, the exit dialog is shown so
                            // that it is waiting when the ad closes.
                            if (openAdPending) {
                                openAdPending = false;
                                showExitDialog();
                            }
                        }

                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            // The ad was shown at the end of the splash, so the startup that
                            // onSplashFinished deferred continues here: the overlay is hidden,
                            // then location setup runs.
                            if (loadingAdPending) {
                                loadingAdPending = false;
                                mProgressLoading.setVisibility(View.GONE);
                                checkLocationSetup();
                            }
                        }
                    });
        }
    }

    /**
     * Called after the main banner loads. The visible pager page and each open detail fragment
     * re-place the banner.
     */
    private void refreshPagerAndFragments() {
        if (pagerAdapter != null && viewPager != null) {
            pagerAdapter.notifyFragment(viewPager.getCurrentItem());
        }
        if (dailyListFragment != null) {
            dailyListFragment.updateBanner();
        }
        if (dayDetailFragment != null) {
            dayDetailFragment.updateBanner();
        }
        if (hourlyWeatherFragment != null) {
            hourlyWeatherFragment.updateBanner();
        }
    }

    // ========================================
    // Splash timer
    // ========================================

    private void startSplashCountdown() {
        // The overlay blocks back presses until the splash is over, because handleBackPress
        // returns early while it is visible.
        splashView.setVisibility(View.VISIBLE);
        mProgressLoading.setVisibility(View.VISIBLE);

        // The ad is polled every 100 ms, so the splash ends at most about 100 ms after the ad is
        // ready.
        final long adCheckInterval = 100L;
        final long adCheckDuration = 5000L;
        final long totalSplashDuration = splashDelayMillis + adCheckDuration;

        splashTimer = new CountDownTimer(totalSplashDuration, adCheckInterval) {
            @Override
            public void onTick(long millisUntilFinished) {

                // Keeps waiting only while an ad object exists but isLoaded() is false or the app is not
                // initialized. If interstitialAd is null, the splash ends on the first tick.
                if (interstitialAd != null && (!interstitialAd.isLoaded()
                        || !BaseApplication.isInitialized())) {
                    // Time since the countdown began. For example, at millisUntilFinished 4500 the
                    // elapsed time is 2500 ms, past the 2000 ms limit, so the splash image hides
                    // and the overlay keeps waiting.
                    long elapsed = totalSplashDuration - millisUntilFinished;
                    if (elapsed >= splashDelayMillis) {
                        splashView.setVisibility(View.GONE);
                    }
                    return;
                }

                // No ad requested, or the ad is ready while visible — end the splash now
                splashTimer.cancel();
                // The timer is cancelled first so that onFinish does not call onSplashFinished a
                // second time.
                onSplashFinished();
            }

            @Override
            public void onFinish() {
                // Reached after 7000 ms if the ad never became ready. onSplashFinished then finds
                // it not loaded and goes straight to location setup.
                onSplashFinished();
            }
        };
        splashTimer.start();
    }

    private void onSplashFinished() {
        // Once the activity has been stopped, the ad is not shown, because nothing shown here
        // resets stopped. When the ad is shown, checkLocationSetup is deferred: the onAdClosed() override
        // in loadOpenAppAd runs it when loadingAdPending is set, and hides the overlay too.
        if (!stopped && interstitialAd != null && interstitialAd.isLoaded()) {
            loadingAdPending = true;
            interstitialAd.show();
        } else {
            checkLocationSetup();
            mProgressLoading.setVisibility(View.GONE);
        }
        // Hidden in both branches. In the ad branch the loading overlay stays visible until
        // onAdClosed.
        splashView.setVisibility(View.GONE);
    }

    // ========================================
    // UI helpers
    // ========================================

    private void showProgressDialog(String message) {
        // Any dialog still open is closed first, so the field refers only to the dialog on screen.
        // Showing can throw if the window is gone; that is caught and logged.
        try {
            dismissProgressDialog();
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a later looper pass after initViews, once every view field has been assigned. The
     * advertisement entry is then forced last in the list.
     */
    private void initViewsData() {
        addresses.clear();
        addresses.addAll(ApplicationModules.getAddressList(getActivityContext()));
        ensureAdEntry(addresses);
        currentLocationEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        // The network dialog appears only when offline. Online with current-location mode on, a
        // current address without coordinates is detected by IP.
        if (!WeatherUtils.isNetworkConnected(this)) {
            showNetworkErrorDialog();
        } else if (currentLocationEnabled) {
            Address currentAddress = ApplicationModules.getCurrentAddress(getActivityContext());
            // A current address without geometry has no coordinates yet, so it is treated the same
            // as a missing one.
            if (currentAddress == null || currentAddress.getGeometry() == null) {
                detectLocationByIp(true);
            }
        }
    }

    private void detectLocationByIp(boolean showProgress) {
        // Only one IP lookup runs at a time. Extra calls during a lookup return without showing a
        // second progress dialog.
        if (locationIpHelper.isLocating()) {
            return;
        }
        if (WeatherUtils.isNetworkConnected(this)) {
            // The lookup runs only in current-location mode. Otherwise this method does nothing,
            // even when online.
            if (preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
                DebugLog.loge("requestLocationIP");
                if (showProgress) {
                    showProgressDialog(getString(R.string.alert_detecting_data));
                }
                locationIpHelper.detectLocation(getActivityContext());
            }
        }
    }

    /**
     * The dialog cannot be cancelled. Settings leads to request code 115. Cancel clears a pending
     * detection so the next load does not force page 1.
     */
    private void showNetworkErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.network_not_found);
        builder.setMessage(R.string.msg_network_setttings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openWifiSettingsIfOffline();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                detectLocationPending = false;
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        // Kept in the field so that reconnection can dismiss it. Each call creates a new dialog
        // and replaces the reference.
        networkDialog = builder.create();
        networkDialog.show();
    }

    private void setupPager() {
        try {
            // The adapter and the page listener are given this same list object. The rest of the
            // class updates it in place with clear and addAll.
            pagerAdapter = new WeatherPagerAdapter(getSupportFragmentManager(), addresses);
            viewPager.setAdapter(pagerAdapter);
            pageIndicator.setViewPager(viewPager);
            final float pxDensity = getResources().getDisplayMetrics().density;
            // The dot radius is 5 dp in pixels. For example, a density of 3.0 gives 15 px.
            pageIndicator.setRadius(pxDensity * 5);
            pageChangeListener = new CustomPageChangeListener(viewPager, pagerAdapter, addresses);
            pageIndicator.setOnPageChangeListener(pageChangeListener);
            // With two or more entries (at least one address plus the advertisement entry) the
            // pager opens at position 1.
            if (addresses.size() >= 2) {
                viewPager.setCurrentItem(1);
            }
            // The title comes from the first list entry. On an empty list, get(0) throws and the
            // empty catch leaves the pager half set up.
            setTitleText(addresses.get(0).getFormatted_address());
            // A list of size 1 holds only the advertisement entry after ensureAdEntry, so page 0
            // is updated directly.
            if (addresses.size() == 1) {
                pagerAdapter.updateFragment(0);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Matching ignores case and stops at the first hit. A null or unknown name leaves the current
     * page unchanged, because equalsIgnoreCase(null) is false.
     */
    private void selectAddressPage(String locationName) {
        try {
            if (viewPager == null) return;
            for (int i = 0; i < addresses.size(); i++) {
                Address address = addresses.get(i);
                if (address.getFormatted_address().equalsIgnoreCase(locationName)) {
                    // Moves to position i + 1, so an entry at list index i sits one pager position
                    // after its index.
                    viewPager.setCurrentItem(i + 1);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAddresses(ArrayList<Address> addresses) {
        // The advertisement entry is forced onto the caller's list before it is copied. A null
        // argument only makes a local list inside ensureAdEntry, so the null check below skips the
        // update.
        ensureAdEntry(addresses);
        if (addresses != null) {
            this.addresses.clear();
            this.addresses.addAll(addresses);
            setupPager();
            // When launched from a widget, the widget's location stays selected after the list is
            // rebuilt.
            if (hasWidget) {
                selectAddressPage(widgetLocation);
            }
        }
    }

    // ========================================
    // View initialization
    // ========================================

    private void initViews() {
        // A local copy that only decides whether the location icon starts visible.
        boolean currentLocationEnabled = preferenceHelper
                .getBooleanSPR("KEY_CURRENT_LOCATION", this);
        widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        hasWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);

        viewPager = (CustomViewPager) findViewById(R.id.pager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicatorHome);
        Handler handler = new Handler();
        // Posted so that the data load and pager setup run after the rest of this method has
        // assigned the title, icons and toolbar that setupPager and setTitleText use.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initViewsData();
                setupPager();
                if (hasWidget) {
                    selectAddressPage(widgetLocation);
                }
            }
        }, 0);

        splashView = findViewById(R.id.rl_splash);
        locationLayout = (LinearLayout) findViewById(R.id.llLocation);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        View drawer = findViewById(R.id.navigation_drawer);
        homeOptionLayout = (RelativeLayout) findViewById(R.id.rl_option_home);
        titleToolbarLayout = (LinearLayout) findViewById(R.id.llTitleToolbar);
        homeImage = (ImageView) findViewById(R.id.ivHome);
        locationImage = (ImageView) findViewById(R.id.ivLocation);
        giftImage = (ImageView) findViewById(R.id.iv_gift_home);
        lockImage = (ImageView) findViewById(R.id.iv_lock_home);
        lockHomeLayout = (LinearLayout) findViewById(R.id.ll_lock_home);
        lockHomeText = (TextView) findViewById(R.id.tv_lock_home);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        assert toolbar != null;
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        titleText = (TextView) toolbar.findViewById(R.id.tvTitle);
        // A placeholder title until setupPager replaces it with the first address. setSelected
        // allows the marquee to scroll later.
        titleText.setText(getString(R.string.txt_advertisement));
        titleText.setSelected(true);
        giftImage.setVisibility(View.GONE);
        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(
                R.id.navigation_drawer);
        // Lets the drawer report lock-screen toggles back through onLockScreenChanged.
        navigationDrawerFragment.setLockSettingsListener(this);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        assert drawer != null;
        // The drawer takes 80% of the screen width. For example, a 1080 px wide screen gives an
        // 864 px drawer.
        drawer.getLayoutParams().width = width * 8 / 10;
        if (currentLocationEnabled) {
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
        splashView.setVisibility(View.VISIBLE);
        navigationDrawerFragment.setUp(R.id.navigation_drawer, drawerLayout, toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Pager clicks are turned off while the drawer is open, so taps through the drawer do not
        // reach the pages.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerOpened(View view) {
                viewPager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View view) {
                viewPager.setClickable(true);
            }

            @Override
            public void onDrawerSlide(View view, float slideOffset) {
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                navigateBack();
            }
        });

        titleToolbarLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Ignored while the drawer is open, so a tap on the title cannot open the
                // locations screen behind it.
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    return;
                }
                if (WeatherUtils.isNetworkConnected(MainActivity.this)) {
                    Intent myLocationIntent = new Intent(MainActivity.this,
                            MyLocationActivity.class);
                    startActivityForResult(myLocationIntent, 110);
                    // The drawer stays locked closed while MyLocationActivity is open. Its result
                    // unlocks it again.
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkErrorDialog();
                }
            }
        });

        assert locationLayout != null;
        locationImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A manual detection cancels the widget selection, so the next load is not moved
                // to the widget's page.
                hasWidget = false;
                // Marks the detection as user-started, so the load that follows jumps to page 1
                // and declining GPS falls back to IP.
                detectLocationPending = true;
                if (WeatherUtils.isNetworkConnected(MainActivity.this)) {
                    if (RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
                        if (isGpsEnabled()) {
                            showProgressDialog(getString(R.string.alert_detecting_data));
                            requestLocationService();
                        } else {
                            showGpsSettingsDialog();
                        }
                    } else {
                        RuntimePermissions.requestLocationPermission(getActivityContext());
                    }
                } else {
                    showNetworkErrorDialog();
                }
            }
        });

        giftImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (WeatherUtils.isNetworkConnected(getActivityContext())) {
                    onGiftClick();
                } else {
                    openWifiSettingsIfOffline();
                }
            }
        });

        lockHomeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                lockScreenEnabled = preferenceHelper
                        .getBooleanSPR("KEY_LOCK_SCREEN", getActivityContext());
                // Cleared on every toggle before the state is read. Its effect lies in code not in
                // this class.
                AppGlobals.skipLockAdCheck = false;
                if (!lockScreenEnabled) {
                    // Turning the lock screen on needs permission to draw overlays. Without it the
                    // request is made, and the preference stays off until onActivityResult's 1102
                    // branch sees the permission.
                    if (WeatherUtils.canDrawOverlays(MainActivity.this)) {
                        preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivityContext());
                        lockImage.setImageResource(R.drawable.ic_lock_home);
                        lockSettingsListener.onLockScreenChanged(true, "LOCK_HOME");
                        Toast.makeText(getActivityContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                        startLockScreenService();
                    } else {
                        WeatherUtils.requestDrawOverlayPermission(MainActivity.this);
                    }
                } else {
                    showLockScreenOffDialog();
                }
            }
        });
        // Sets the initial icon from the stored preference, since the receivers only react to
        // later changes.
        updateLockIcon();
    }

    // ========================================
    // Lock screen UI
    // ========================================

    public TextView getLockHomeText() {
        return lockHomeText;
    }

    /**
     * The toolbar up action is routed through the same back handling as the back key.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finishOnce();
        return super.onSupportNavigateUp();
    }

    /**
     * Only Turn off changes anything. It saves false, updates the icon, tells the listener and
     * stops both lock components. Keep does nothing.
     */
    private void showLockScreenOffDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off),
                (dialog, which) -> {
                    preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivityContext());
                    lockImage.setImageResource(R.drawable.ic_unlock_home);
                    lockSettingsListener.onLockScreenChanged(false, "LOCK_HOME");
                    stopLockScreenService();
                });
        builder.setNegativeButton(getString(R.string.txt_keep),
                (dialog, which) -> {
                });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Re-reads the preference and refreshes lockScreenEnabled, so the icon and the flag agree
     * after a permission round trip.
     */
    private void updateLockIcon() {
        lockScreenEnabled = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivityContext());
        if (lockScreenEnabled) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    /**
     * Passing true enables clicks on both the location area and the title.
     * setLocationClickableFlag does the opposite for the same value.
     */
    public void setLocationClickable(boolean clickable) {
        locationLayout.setClickable(clickable);
        titleToolbarLayout.setClickable(clickable);
    }

    public void setToolbarIcon(Drawable drawable) {
        toolbar.setNavigationIcon(drawable);
    }

    public View getAdsView() {
        return findViewById(R.id.fl_gift_home);
    }

    public void setLoading(boolean loading) {
        mProgressLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * The title starts with end-ellipsis and switches to a marquee 3000 ms later. Each new title
     * restarts that delay.
     */
    public void setTitleText(String title) {
        titleText.setText(title);
        scrollTitleMarquee();
        currentTitle = title;
    }

    public void scrollTitleMarquee() {
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setSingleLine(true);
        titleText.setFocusable(true);
        if (handler == null) {
            handler = new Handler();
        }
        // Removing the pending switch first means quick title changes schedule only one marquee
        // switch, timed from the last change.
        handler.removeCallbacks(marqueeRunnable);
        handler.postDelayed(marqueeRunnable, 3000);
    }

    @TargetApi(16)
    public void setFullscreenBackground(int resId) {
        homeImage.setBackgroundResource(resId);
        locationImage.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        homeOptionLayout.setVisibility(View.GONE);
    }

    /**
     * false restores the header background, or bg1 if no header has been chosen. true shows the
     * search background.
     */
    public void setSearchBackground(boolean isPreviousBackground) {
        if (!isPreviousBackground) {
            if (backgroundResId != 0) {
                homeImage.setBackgroundResource(backgroundResId);
            } else {
                homeImage.setBackgroundResource(R.drawable.bg1);
            }
        } else {
            homeImage.setBackgroundResource(R.drawable.bg_search_location);
        }
    }

    /**
     * Records the header in backgroundResId so the background can be restored after a fragment
     * closes. isNoBg stores nobg instead of the given id.
     */
    public void setHeaderImage(int headerResId, boolean isNoBg) {
        if (isNoBg) {
            backgroundResId = R.drawable.nobg;
            homeImage.setImageResource(R.drawable.nobg);
        } else {
            backgroundResId = headerResId;
            homeImage.setImageResource(headerResId);
        }
    }

    // ========================================
    // Activity results
    // ========================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Read once and used by the 115 branch, which decides whether a missing current address
        // should be detected.
        boolean currentLocationEnabled = preferenceHelper.getBooleanSPR(
                "KEY_CURRENT_LOCATION", this);

        // Code 115 returns from Wi-Fi settings. Online, the network dialog closes and a missing
        // current address is detected: by the location service if location services and the
        // permission are both available, otherwise by IP.
        if (requestCode == 115) {
            Address currentAddress = ApplicationModules.getCurrentAddress(this);
            if (WeatherUtils.isNetworkConnected(this)) {
                if (networkDialog != null && networkDialog.isShowing()) {
                    networkDialog.dismiss();
                }
                if (RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
                    // Only on the first run, and only when current-location mode needs GPS and it
                    // is off.
                    if (currentLocationEnabled && !isGpsEnabled() && firstSettings) {
                        showGpsSettingsDialog();
                    }
                }
                if ((currentAddress == null || currentAddress.getGeometry() == null)
                        && currentLocationEnabled) {
                    if (WeatherUtils.isLocationServiceEnabled(getActivityContext())
                            && RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
                        requestLocationService();
                    } else {
                        detectLocationByIp(true);
                    }
                } else {
                    // With a usable current address, only the visible page is refreshed for the
                    // new connection.
                    if (pagerAdapter != null) {
                        pagerAdapter.updateFragment(viewPager.getCurrentItem());
                    }
                }
            } else {
                showNetworkErrorDialog();
            }
        }

        // The drawer was locked closed when the locations screen opened.
        if (requestCode == 110) {
            NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        // On success the toolbar buttons are re-checked, because current-location mode may have
        // changed on the locations screen.
        if (resultCode == RESULT_OK && requestCode == 110) {
            updateLocationButtons();
            // A changed list is re-read from storage and the pager is rebuilt. A returned address
            // name then selects its page.
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddresses();
                setupPager();
            }

            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                String formattedAddress = data.getStringExtra("KEY_FORMATTED_ADDRESS");
                selectAddressPage(formattedAddress);
            }
        }

        // Code 116 returns from location-source settings. If GPS is now on, the service detects
        // the location with a progress dialog; otherwise an IP lookup is used.
        if (requestCode == 116) {
            if (isGpsEnabled()) {
                showProgressDialog(getString(R.string.alert_detecting_data));
                requestLocationService();
            } else {
                detectLocationByIp(true);
            }
        }

        // Code 1102: the overlay permission is checked again. With it, the same steps as the lock
        // toggle run. Without it, the listener is told the lock stays off.
        if (requestCode == 1102) {
            if (!WeatherUtils.canDrawOverlays(this)) {
                lockSettingsListener
                        .onLockScreenChanged(false, "LOCK_HOME");
            } else {
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivityContext());
                lockImage.setImageResource(R.drawable.ic_lock_home);
                lockSettingsListener.onLockScreenChanged(true, "LOCK_HOME");
                Toast.makeText(getActivityContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockScreenService();
            }
            updateLockIcon();
        }

        // Code 888 returns from the radar screen. The returned address name is selected, after
        // rebuilding the pager if the list changed there.
        if (resultCode == RESULT_OK && requestCode == 888) {
            if (data.getExtras() != null && data.getExtras().containsKey("ADDRESS_NAME")) {
                if (data.getExtras().containsKey("KEY_ADDRESS_LIST_BE_CHANGED")) {
                    reloadAddresses();
                    setupPager();
                }
                selectAddressPage(data.getExtras().getString("ADDRESS_NAME"));
            }
        }
    }

    /**
     * Re-reads the stored list and forces the advertisement entry last. A first entry that is the
     * current address without coordinates starts an IP lookup.
     */
    private void reloadAddresses() {
        addresses.clear();
        addresses.addAll(ApplicationModules.getAddressList(getActivityContext()));
        ensureAdEntry(addresses);
        if (!addresses.isEmpty() && addresses.get(0).isCurrentAddress
                && addresses.get(0).getGeometry() == null) {
            detectLocationByIp(true);
        }
    }

    /**
     * The dialog is dismissed if showing and the field cleared, so repeated calls do nothing more.
     * Exceptions from a dead window are caught and logged.
     */
    public void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fallback after a failed IP lookup. It uses the list from Preference, keeps the current list
     * if that is null, and rebuilds the pager.
     */
    private void loadSavedAddresses() {
        try {
            dismissProgressDialog();
            ArrayList<Address> savedAddresses = Preference.getAddressList(this);
            if (savedAddresses != null) {
                addresses.clear();
                addresses.addAll(savedAddresses);
            }
            ensureAdEntry(addresses);
            setupPager();
        } catch (Exception e) {
        }
    }

    // ========================================
    // Network request callbacks
    // ========================================

    @Override
    public void onErrorResponse(VolleyError error) {
        // Any network error ends the progress dialog so that it cannot stay on screen.
        super.onErrorResponse(error);
        dismissProgressDialog();
    }

    @Override
    public void onRequestFailed(RequestType requestType, int errorCode, String message) {
        super.onRequestFailed(requestType, errorCode, message);
        // Only failed IP lookups matter here, and only while the activity is alive.
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP) && active) {
            dismissProgressDialog();
            Type type = new TypeToken<Address>() {
            }.getType();
            // The address saved by an earlier successful lookup. If it has coordinates, the
            // failure is silent and the old location stays in use.
            Address currentAddress = (Address) preferenceHelper.getObjectSPR(
                    "KEY_OBJECT_ADDRESS", type, getActivityContext());
            if (currentAddress == null || currentAddress.getGeometry() == null) {
                loadSavedAddresses();
                UtilsLib.showToast(this, message);
            }
        }
    }

    @Override
    public void onRequestSucceeded(RequestType requestType, String entityData, String url) {
        super.onRequestSucceeded(requestType, entityData, url);
        try {
            if (requestType.equals(RequestType.CURRENT_LOCATION_IP) && active) {
                // A response without country_code is ignored. The progress dialog stays until
                // another callback or a new dialog removes it.
                if (entityData.contains("country_code")) {
                    locationImage.setVisibility(View.VISIBLE);
                    // An earlier parse still running is cancelled, so only the latest response
                    // updates the list.
                    if (locationIpTask != null) {
                        locationIpTask.cancel(true);
                        locationIpTask = null;
                    }
                    locationIpTask = new LocationIpTask(entityData);
                    locationIpTask.execute("");
                }
            }
        } catch (Exception ex) {
        }
    }

    // ========================================
    // Location parsing
    // ========================================

    private LocationNetwork parseLocationNetwork(String jsonString) {
        // The text is parsed to a JsonObject, then mapped onto LocationNetwork. Malformed JSON or
        // a mapping error is logged and returns null.
        try {
            Gson gson = new Gson();
            JsonObject jsonElement = gson.fromJson(jsonString, JsonObject.class);
            Type type = new TypeToken<LocationNetwork>() {
            }.getType();
            return gson.fromJson(jsonElement, type);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // ========================================
    // AsyncTasks
    // ========================================

    private class LoadAddressesTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Built off the UI thread and copied into the shared list only in onPostExecute, on the UI
         * thread.
         */
        private ArrayList<Address> loadedAddresses;

        @Override
        protected void onPreExecute() {
            // Any leftover detection dialog is closed before loading, since this reload replaces
            // the detection result.
            dismissProgressDialog();
        }

        @Override
        protected Boolean doInBackground(String... parameter) {
            // Builds the new list from storage with the ad entry last; onPostExecute puts it in
            // place of the shared list on the UI thread, where the pager reads it.
            loadedAddresses = new ArrayList<>(ApplicationModules.getAddressList(getActivityContext()));
            ensureAdEntry(loadedAddresses);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Shares the lock with LocationIpTask, so the two cannot interleave their clear and
            // addAll on the shared list.
            synchronized (syncUpdateUiLock) {
                addresses.clear();
                addresses.addAll(loadedAddresses);
                // The first load builds the pager. Later loads only refresh the existing adapter
                // over the same list.
                if (pagerAdapter == null) {
                    setupPager();
                } else {
                    pagerAdapter.refreshAll();
                }
                // A user-started detection lands on position 1. Unlike LocationIpTask, this task
                // leaves detectLocationPending set.
                if (viewPager != null && addresses.size() >= 2) {
                    if (detectLocationPending) {
                        viewPager.setCurrentItem(1);
                    }
                }
                // Page 1 is updated explicitly, because a refresh alone may not reload the visible
                // page when the position does not change.
                if (viewPager.getCurrentItem() == 1) {
                    pagerAdapter.updateFragment(1);
                }
            }
        }
    }

    private class LocationIpTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Null when parsing failed. doInBackground then keeps the stored address and onPostExecute
         * skips saving the country.
         */
        LocationNetwork locationResult;
        String rawResponse;
        private ArrayList<Address> loadedAddresses;

        LocationIpTask(String data) {
            rawResponse = data;
        }

        @Override
        protected Boolean doInBackground(String... parameter) {
            // Runs on a background thread. Parsing and storage reads stay off the UI thread.
            locationResult = parseLocationNetwork(rawResponse);
            Address currentAddress = ApplicationModules.getCurrentAddress(getActivityContext());
            // No stored current address yet, so a new one is filled.
            if (currentAddress == null) {
                currentAddress = new Address();
            }
            try {
                // The name is city and country joined by a comma with no space, so Lyon and France
                // become "Lyon,France". A null parse result throws here and the catch runs.
                currentAddress.setFormatted_address(locationResult.getCity() + "," + locationResult.getCountry());
                currentAddress.setGeometry(new Geometry(new Location(
                        locationResult.getLatitude(), locationResult.getLongitude())));
                // Saved only when every step above succeeds. onRequestFailed later checks this
                // stored object for coordinates.
                PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", getActivityContext());
            } catch (Exception ex) {
                // On failure the address keeps any name it had. An empty or null name gets the
                // current-location label.
                if (currentAddress.getFormatted_address() == null
                        || currentAddress.getFormatted_address().isEmpty()) {
                    currentAddress.setFormatted_address(getString(R.string.txt_current_location));
                }
            }
            // Marks the current location's weather as needing an update, whether or not parsing
            // succeeded.
            PreferenceHelper.saveKeyWeatherDataCurAllChange(getActivityContext(),
                    ApplicationModules.IS_NEED_UPDATE_CURRENT);
            loadedAddresses = new ArrayList<>(ApplicationModules.getAddressList(getActivityContext()));
            ensureAdEntry(loadedAddresses);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dismissProgressDialog();
            synchronized (syncUpdateUiLock) {
                addresses.clear();
                addresses.addAll(loadedAddresses);
                if (pagerAdapter == null) {
                    setupPager();
                } else {
                    pagerAdapter.refreshAll();
                }
                if (viewPager != null && addresses.size() >= 2) {
                    if (detectLocationPending) {
                        // Cleared here, so the forced jump to page 1 happens once per user-started
                        // detection.
                        detectLocationPending = false;
                        viewPager.setCurrentItem(1);
                    }
                }
                if (viewPager.getCurrentItem() == 1) {
                    pagerAdapter.updateFragment(1);
                }
                // A widget launch still ends on the widget's page after detection.
                if (hasWidget) {
                    selectAddressPage(widgetLocation);
                }
            }
            // The country is saved on the UI thread after the list swap, and only when parsing
            // produced a result.
            if (locationResult != null) {
                GeoPlaceRepository.saveCountry(MainActivity.this, locationResult.getCountry());
            }
        }
    }

    // ========================================
    // Navigation
    // ========================================

    public void showFragment(Fragment fragment, boolean addToBackStack) {
        // Replaces the container's fragment and adds it to the back stack when asked, so back
        // presses return to the previous screen. Commit errors, such as one after state is saved,
        // are swallowed.
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        } catch (Exception e2) {
        }
    }

    private void showInterstitialEveryThird() {
        if (FeatureFlags.adsEnabled) {
            // The ad is shown when the counter is a multiple of 3. Counters 0, 3 and 6 mean the
            // 1st, 4th and 7th calls. The counter moves on even when no ad is loaded.
            if (adCounter == 0 || adCounter % 3 == 0) {
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    interstitialShown = true;
                }
            }
            adCounter++;
        }
    }

    @Override
    public synchronized void finishOnce() {
        handleBackPress();
    }

    /**
     * Handles back/exit: pops the fragment back stack, closes the drawer,
     * or starts the exit flow.
     */
    public void handleBackPress() {
        try {
            // While the loading overlay is visible, back presses are ignored. This covers the
            // splash period and the time between showing the open-app ad and its onAdClosed() callback.
            if (mProgressLoading != null && mProgressLoading.getVisibility() == View.VISIBLE) {
                return;
            }

            // With a fragment open, back pops it and restores the home screen: pager, options,
            // title, menu icon, location buttons and the unlocked drawer.
            if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                this.getSupportFragmentManager().popBackStack();
                try {
                    // The fragment references are dropped so that refreshPagerAndFragments stops
                    // updating banners in fragments that were popped.
                    dailyListFragment = null;
                    dayDetailFragment = null;
                    hourlyWeatherFragment = null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                viewPager.setVisibility(View.VISIBLE);
                homeOptionLayout.setVisibility(View.VISIBLE);
                showInterstitialEveryThird();

                WeatherUtils.setKeyboardVisible(this, false);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                setSearchBackground(false);
                setTitleText(currentTitle);
                setToolbarIcon(getResources().getDrawable(R.drawable.ic_menu));
                updateLocationButtons();
                homeOptionLayout.setVisibility(View.VISIBLE);
                // Passing false makes the location area and title clickable again.
                setLocationClickableFlag(false);
                if (pagerAdapter != null && viewPager != null) {
                    pagerAdapter.notifyFragment(viewPager.getCurrentItem());
                }
            } else {
                // At the home screen, back first closes an open drawer. Only a back press with the
                // drawer closed starts the exit flow.
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerContainer);
                } else {
                    // A false result opens the exit dialog. A true result starts the 100 ms
                    // polling of exitCheckRunnable.
                    if (!com.tohsoft.lib.a_2.a(this, 1, AppGlobals.exitAdKey,
                            getString(R.string.app_name))) {
                        getSharedPreferences("com.forecast.brisatix.EXIT_APP_PREF", MODE_PRIVATE);
                        onBackExitRequested();
                    } else {
                        scheduleExit();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first check runs 100 ms from now, and exitCheckRunnable re-posts itself until its check
     * passes.
     */
    private void scheduleExit() {
        uiHandler.postDelayed(exitCheckRunnable, 100);
    }

    /**
     * The title area is always enabled. The location icon is shown only in current-location mode.
     */
    private void updateLocationButtons() {
        titleToolbarLayout.setEnabled(true);
        if (preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            locationImage.setEnabled(true);
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
    }

    /**
     * A new dialog is built on each call. The exitDialog field refers to the latest one, which the
     * Yes button dismisses.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_exit_app);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_exit_app_2, null);
        // The shared medium banner is placed into the dialog's ad container, so an exit dialog
        // shows whatever the dialog slot last loaded.
        ViewUtils.addAdToContainer((RelativeLayout) dialogView.findViewById(R.id.ll_ads_container_exit),
                AppGlobals.bannerDialogAd);
        builder.setView(dialogView);

        // Finishing is delayed 150 ms, so the dialog can close before the activity goes.
        builder.setPositiveButton(R.string.btn_yes, (dialog, which) -> {
            exitDialog.dismiss();
            scheduleFinish();
        });

        // No keeps the app open and only cancels the dialog.
        builder.setNegativeButton(R.string.btn_no, (dialog, which) -> {
            dialog.cancel();
        });

        exitDialog = builder.create();
        exitDialog.show();
    }

    private void scheduleFinish() {
        new Handler().postDelayed(() -> finish(), 150);
    }

    /**
     * Also used by the toolbar navigation icon. With fragments stacked it pops one and restores
     * the home screen; otherwise it toggles the drawer.
     */
    public void navigateBack() {
        try {
            if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                this.getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                homeOptionLayout.setVisibility(View.VISIBLE);
                homeImage.setBackgroundResource(backgroundResId);
                WeatherUtils.setKeyboardVisible(this, false);
                // getBackStackEntryCount still counts the entry being popped, since popBackStack
                // is asynchronous. More than 1 means another fragment stays open, so the back
                // arrow stays.
                if (this.getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setToolbarIcon(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setSearchBackground(false);
                    setToolbarIcon(getResources().getDrawable(R.drawable.ic_menu));
                    updateLocationButtons();
                    setTitleText(currentTitle);
                    setLocationClickableFlag(false);
                    homeOptionLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // With no fragments stacked, the toolbar icon opens or closes the drawer.
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    NavigationDrawerFragment.drawerLayout
                            .closeDrawer(NavigationDrawerFragment.drawerContainer);
                } else {
                    NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerContainer);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Item 0 opens the locations screen, online only, with the drawer locked until its result.
        // Item 1 jumps to pager position 1.
        switch (position) {
            case 0:
                if (WeatherUtils.isNetworkConnected(MainActivity.this)) {
                    Intent myLocationIntent = new Intent(MainActivity.this, MyLocationActivity.class);
                    startActivityForResult(myLocationIntent, 110);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkErrorDialog();
                }
                break;
            case 1:
                viewPager.setCurrentItem(1);
                break;
            default:
                break;
        }
    }

    /**
     * Unlike the drawer item, this opens the locations screen without checking the network. It
     * still locks the drawer until the 110 result.
     */
    public void openMyLocation() {
        Intent myLocationIntent = new Intent(MainActivity.this, MyLocationActivity.class);
        startActivityForResult(myLocationIntent, 110);
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * The meaning is inverted: true makes both views unclickable and false makes them clickable.
     * The back handlers pass false to restore taps.
     */
    public void setLocationClickableFlag(boolean clickable) {
        if (clickable) {
            locationLayout.setClickable(false);
            titleToolbarLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleToolbarLayout.setClickable(true);
        }
    }

    // ========================================
    // Ad helpers
    // ========================================

    // Moves the advertisement entry to the end of the list, adding one if missing
    private void ensureAdEntry(ArrayList<Address> addressList) {
        // Only the first advertisement entry found is moved. Trace: [Home, Paris, Ad, Rome]
        // becomes [Home, Paris, Rome, Ad], and a list without one gets a new entry added at the
        // end.
        Address adAddress = null;
        try {
            // A null argument is replaced by a local list the caller never sees, so null input
            // changes nothing outside.
            if (addressList == null) {
                addressList = new ArrayList<>();
            }
            for (int i = 0; i < addressList.size(); ++i) {
                Address item = addressList.get(i);
                if (item.isAdView()) {
                    adAddress = item;
                    // Removing during the loop is fine only because the loop breaks right after.
                    addressList.remove(i);
                    break;
                }
            }
            if (adAddress != null) {
                addressList.add(adAddress);
            } else {
                addressList.add(new Address(
                        getString(R.string.txt_advertisement),
                        true));
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    @Override
    public void onLockScreenChanged(boolean lockScreenOn, String feature) {
        if (lockScreenOn) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    // ========================================
    // Famous cities
    // ========================================

    public void loadFamousCities() {
        // The asset read and the database write run on the I/O scheduler. The result is delivered
        // on the main thread and ignored, and an error is logged.
        Observable.create(emitter -> saveFamousCities(emitter)
        ).subscribeOn(io.reactivex.schedulers.Schedulers.io()
        ).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()
        ).subscribe(result -> ignoreResult((Boolean) result),
                error -> logError(error));
    }

    private void saveFamousCities(ObservableEmitter<Object> emitter) {
        try {
            List<FamousCity> famousCities = ApplicationModules.getInstants().getFamousCities(this);
            // The bundled asset is written only when no famous cities are stored yet, so later
            // launches skip reading the file.
            if (famousCities == null || famousCities.isEmpty()) {
                String json = WeatherUtils.readAssetJson(this, "Famous_Cities");
                GeoPlaceRepository.saveFamousCities(this, json);
            }
            // Emits true whether or not the asset had to be written, since the subscriber ignores
            // the value.
            emitter.onNext(true);
        } catch (Exception e) {
            e.printStackTrace();
            emitter.onError(e);
        }
        emitter.onComplete();
    }

    /**
     * Logs only the message, so the stack trace of a failed famous-city load is not kept.
     */
    private static void logError(Throwable error) {
        DebugLog.loge(error.getMessage());
    }

    private static void ignoreResult(Boolean result) {
    }

    // ========================================
    // Open radar
    // ========================================

    public void openRadar() {
        if (!UtilsLib.isNetworkConnect(getActivityContext())) {
            UtilsLib.showToast(
                    getActivityContext(),
                    getActivityContext().getString(R.string.network_not_found)
            );
            return;
        }
        // Maps the visible pager position to a list index through the adapter before the address
        // is read.
        int selectedIndex = pagerAdapter.getAddressIndex(viewPager.getCurrentItem());
        String address = addresses.get(selectedIndex).getFormatted_address();
        // The last list entry is the advertisement page, so the radar falls back to the first
        // address. For example, with 3 entries an index of 2 becomes 0.
        if (pagerAdapter.getAddressIndex(viewPager.getCurrentItem()) == addresses.size() - 1) {
            address = addresses.get(0).getFormatted_address();
            selectedIndex = 0;
        }
        Intent intent = new Intent(this, RadarActivity.class);
        intent.putExtra("ADDRESS_NAME", address);
        // A current location not detected yet has no coordinates; the map then opens at 0,0.
        if (addresses.get(selectedIndex).getGeometry() != null) {
            intent.putExtra("ADDRESS_LAT", addresses.get(selectedIndex).getGeometry().getLocation().getLat());
            intent.putExtra("ADDRESS_LNG", addresses.get(selectedIndex).getGeometry().getLocation().getLng());
        }
        // Request code 888 returns here. onActivityResult then selects the page named by the radar
        // screen's ADDRESS_NAME extra.
        startActivityForResult(intent, 888);
    }
}
