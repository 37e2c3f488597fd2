// Stand-in for AdMob's interstitial, an ad service: loadAd makes it loaded at once and calls
// onAdLoaded; show on a loaded ad shows and dismisses it (onAdClosed), after which it is no
// longer loaded. Listener calls are synchronous.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private static final String TAG = "AdMob";

    private String adUnitId;
    private AdListener adListener;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        Log.d(TAG, "setAdUnitId: " + adUnitId);
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        Log.d(TAG, "loadAd: " + adUnitId);
        loaded = true;
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            Log.d(TAG, "show: no ad loaded");
            return;
        }
        Log.d(TAG, "show: showing and dismissing the ad " + adUnitId);
        loaded = false;
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }
}
