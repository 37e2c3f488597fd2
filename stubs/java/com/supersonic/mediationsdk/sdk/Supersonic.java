// Stand-in for Supersonic's mediation agent, an ad service. initRewardedVideo reports init
// success and one rewarded video available; showRewardedVideo plays it at once: opened,
// rewarded, closed, in that order. One placement is configured, IAP_Store, with a reward of 100;
// the info of any other name is null, and a show under such a name plays the configured one.
// Interstitials never become ready, since nothing loads them; showInterstitial reports a failed
// show. Listener calls are synchronous.
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;
import android.util.Log;

import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;

public class Supersonic {

    private static final String TAG = "Supersonic";
    private static final Placement PLACEMENT = new Placement("IAP_Store", 100);

    private InterstitialListener interstitialListener;
    private RewardedVideoListener rewardedVideoListener;
    private boolean rewardedVideoInitialized = false;

    Supersonic() {
    }

    public void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public void initRewardedVideo(Activity activity, String appKey, String userId) {
        Log.d(TAG, "initRewardedVideo appKey: " + appKey + " userId: " + userId);
        rewardedVideoInitialized = true;
        if (rewardedVideoListener != null) {
            rewardedVideoListener.onRewardedVideoInitSuccess();
            rewardedVideoListener.onVideoAvailabilityChanged(true);
        }
    }

    public void onResume(Activity activity) {
        Log.d(TAG, "onResume: " + activity);
    }

    public void onPause(Activity activity) {
        Log.d(TAG, "onPause: " + activity);
    }

    public void showRewardedVideo(String placementName) {
        Log.d(TAG, "showRewardedVideo: " + placementName);
        if (rewardedVideoListener == null) {
            return;
        }
        if (!rewardedVideoInitialized) {
            rewardedVideoListener.onRewardedVideoShowFail(new SupersonicError("Rewarded video not initialized"));
            return;
        }
        rewardedVideoListener.onRewardedVideoAdOpened();
        Placement placement = getRewardedVideoPlacementInfo(placementName);
        rewardedVideoListener.onRewardedVideoAdRewarded(placement != null ? placement : PLACEMENT);
        rewardedVideoListener.onRewardedVideoAdClosed();
    }

    public void showInterstitial() {
        Log.d(TAG, "showInterstitial: no interstitial is loaded");
        if (interstitialListener != null) {
            interstitialListener.onInterstitialShowFailed(new SupersonicError("No interstitial loaded"));
        }
    }

    public Placement getRewardedVideoPlacementInfo(String placementName) {
        return PLACEMENT.getPlacementName().equals(placementName) ? PLACEMENT : null;
    }
}
