/*
 * Shows a full-screen weather lock screen as a system window drawn over other apps, from a started
 * service rather than an activity. onCreate checks overlay permission and adds the windows, then
 * binds the views, shows the cached weather and asks the network for fresh data, whose reply is
 * parsed, saved and shown through the same showWeather path. A ViewPager of weather pages sits
 * inside a SwipeLayout whose swipe direction follows the current page. A full swipe and the action
 * icons, some only under conditions, end the service through stopSelf plus a direct onDestroy call
 * that removes the windows.
 */
package com.brisatix.weather.forecast.daily.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.swipe.SwipeLayout;
import com.brisatix.weather.forecast.daily.BaseApplication;
import com.brisatix.weather.forecast.daily.MainActivity;
import com.brisatix.weather.forecast.daily.adapters.LockScreenPagerAdapter;
import com.brisatix.weather.forecast.daily.utils.NotificationChecker;
import com.brisatix.weather.forecast.daily.utils.ShareUtils;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.database.ApplicationModules;
import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.brisatix.weather.forecast.daily.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.daily.network.RequestCallback;
import com.brisatix.weather.forecast.daily.network.RequestType;
import com.brisatix.weather.forecast.daily.network.WeatherDataLoader;
import com.brisatix.weather.forecast.daily.weather.listeners.ItemActionListener;
import com.brisatix.weather.forecast.daily.weather.indicator.ActionListener;
import com.brisatix.weather.forecast.daily.weather.indicator.CirclePageIndicatorLockScreen;
import com.brisatix.weather.forecast.daily.weather.kenburnsview.KenBurnsView;
import com.forecast.brisatix.R;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;

import java.util.List;

public class LockScreen extends Service implements Response.ErrorListener, LockScreenPagerAdapter.LockScreenCallback, RequestCallback, ItemActionListener, ActionListener {
    private Context context;
    private View overlayView;
    private WindowManager windowManager;
    private View contentView;
    private KenBurnsView backgroundView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Starts as an empty Address with no geometry, so refreshWeather requests nothing until a
     * saved address is found.
     */
    private Address address = new Address();
    private WeatherEntity weatherEntity;
    /**
     * Preference key for an int flag; a value of 1 or more means the settings page has already
     * been opened once.
     */
    private final String overlayFlagKey = "FLAG_GRANT_OVERLAY_PERMISSION";
    private CirclePageIndicatorLockScreen pageIndicator;
    private NotificationChecker notificationChecker;
    private LockScreenPagerAdapter pagerAdapter;
    private SwipeLayout swipeLayout;
    private ViewPager viewPager;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    /**
     * An unset flag reads as 0, which counts as not set.
     */
    private boolean isOverlayFlagSet() {
        int retValue = SharedPreference.getInt(context, overlayFlagKey, 0);
        return retValue >= 1;
    }

    /**
     * On API 23+ without overlay permission, the first call opens the system settings page and
     * records the flag. A later call with the flag set and still no permission turns the lock
     * screen off and broadcasts unlock. Returns true only when the windows were added.
     */
    public boolean ensureOverlayPermission() {
        // Below API 23 the windows are added without a check here; addOverlayViews still checks
        // the permission itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!RuntimePermissions.checkOverlayPermission(this)) {
                if (isOverlayFlagSet()) {
                    preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                    if (WeatherUtils.isServiceRunning(context, LockScreen.class)) {
                        context.stopService(new Intent(context, LockScreen.class));
                    }
                    sendBroadcast(new Intent("com.forecast.brisatix.unlock"));
                    return false;
                }
                Uri uri = Uri.parse("package:" + getPackageName());
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                // The flag is written after the settings page opens, so the next start sees it set
                // and, if permission is still missing, turns the lock screen off instead of asking
                // again.
                SharedPreference.setInt(context, overlayFlagKey, 1);
                return false;
            }

