// Stand-in for Supersonic's mediation agent, an ad service. initRewardedVideo reports init
// success and one rewarded video available; showRewardedVideo plays it at once: opened,
// rewarded, closed, in that order. Every placement gives the one reward amount, 100.
// Interstitials never become ready, since nothing loads them; showInterstitial reports a failed
// show. Listener calls are synchronous.
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;
import android.util.Log;

import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;

public class Supersonic {

    private static final String TAG = "Supersonic";
    private static final int REWARD_AMOUNT = 100;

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
        rewardedVideoListener.onRewardedVideoAdRewarded(getRewardedVideoPlacementInfo(placementName));
        rewardedVideoListener.onRewardedVideoAdClosed();
    }

    public void showInterstitial() {
        Log.d(TAG, "showInterstitial: no interstitial is loaded");
        if (interstitialListener != null) {
            interstitialListener.onInterstitialShowFailed(new SupersonicError("No interstitial loaded"));
        }
    }

    public Placement getRewardedVideoPlacementInfo(String placementName) {
        return new Placement(placementName, REWARD_AMOUNT);
    }
}
