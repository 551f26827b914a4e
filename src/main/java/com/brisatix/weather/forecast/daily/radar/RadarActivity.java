/*
 * Shows a web radar map in a WebView, centred on coordinates from the launching intent, with a
 * drop-down menu for switching overlay layers and an optional banner ad. onCreate reads the saved
 * radar type and the intent extras before it builds the presenter and the page URL, because both
 * use them. Later changes of layer, metric or location reach the loaded page as javascript: URLs
 * that call its W object. A progress overlay hides the map until the first page finishes. A
 * Handler shared by the page callbacks runs a 90-second loading timeout and the reveal, and
 * onDestroy clears both.
 */
package com.brisatix.weather.forecast.daily.radar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brisatix.weather.forecast.daily.FeatureFlags;
import com.brisatix.weather.forecast.daily.activities.BaseActivity;
import com.brisatix.weather.forecast.daily.utils.ViewUtils;
import com.brisatix.weather.forecast.daily.utils.radar.RadarUtils;
import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.models.AppSettings;
import com.brisatix.weather.forecast.daily.models.radar.RadarType;
import com.brisatix.weather.forecast.daily.radar.dropmenu.DropMenuView;
import com.brisatix.weather.forecast.daily.weather.AppGlobals;
import com.forecast.brisatix.R;
import com.google.android.gms.ads.AdListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class RadarActivity extends BaseActivity implements RadarView {

    /**
     * Set to this activity in onCreate.
     */
    private Context context;
    /**
     * Null when the intent has no ADDRESS_NAME extra. It is passed to the presenter.
     */
    private String addressName;

    @BindView(R.id.view_title_radar)
    LinearLayout viewTitleRadar;

    @BindView(R.id.tv_address_radar)
    TextView tvAddressRadar;

    @BindView(R.id.btn_radar_reload)
    ImageView btnRadarReload;

    @BindView(R.id.btn_radar_gift)
    ImageView btnRadarGift;

    @BindView(R.id.btn_drop_menu_radar)
    LinearLayout btnDropMenuRadar;

    @BindView(R.id.tv_type_radar)
    TextView tvTypeRadar;

    @BindView(R.id.iv_drop_menu)
    ImageView ivDropMenu;

    @BindView(R.id.iv_close_radar)
    ImageView ivCloseRadar;

    @BindView(R.id.fr_drop_menu_radar)
    FrameLayout frDropMenuRadar;

    @BindView(R.id.btn_back_radar)
    LinearLayout btnBackRadar;

    @BindView(R.id.web_view_radar)
    WebView webViewRadar;

    @BindView(R.id.rl_progress)
    RelativeLayout rlProgress;

    @BindView(R.id.tv_progress)
    TextView tvProgress;

    @BindView(R.id.ll_ads_radar)
    LinearLayout llAdsRadar;

    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    @BindView(R.id.rl_content_radar)
    RelativeLayout rlContentRadar;

    /**
     * A new menu view is created each time the menu opens, and hideDropMenu removes it again.
     */
    private DropMenuView radarMenuView;

    private RadarPresenter radarPresenter;

    /**
     * Created on first use by startLoadingTimeout or onPageFinished. It carries both the timeout
     * and the reveal of the map.
     */
    private Handler handler;
    /**
     * Open or closed state of the drop-down menu. onRadarTypeSelected also resets it because it
     * closes the menu itself.
     */
    private boolean isMenuOpen = false;
    /**
     * Becomes true at the first page finish and is never reset, so only the first load hides the
     * map behind the progress overlay.
     */
    private boolean hasPageFinished = false;

    /**
     * Stays 0.0 unless the intent supplies coordinates, and updateLocation changes it.
     */
    private double latitude = 0.0, longitude = 0.0;
    /**
     * onCreate replaces this with the saved preference. A menu choice changes only this field, and
     * this class does not save it back.
     */
    private String radarType = RadarUtils.DEFAULT_RADAR_TYPE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        ButterKnife.bind(this);

        context = this;

        // This must run before loadRadarWebView so that the first URL already uses the saved
        // overlay.
        radarType = PreferenceHelper.getRadarType(context);
        // This must run before the presenter is built, because the presenter takes the address and
        // coordinates.
        readIntentExtras();

        radarPresenter = new RadarPresenter(context, addressName, latitude, longitude);
        radarPresenter.attachView(this);
        radarPresenter.refresh();

        loadAds();

        loadRadarWebView();

        tvTypeRadar.setText(RadarUtils.getTitle(context, radarType));
    }


    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        // Coordinates are read only when ADDRESS_NAME is present. A missing coordinate extra still
        // falls back to 0.0.
        if (extras != null) {
            if (extras.containsKey("ADDRESS_NAME")) {
                addressName = getIntent().getStringExtra("ADDRESS_NAME");
                latitude = getIntent().getDoubleExtra("ADDRESS_LAT", 0.0);
                longitude = getIntent().getDoubleExtra("ADDRESS_LNG", 0.0);
            }
        }
    }

    @OnClick(R.id.btn_back_radar)
    void onBack() {
        onBackPressed();
    }

    @OnClick(R.id.btn_radar_reload)
    void onReload() {
        // Re-centres the map on the current coordinates and reapplies the overlay through
        // JavaScript instead of reloading the page.
        updateLocation(latitude, longitude);
    }

    @OnClick({R.id.btn_drop_menu_radar, R.id.iv_close_radar})
    void onShowMenuRadarOverlayType() {
        toggleDropMenu();
    }

    private void toggleDropMenu() {
        // Network is checked only when opening, so the menu can always be closed even offline.
        if (!isMenuOpen && !UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        isMenuOpen = !isMenuOpen;
        if (isMenuOpen) {
            showDropMenu();
        } else {
            hideDropMenu();
        }
    }

    private void showDropMenu() {
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);
        if (frDropMenuRadar != null) {
            // The menu receives this activity as its second argument.
            radarMenuView = new DropMenuView(getActivityContext(), this);
            frDropMenuRadar.addView(radarMenuView);
        }
    }

    private void hideDropMenu() {
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.btn_radar_gift)
    void onShowGift() {
    }

    @Override
    public void onRadarTypeSelected(RadarType radarItem) {
        // The flag is reset here because the menu closes without going through toggleDropMenu.
        // Otherwise the next tap would try to hide it again.
        isMenuOpen = false;
        tvTypeRadar.setText(radarItem.title);
        hideDropMenu();
        radarType = radarItem.type;
        changeOverlayLayer(radarItem.type);
    }

    void changeOverlayLayer(String layerName) {
        // Builds a call such as W.store.set('overlay', '<key>') with the overlay key from
        // RadarUtils placed inside single quotes.
        String js = "W.store.set('overlay', '" + RadarUtils.getOverlayKey(layerName) + "')";
        webViewRadar.loadUrl("javascript:" + js);
        DebugLog.loge("changeLayer\n" + js);
        // The metric is reapplied after every layer switch.
        changeOverlayMetric(layerName);
    }

    void changeOverlayMetric(String type) {
        String metricUnit = RadarUtils.getMetricUnit(getActivityContext(), type);
        // Types with an empty metric unit get no setMetric call.
        if (metricUnit.isEmpty()) return;
        String js = "W.overlays." + RadarUtils.getOverlayKey(type) + ".setMetric('" + metricUnit + "')";
        webViewRadar.loadUrl("javascript:" + js);
        DebugLog.loge("changeMetric:\n" + js);
    }

    @Override
    public void showTitle(String title) {
        tvAddressRadar.setText(title);
        // The type title comes from the saved preference, not from the radarType field.
        tvTypeRadar.setText(RadarUtils.getTitle(context, PreferenceHelper.getRadarType(context)));
    }

    @Override
    public void showSettings(AppSettings settings) {

    }

    public void updateLocation(double lat, double lng) {
        try {
            latitude = lat;
            longitude = lng;

            // For example, lat 10.5 and lng 20.25 give W.maps.setView([10.5,20.25]) through the
            // default conversion of double to text.
            String js = "W.maps.setView([" + lat + "," + lng + "])";

            webViewRadar.loadUrl("javascript:" + js);

            // Puts the current radarType layer and its metric back after moving the map.
            changeOverlayLayer(radarType);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    public void loadRadarWebView() {
        // With no extras the URL carries lat=0.0 and lng=0.0. The RadarUtils suffix for the type
        // is appended directly after the overlay key.
        String uri = "https://radar.example/en/radar-mobile?" +
                "lat=" + String.valueOf(latitude) + "&" +
                "lng=" + String.valueOf(longitude) + "&" +
                "overlay=" + RadarUtils.getOverlayKey(radarType) + RadarUtils.getUrlSuffix(getActivityContext(), radarType);

        // JavaScript must be enabled for the page and for the later javascript: calls that switch
        // layers and move the map.
        webViewRadar.getSettings().setJavaScriptEnabled(true);
        webViewRadar.loadUrl(uri);

        webViewRadar.setBackgroundColor(Color.TRANSPARENT);
        webViewRadar.getSettings().setSupportZoom(true);
        webViewRadar.getSettings().setAllowContentAccess(true);

        try {
            webViewRadar.onResume();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        webViewRadar.setWebChromeClient(new WebChromeClient() {
            @Override
            @SuppressLint("DefaultLocale")
            public void onProgressChanged(WebView view, final int progress) {
                try {
                    // A progress of 42 is shown as "42%", and %% writes the literal percent sign.
                    tvProgress.setText(String.format("%d%%", progress));
                } catch (Exception ex) {
                }
            }
        });
        webViewRadar.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Until the first page finishes, the map stays hidden behind the progress overlay;
                // later page starts leave it shown. Every page start restarts the timeout.
                if (!hasPageFinished) {
                    webViewRadar.setVisibility(View.INVISIBLE);
                    rlProgress.setVisibility(View.VISIBLE);
                }

                // Each page start cancels any pending timeout and starts a fresh 90-second one.
                startLoadingTimeout();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                try {
                    // The handler is created here if no timeout has created it yet.
                    if (handler == null) {
                        handler = new Handler();
                    }
                    // A finished page cancels the loading timeout.
                    handler.removeCallbacks(stopLoadingRunnable);
                } catch (Exception ex) {
                }

                if (hasPageFinished == false) {
                    hasPageFinished = true;
                    // The reveal is posted with no delay, so it runs on the handler's thread after
                    // this callback returns. onDestroy can remove it if it has not run yet.
                    handler.postDelayed(() -> {
                        showWebView();
                    }, 0);
                }
            }

            private void showWebView() {
                // The overlay and the map change together, so the map is never shown while the
                // overlay still covers it.
                if (rlProgress != null) {
                    rlProgress.setVisibility(View.GONE);
                    webViewRadar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                DebugLog.loge("");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                DebugLog.loge("");
            }
        });
    }

    /**
     * Stops loading and hides the progress overlay without changing the WebView's visibility. If
     * the first page never finished, the map stays invisible.
     */
    Runnable stopLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            if (webViewRadar != null) {
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
            }
        }
    };

    private void startLoadingTimeout() {
        if (handler == null) {
            handler = new Handler();
        }
        // Always cancel the previous loading timeout.
        handler.removeCallbacks(stopLoadingRunnable);
        // Start new timeout count.
        int TIMEOUT_LOADING = 90000; // ( 1 min 30 sec : 90 sec)
        // 90000 ms. Only a page finish or onDestroy cancels it.
        handler.postDelayed(stopLoadingRunnable, TIMEOUT_LOADING);
    }

    public void loadAds() {
        // The gift button is hidden in every case, with or without ads.
        btnRadarGift.setVisibility(View.GONE);

        // The banner is built only when the feature flag is on and a network connection exists.
        // Otherwise the ad container is left empty.
        if (FeatureFlags.adsEnabled
                && UtilsLib.isNetworkConnect(context)) {

            // The banner is stored in the static AppGlobals.radarBannerAd, so each call replaces any previous
            // instance; onDestroy clears it.
            AppGlobals.radarBannerAd = ViewUtils.loadBannerAd(getActivityContext(), new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // The null checks cover a callback that arrives after onDestroy has cleared
                    // the field.
                    if (AppGlobals.radarBannerAd != null) {
                        AppGlobals.radarBannerAd.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (AppGlobals.radarBannerAd != null) {
                        AppGlobals.radarBannerAd.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Adds the banner that was just stored in AppGlobals to this screen's container.
            ViewUtils.addAdToContainer(llAdsRadar, AppGlobals.radarBannerAd);
        }
    }

    @Override
    protected void onDestroy() {
        // The pending timeout and reveal would keep this activity alive; the static banner holds
        // its context.
        if (handler != null) {
            // Passing null removes every pending callback and message on the handler, so both the
            // timeout and the reveal are cancelled.
            handler.removeCallbacksAndMessages(null);
        }
        AppGlobals.radarBannerAd = null;
        // The three calls share one try block, and super.onDestroy runs whether or not they throw.
        try {
            webViewRadar.stopLoading();
            webViewRadar.destroy();
            radarPresenter.detachView();
        } catch (Exception ex) {
        }
        super.onDestroy();
    }
}
