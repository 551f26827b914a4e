// Stand-in for Google Play Services ads (com.google.android.gms.ads.AdListener), which no registry
// serves. An ad service, not rebuilt: the callbacks the app overrides, doing nothing by default.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
