/*
 * Puts a newly loading medium-rectangle banner for the given ad key into the container, replacing
 * its children; a null container does nothing and requests no ad.
 */
package com.brisatix.weather.forecast.daily.utils;

import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;

/**
 * Fills the pages' ad blocks; each gets a medium banner for its ad key.
 */
public class AdUtils {

    public static void loadNativeAd(ViewGroup container, String adKey) {
        if (container == null) {
            return;
        }
        ViewUtils.addAdToContainer(container, ViewUtils.createMediumBannerAd(container.getContext(), adKey, new AdListener() {
        }));
    }
}
