/*
 * Drives the ad actions through the page bridge and reads the results back from the messages sent
 * to the page and the log lines of the ad libraries. The steps build on each other: the first
 * checks run before gameServerLoggedIn and expect no ready ad, and the later ones expect the ads
 * that the login started. Log counts add up over the whole test, so each count includes the
 * earlier steps.
 */
package com.drametor.luckystreak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Ads: gameServerLoggedIn starts rewarded videos (adReady), isAdAvailable answers adReady,
 * showAd plays a rewarded video (adViewed, ad_display event), and showAd "inter" shows AdMob
 * interstitials only up to maxCount.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.PageShadow.class)
public class AdsTest {

    @Test
    public void rewardedVideosAndInterstitials() throws Exception {
        AppRun.launch();
        AppRun.waitForPage();

        // Before the login, isAdAvailable answers isReady false, and a video showAd logs no
        // showRewardedVideo.
        AppRun.call("{\"action\":\"isAdAvailable\"}");
        assertFalse(AppRun.lastMessage("endpoint", "adReady").getBoolean("isReady"));
        AppRun.call("{\"action\":\"showAd\",\"type\":\"video\"}");
        assertEquals(0, AppRun.logged("Supersonic", "showRewardedVideo"));

        AppRun.call("{\"action\":\"gameServerLoggedIn\",\"userId\":\"u1\"}");
        // Counted before the next isAdAvailable, which would add a third script holding adReady.
        assertEquals(2, AppRun.sentWith("adReady").size());
        AppRun.call("{\"action\":\"isAdAvailable\"}");
        JSONObject ready = AppRun.lastMessage("endpoint", "adReady");
        assertTrue(ready.getBoolean("isReady"));
        assertEquals(100, ready.getInt("rewards"));

        // The placementName given here comes back in adViewed, with the same 100 rewards that
        // adReady reported.
        AppRun.call("{\"action\":\"showAd\",\"type\":\"video\",\"placementName\":\"Home\"}");
        JSONObject viewed = AppRun.lastMessage("endpoint", "adViewed");
        assertEquals("Home", viewed.getString("placementName"));
        assertEquals(100, viewed.getInt("rewards"));
        assertEquals(1, AppRun.logged("BradeRo", "name=ad_display"));

        // Three interstitial requests with maxCount "2", given as a string, lead to just two AdMob
        // shows.
        for (int i = 0; i < 3; i++) {
            AppRun.call("{\"action\":\"showAd\",\"type\":\"inter\",\"maxCount\":\"2\"}");
        }
        assertEquals(2, AppRun.logged("AdMob", "show: showing"));
        // Still one rewarded video: the interstitials do not go through Supersonic, and the showAd
        // before the login logged none.
        assertEquals(1, AppRun.logged("Supersonic", "showRewardedVideo"));
    }
}