            return addOverlayViews();
        }

        return addOverlayViews();
    }

    /**
     * Adds two windows: a zero-size empty overlay and the full-screen content. Errors are printed
     * and give false, so the service ends as without permission.
     */
    public boolean addOverlayViews() {
        if (RuntimePermissions.checkOverlayPermission(this)) {
            try {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        0,
                        0,
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                // The zero-size window has overlay type and no focus, so it shows nothing and does
                // not take input focus.
                wm.addView(overlayView, params);

                // The content window fills the screen; FLAG_NOT_TOUCH_MODAL lets touches outside
                // it pass to windows behind, and FLAG_WATCH_OUTSIDE_TOUCH reports them.
                WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);

                windowManager.addView(contentView, localLayoutParams);
                return true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void onCreate() {
        super.onCreate();

        context = this;
        notificationChecker = new NotificationChecker(context);

        overlayView = new View(this);

        windowManager = ((WindowManager) getSystemService(WINDOW_SERVICE));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent because the view becomes the root of its own window.
        contentView = inflater.inflate(R.layout.activity_lock_screen, null);

        // Nothing is bound or loaded unless both windows were added.
        if (ensureOverlayPermission()) {
            bindViews();

            // The last saved weather is shown first so the screen has content before the network
            // reply; it may be null, which showWeather handles with an empty adapter.
            weatherEntity = (WeatherEntity) PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER", new com.google.gson.reflect.TypeToken<WeatherEntity>() {
            }.getType(), context);

            showWeather(weatherEntity);

            refreshWeather();

            int currentApiVersion = android.os.Build.VERSION.SDK_INT;
            // Between Honeycomb and Ice Cream Sandwich only the status bar can be hidden; from
            // then on the immersive-sticky flags hide the navigation bar and lay the content out
            // behind the system bars.
            if (currentApiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB && currentApiVersion < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                contentView.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
            }
            else if (currentApiVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

            }

        }
        else {
            // Without overlay permission, or when a window cannot be added, nothing is shown and
            // the service ends.
            stopSelf();
        }

    }

    private void bindViews() {
        swipeLayout = (SwipeLayout) contentView.findViewById(R.id.view_main_lock_screen);
        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.swipe_refresh_lock_screen);
        viewPager = (ViewPager) contentView.findViewById(R.id.viewpager_lock_screen);
        backgroundView = (KenBurnsView) contentView.findViewById(R.id.iv_bg_lock_screen);

        pageIndicator = (CirclePageIndicatorLockScreen) contentView.findViewById(R.id.indicator_lock);
        // Converts the 5 dp dot radius to pixels: at density 2.0 it is 10 px.
        final float density = getResources().getDisplayMetrics().density;

        pageIndicator.setRadius(5 * density);
        // The pull gesture is disabled, so the listener takes effect only while the layout is
        // enabled; the layout mainly shows the spinner that refreshWeather sets and clears.
        refreshLayout.setEnabled(false);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshWeather();
            }
        });
        // Consuming every touch keeps taps on the dots from moving the pager.
        pageIndicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Page 0 is shown first, so the left-edge swipe is set up to match it.
        configureLeftSwipe();

        // Added once here, since showWeather runs again after each refresh.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Switches the swipe direction whenever a new page is selected.
                updateSwipeMode();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {

            @Override
            public void onOpen(SwipeLayout layout) {
                // A fully opened swipe dismisses the lock screen.
                closeLockScreen();
            }

            @Override
            public void onStartOpen(SwipeLayout layout) {

            }

            @Override
            public void onUpdate(SwipeLayout layout, int sx, int x) {
                // Fades the pages as the drag grows: 0 px gives alpha 1, 150 px gives 0.5, 300 px
                // gives 0.
                viewPager.setAlpha((300 - Math.abs(sx)) / 300f);
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float leftOffset, float topOffset) {

            }

            @Override
            public void onStartClose(SwipeLayout layout) {

            }

            @Override
            public void onClose(SwipeLayout layout) {
                // Restores full opacity when the drag springs back.
                viewPager.setAlpha(1f);
            }
        });
    }

    /**
     * Both configure methods register img_background as the drag view for one edge and enable only
     * that direction, pulling the view out beside the content.
     */
    private void configureLeftSwipe() {

        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);

        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.img_background));

        swipeLayout.setLeftSwipeEnabled(true);
        swipeLayout.setRightSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
        swipeLayout.setTopSwipeEnabled(false);
    }

    private void configureRightSwipe() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);

        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.img_background));

        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setRightSwipeEnabled(true);
        swipeLayout.setTopSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
    }

    /**
     * Called by the adapter so a touch inside a page is not taken over by the swipe layout.
     */
    @Override
    public void disallowSwipeIntercept() {
        if (swipeLayout != null) {
            DebugLog.loge("");
            swipeLayout.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Page 0 swipes from the left and page 1 from the right; any other page keeps the last
     * setting.
     */
    private void updateSwipeMode() {
        if (viewPager.getCurrentItem() == 0) {
            configureLeftSwipe();
        }
        else if (viewPager.getCurrentItem() == 1) {
            configureRightSwipe();
        }
    }


    private void refreshWeather() {
        // The spinner is set before any checks; the no-network branch or the request callbacks
        // clear it.
        refreshLayout.setRefreshing(true);
        // The first saved address wins; with none saved, the previous address, possibly the empty
        // initial one, is kept.
        List<Address> addresses = ApplicationModules.getAddressList(context);
        if (addresses != null && !addresses.isEmpty()) {
            address = addresses.get(0);
        }

        // Without coordinates no request is sent.
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            if (!WeatherUtils.isNetworkConnected(this)) {
                Toast.makeText(this, getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
                refreshLayout.setRefreshing(false);
            } else {
                // The reply comes back tagged LOCK_WEATHER to onRequestSucceeded; the failure
                // callbacks only stop the spinner.
                new WeatherDataLoader(RequestType.LOCK_WEATHER, this).getWeatherData(address.getGeometry().getLocation().getLat(),
                        address.getGeometry().getLocation().getLng(), 0L);
            }
        }

    }

    @Override
    public void onViewClick(View v, boolean isDown) {
        Intent mainIntent;
        switch (v.getId()) {
            case R.id.iv_unlock:
                // Calling onDestroy directly removes the windows at once instead of waiting for
                // the system to destroy the service.
                stopSelf();
                onDestroy();
                break;
            case R.id.tvDoneLock:
                // Done closes and broadcasts unlock only when the lock-screen setting is off; with
                // it on, the tap does nothing.
                if (!preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                    stopSelf();
                    onDestroy();
                    sendBroadcast(new Intent("com.forecast.brisatix.unlock"));
                }
                break;
            case R.id.iv_camera_lock:
                // If the app is not running, its launch intent starts it; if it is running but
                // BaseApplication reports it is not initialized, MainActivity is finished and
                // restarted in a cleared task. The lock screen closes in every case.
                if (!WeatherUtils.isAppRunning(context, "com.forecast.brisatix")) {
                    Intent intent = getPackageManager().getLaunchIntentForPackage("com.forecast.brisatix");
                    if (intent != null) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
                else if (!BaseApplication.isInitialized()) {
                    MainActivity.getInstance().finish();
                    mainIntent = new Intent(this, MainActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mainIntent);

                }
                stopSelf();
                onDestroy();
                break;
            case R.id.iv_rate_details_lock:
                // The lock screen closes before the rating or sharing screen opens.
                stopSelf();
                onDestroy();
                ShareUtils.rateApp(context);
                break;
            case R.id.iv_share_details_lock:
                stopSelf();
                onDestroy();
                ShareUtils.shareApp(context);
                break;
        }
    }

    public void onDestroy() {
        try {
            if (contentView != null && windowManager != null) {
                // The zero-size overlay goes first: it is added before the content, so it may be
                // the only window attached.
                windowManager.removeView(overlayView);
                windowManager.removeView(contentView);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The adapter exists only after showWeather; its time receiver and notifier registrations
        // are released here.
        if (pagerAdapter != null) {
            pagerAdapter.unregisterTimeReceiver();
        }
        super.onDestroy();

    }

    /**
     * Binding is not supported; the service is only started.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onRequestSucceeded(final RequestType requestType, final String response,
                                   final String extraData) {
        // Only LOCK_WEATHER replies are handled; the spinner is stopped both before and after
        // parsing.
        if (requestType.equals(RequestType.LOCK_WEATHER)) {
            refreshLayout.setRefreshing(false);
            // A null parse result leaves the earlier weather on screen.
            weatherEntity = WeatherUtils.parseWeather(response);
            if (weatherEntity != null) {
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weatherEntity.setAddressFormatted(address.getFormatted_address());
                    // The weather is saved under a "lat,lng" key built from the plain double text,
                    // for example "21.03,105.85".
                    String latlng = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                    ApplicationModules.getInstants().saveWeatherData(this, latlng, weatherEntity);
                }
                showWeather(weatherEntity);
            }

            refreshLayout.setRefreshing(false);
        }

    }

    /**
     * The adapter is built once, from the first call's data or from nulls when nothing is cached;
     * later calls only push the new entity through updateViews, which also accepts null.
     */
    private void showWeather(WeatherEntity weatherEntity) {
        if (weatherEntity != null) {
            // The background image is chosen from the current-conditions icon.
            backgroundView.setImageResource(WeatherUtils.getBackgroundResource(weatherEntity.getCurrently().
                    getIcon()));
            String addressName = weatherEntity.getAddressFormatted();
            if (pagerAdapter == null) {
                pagerAdapter = new LockScreenPagerAdapter(
                        this,
                        weatherEntity,
                        addressName,
                        this, this, this,
                        notificationChecker, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }

        }
        else {
            if (pagerAdapter == null) {
                pagerAdapter = new LockScreenPagerAdapter(
                        this,
                        null,
                        null,
                        this, this, this,
                        notificationChecker, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);

            }
        }
        pagerAdapter.updateViews(weatherEntity);
    }

    /**
     * Failures only stop the spinner; the weather already shown stays.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onRequestFailed(RequestType requestType, int errorCode, String error) {
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void disallowPagerIntercept() {
        // Called by the adapter so horizontal drags inside a page are not taken by the pager.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void closeLockScreen() {
        // Uses the same teardown as the unlock icon.
        stopSelf();
        onDestroy();
    }
}
