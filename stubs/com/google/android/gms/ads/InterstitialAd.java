// Stand-in for the ad SDK's interstitial (the ad SDK is not served here and no ad network is
// reached): with no network to wait for, a loaded request makes it loaded; show() shows no ad
// and uses the loaded one up.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
    }
}
