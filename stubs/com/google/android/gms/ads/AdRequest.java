// Stand-in for Google Play Services ads (com.google.android.gms.ads.AdRequest), which no registry
// serves. An ad service, not rebuilt: a request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
