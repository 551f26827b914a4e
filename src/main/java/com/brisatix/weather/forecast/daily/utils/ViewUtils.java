/*
 * Creates AdMob banner, medium-rectangle and interstitial ads, and places banners into layouts.
 * Every create method sets the size or unit id and the listener, then starts loading at once. The
 * returned ad is therefore already requesting, and its listener hears the load result. AdUtils
 * hands the banners to addAdToContainer for the pages' ad blocks.
 */
package com.brisatix.weather.forecast.daily.utils;

import android.content.Context;
import android.view.ViewGroup;

import com.forecast.brisatix.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Builds and places the app's ads.
 */
public class ViewUtils {

    public static AdView createBannerAd(Context context, String adUnitId, AdListener listener) {
        return createAdView(context, adUnitId, AdSize.BANNER, listener);
    }

    public static AdView createMediumBannerAd(Context context, String adUnitId, AdListener listener) {
        return createAdView(context, adUnitId, AdSize.MEDIUM_RECTANGLE, listener);
    }

    /**
     * The main banner, as the radar screen shows it.
     */
    public static AdView loadBannerAd(Context context, AdListener listener) {
        return createBannerAd(context, context.getString(R.string.banner_id_main), listener);
    }

    private static AdView createAdView(Context context, String adUnitId, AdSize adSize, AdListener listener) {
        AdView adView = new AdView(context);
        // Size and unit id have to be set before loadAd, because the SDK refuses to load an AdView
        // without them.
        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(listener);
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    public static InterstitialAd createInterstitialAd(Context context, String adUnitId, AdListener listener) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(listener);
        // This only starts the load; the caller shows the ad later, once the listener reports it
        // loaded.
        interstitialAd.loadAd(new AdRequest.Builder().build());
        return interstitialAd;
    }

    /**
     * Shows a shared ad view in the container, taking it out of the layout that held it before.
     */
    public static void addAdToContainer(ViewGroup container, AdView adView) {
        if (container == null || adView == null) {
            return;
        }
        // A view can have only one parent, and adding it while it is still attached elsewhere
        // throws IllegalStateException.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        // Clears whatever the container held, such as an earlier ad, so it ends up holding exactly
        // this one.
        container.removeAllViews();
        container.addView(adView);
    }
}
