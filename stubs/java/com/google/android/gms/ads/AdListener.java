// Stand-in for AdMob's ad listener: the stand-in InterstitialAd calls onAdLoaded when it loads
// and onAdClosed when a shown ad is dismissed.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }
}
