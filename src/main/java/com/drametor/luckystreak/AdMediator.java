/*
 * Connects two ad sources for the app, an AdMob interstitial and the Supersonic mediation agent,
 * which supplies rewarded videos and its own interstitials. Rewarded-video availability and views
 * are reported to the in-app web client as JSON "store" messages. onCreate must run first: it sets
 * the static _inst, creates the Supersonic agent with this object as both listeners, and starts
 * the first AdMob load. initRewardVideos starts rewarded videos once, and the Supersonic callbacks
 * then update static ready flags and the reward amount, which sendAdAvailableState and
 * playFreeCoinAd read. initRewardVideos, playFreeCoinAd and the AdMob show path post their SDK
 * calls to FullscreenActivity's UI thread.
 */
package com.drametor.luckystreak;

import android.util.Log;

import com.drametor.luckystreak.debug.Debug;
import com.drametor.luckystreak.utils.StringUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.supersonic.adapters.adcolony.AdColonyConfig;
import com.supersonic.mediationsdk.integration.IntegrationHelper;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;
import com.supersonic.mediationsdk.sdk.InterstitialListener;
import com.supersonic.mediationsdk.sdk.RewardedVideoListener;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

import org.json.JSONObject;

public class AdMediator implements InterstitialListener,
    RewardedVideoListener {

  private static String TAG = "C2G_Ad";
  /**
   * Set by onInterstitialReady and cleared by onInterstitialClose; playFreeCoinAd shows a
   * Supersonic interstitial only when this is true and no rewarded video is ready.
   */
  private static boolean _interstitialAdReady = false;
  /**
   * Static, so any later initRewardVideos call only resends the current state and does not
   * initialise again.
   */
  private static boolean _rewardsInitialized = false;
  /**
   * Holds the last value from onVideoAvailabilityChanged and is sent to the web client as isReady.
   */
  private static boolean _rewardAdReady = false;
  /**
   * Reward amount of the placement named by _placementName, refreshed on each availability change;
   * it keeps its previous value when that placement is not found, and is 0 before the first lookup
   * succeeds.
   */
  private static int _rewardAmount = 0;
  /**
   * Shared between showing and reward reporting; each rewarded video shown by playFreeCoinAd
   * overwrites it, and later availability lookups use that placement too.
   */
  private static String _placementName = "IAP_Store";

  /**
   * Both SDK setups use FullscreenActivity._inst as their Context, so it must be set before this
   * runs; isDebug selects integration validation and the AdMob debug ad unit.
   */
  public void onCreate(final boolean isDebug) {
    // Set before any SDK setup, so the static AdMob_ShowInterstitial can reach this instance.
    _inst = this;

    //
    // Supersonic Media
    //
    {
      // Use this for integration validation
      if (isDebug) {
        IntegrationHelper.validateIntegration(FullscreenActivity._inst);
      }
      // custom params to pass to rewarded videos
      AdColonyConfig.getConfigObj()
          .setRVClientOptions("version:" + BuildConfig.VERSION_NAME + ",store:" + BuildConfig.FLAVOR_store);

      // SupersonicFactory create a Supersonic instance
      this.mMediationAgent = SupersonicFactory.getInstance();

      // set the Supersonic listener
      // INTERSTITIAL
      this.mMediationAgent.setInterstitialListener(this);
      // REWARDED VIDEO
      this.mMediationAgent.setRewardedVideoListener(this);
      // Kept for initRewardVideos, which hands it to initRewardedVideo later.
      this._appKey = FullscreenActivity._inst
          .getString(R.string.supersonic_appid);
    }

    //
    // AdMob
    //
    {
      // An AdMob setup failure is only logged, so the Supersonic setup above stays in place.
      try {
        _mAdMob_InterstitialAd = new InterstitialAd(FullscreenActivity._inst);
        if (isDebug) {
          _mAdMob_InterstitialAd.setAdUnitId(FullscreenActivity._inst
              .getString(R.string.admob_ad_debug_id));
        }
        else {
          _mAdMob_InterstitialAd.setAdUnitId(FullscreenActivity._inst
              .getString(R.string.admob_ad_live_id));
        }

        _mAdMob_InterstitialAd.setAdListener(new AdListener() {
          @Override
          public void onAdClosed() {
            // Reload for next go around
            adMob_ReqInterstitial();
            // Counts interstitials as they close; AdMob_ShowInterstitialAdIfLoaded compares this
            // count with its cap.
            ++AdMediator.this._mAdMob_InterstitialsShown;
          }

          @Override
          public void onAdLoaded() {
            Log.d(TAG, "AdMob ad loaded");
          }

        });

        // The first load is requested right away so that an ad may already be loaded when the
        // first show request arrives.
        adMob_ReqInterstitial();

      } catch (Exception e) {
        Log.e(TAG, "onCreate: AdMob failed" + e.toString());
      }
    }
  }

  /**
   * Builds a plain request with no extra options; it runs at startup and again after each close.
   */
  private void adMob_ReqInterstitial() {
    AdRequest.Builder builder = new AdRequest.Builder();
    _mAdMob_InterstitialAd.loadAd(builder.build());
  }

  /**
   * Only incremented, never reset, so the cap applies to this instance's whole lifetime.
   */
  private int _mAdMob_InterstitialsShown = 0;
  InterstitialAd _mAdMob_InterstitialAd;

  private Supersonic mMediationAgent;

  private String _appKey;

  private static AdMediator _inst;

  /**
   * Static entry point that relies on onCreate having set _inst.
   */
  public static void AdMob_ShowInterstitial(int maxAdCount) {
    _inst.AdMob_ShowInterstitialAdIfLoaded(maxAdCount);
  }

  /**
   * Example: with maxCount 3 and three interstitials already closed, 3 >= 3, so nothing is shown;
   * with maxCount 0 nothing is ever shown. An ad that is still loading is skipped, not queued.
   */
  public void AdMob_ShowInterstitialAdIfLoaded(final int maxCount) {
    if (this._mAdMob_InterstitialsShown >= maxCount) {
      Log.d(TAG, "AdMob_ShowInterstitialAdIfLoaded: maxCount reached");
    }
    else {
      FullscreenActivity._inst.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (_mAdMob_InterstitialAd.isLoaded()) {
            Log.d(TAG, "AdMob_ShowInterstitialAdIfLoaded: showing ad");
            _mAdMob_InterstitialAd.show();
          }
          else {
            Log.d(TAG, "AdMob_ShowInterstitialAdIfLoaded: ad not yet loaded");
          }
        }
      });
    }
  }

  /**
   * The static flag is set before the posted init runs, so a repeat call only resends
   * availability; the flag also stays set when initRewardedVideo throws.
   */
  public void initRewardVideos(final String userId) {
    if (_rewardsInitialized) {
      Log.w(TAG, "initRewardVideos already initialized");
      sendAdAvailableState();
    }
    else {
      _rewardsInitialized = true;
      Log.d(TAG, "initRewardVideos app: " + this._appKey + " user: " + userId);
      FullscreenActivity._inst.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            AdMediator.this.mMediationAgent.initRewardedVideo(
                FullscreenActivity._inst, AdMediator.this._appKey, userId);
          } catch (Exception e) {
            Log.e(TAG, "initRewardVideos: " + e.toString());
          }
        }
      });
    }
  }

  /**
   * Forwards the activity lifecycle to the Supersonic agent; the null check covers calls made
   * before onCreate has created it.
   */
  public void onResume() {
    if (mMediationAgent != null) {
      this.mMediationAgent.onResume(FullscreenActivity._inst);
    }
  }

  public void onPause() {
    if (mMediationAgent != null) {
      this.mMediationAgent.onPause(FullscreenActivity._inst);
    }
  }

  /**
   * Example: after an availability change to true with a placement reward of 10, it sends isReady
   * true with rewards 10.
   */
  public void sendAdAvailableState() {
    try {
      JSONObject jObj = new JSONObject();
      jObj.put("action", "store");
      jObj.put("endpoint", "adReady");
      jObj.put("isReady", _rewardAdReady);
      jObj.put("rewards", _rewardAmount);
      InAppBrowser.sendJS(InAppBrowser.jsCmd.eStoreResponse, jObj);
    } catch (Exception e) {
      Log.e(TAG, "Error sending adReward to client: " + e);
    }
  }

  /**
   * A rewarded video takes priority over a Supersonic interstitial; when neither flag is set,
   * nothing is shown and no reply is sent to the web client.
   */
  public void playFreeCoinAd(final JSONObject jObj) {
    FullscreenActivity._inst.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try 
        {
          if (_rewardAdReady) 
          {
            try 
            {
              // The placement is stored in the shared field so that onRewardedVideoAdClosed
              // reports rewards for the same placement.
              _placementName = jObj.getString("placementName");
            } 
            catch (Exception e) 
            {
              // A request without placementName resets to the default instead of keeping the
              // previous placement.
              _placementName = "IAP_Store";
            }
            mMediationAgent.showRewardedVideo(_placementName);
          }
          else if (_interstitialAdReady) 
          {
            mMediationAgent.showInterstitial();
          }
        } catch (Exception e) 
        {
          Log.e(TAG, "playFreeCoinAd: " + e.toString());
        }
      }
    });
  }

  //
  // INTERSTITIAL LISTENER
  //

  @Override
  public void onInterstitialInitSuccess() {
  }

  @Override
  public void onInterstitialInitFailed(SupersonicError error) {
    Log.e(TAG, "onInterstitialInitFailed: " + error.getErrorMessage());
  }

  @Override
  public void onInterstitialReady() {
    Log.d(TAG, "onInterstitialReady: ");
    _interstitialAdReady = true;
  }

  @Override
  public void onInterstitialLoadFailed(SupersonicError error) {
    Log.e(TAG, "onInterstitialLoadFailed: " + error.getErrorMessage());

  }

  @Override
  public void onInterstitialOpen() {

  }

  @Override
  public void onInterstitialShowSuccess() {
    Log.d(TAG, "onInterstitialShowSuccess");
  }

  @Override
  public void onInterstitialShowFailed(SupersonicError error) {
    Log.e(TAG, "onInterstitialShowFail: " + error.getErrorMessage());
  }

  @Override
  public void onInterstitialClick() {
  }

  @Override
  public void onInterstitialClose() {
    // Cleared on close so a used interstitial is not offered again until the next
    // onInterstitialReady.
    _interstitialAdReady = false;
  }

  //
  // REWARDED VIDEO
  //
  //
  // you will get this call after calling the initRewardedVideo method of the
  // Supersonic instance
  // if the init process finished successfully this method will be called.
  //
  @Override
  public void onRewardedVideoInitSuccess() {
    Log.d(TAG, "onRewardedVideoInitSuccess");
  }

  @Override
  public void onRewardedVideoInitFail(SupersonicError error) {
    Log.e(TAG, "onRewardedVideoInitFail: " + error.getErrorMessage());
  }

  /**
   * Milliseconds at the last rewarded-video open, and 0 while none is open; used to time the view.
   */
  private long adOpeningTimestamp;

  @Override
  public void onRewardedVideoAdOpened() {
    Log.d(TAG, "onRewardedVideoAdOpened");
    Debug.assertTrue(adOpeningTimestamp==0);
    adOpeningTimestamp = System.currentTimeMillis();
  }

  @Override
  public void onRewardedVideoAdClosed() {
    Log.d(TAG, "onRewardedVideoAdClosed");
    Debug.assertTrue(adOpeningTimestamp>0);
    // seconds the ad was shown
    int delta = (int) (0.001f * (System.currentTimeMillis() - adOpeningTimestamp));
    // Example: opened at 10,000 ms and closed at 25,600 ms gives 15,600 ms, which times 0.001 is
    // 15.6 and is truncated to 15 seconds in the event.
    BI.logEvent("ad_display", "supersonic", "reward_ad",
        StringUtils.toString(delta));

    try {
      // The reward reported is the placement's configured amount for the remembered placement;
      // a name with no configured placement reports the last amount sent with adReady.
      Placement defaultPlacement =
          mMediationAgent.getRewardedVideoPlacementInfo(_placementName);
      JSONObject jObj = new JSONObject();
      jObj.put("action", "store");
      jObj.put("endpoint", "adViewed");
      jObj.put("placementName", defaultPlacement != null ? defaultPlacement.getPlacementName() : _placementName);
      jObj.put("rewards", defaultPlacement != null ? defaultPlacement.getRewardAmount() : _rewardAmount);
      InAppBrowser.sendJS(InAppBrowser.jsCmd.eStoreResponse, jObj);
    } catch (Exception e) {
      Log.e(TAG, "Error sending adReward to client: " + e);
    }
    // Reset last so the next open starts from 0, as its assertion expects.
    adOpeningTimestamp = 0;
  }

  @Override
  public void onVideoAvailabilityChanged(boolean available) {
    Log.d(TAG, "onVideoAvailabilityChanged: " + available);
    // Stored before the placement lookup, so the message sent below carries the new availability
    // even when no placement matches.
    _rewardAdReady = available;
    Placement defaultPlacement =
        mMediationAgent.getRewardedVideoPlacementInfo(_placementName);
    if (defaultPlacement != null) {
      _rewardAmount = defaultPlacement.getRewardAmount();
    }
    sendAdAvailableState();
  }

  @Override
  public void onVideoStart() {
    Log.d(TAG, "onVideoStart");
  }

  @Override
  public void onVideoEnd() {
    Log.d(TAG, "onVideoEnd");
  }

  @Override
  public void onRewardedVideoAdRewarded(Placement placement) {
    Log.d(TAG, "onRewardedVideoAdRewarded: " + placement.toString());
  }

  @Override
  public void onRewardedVideoShowFail(SupersonicError error) {
    Log.e(TAG, "onRewardedVideoShowFail: " + error.getErrorMessage());
  }
}
