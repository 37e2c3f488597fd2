/*
 * Runs one login session end to end under Robolectric, with a LocalServer answering "/me" with id
 * 42 and the facebook.graph.url property pointed at it. The Loads shadow counts page loads so the
 * test can check that fbLogin and fbLogout each reload once. The logins() helper re-reads the
 * login messages at every check. The steps must keep their order: the ad id is held pending while
 * the page finishes, then released; then Facebook login, its activity result, and finally logout
 * with a late cancelled result.
 */
package com.drametor.luckystreak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import com.facebook.login.LoginManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * Login: the login choice loads the game page; its finish sends the login message once the
 * advertising id and the Facebook id are settled, never before; fbLogin and fbLogout log in again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoginTest.Loads.class)
public class LoginTest {

    /** Counts the page loads too. */
    @Implements(WebView.class)
    public static class Loads extends AppRun.PageShadow {
        /**
         * Static, so it keeps growing across runs in the same class loader; the test only compares
         * it with a value read just before each call.
         */
        static int loads;

        @Implementation
        protected void loadUrl(String url) {
            // Counted before delegating, so every loadUrl call is counted even when the parent
            // shadow's handling fails.
            loads++;
            super.loadUrl(url);
        }
    }

    /**
     * Read afresh on each call, so the size grows over the test: 0 while the ad id is pending,
     * then 1, 2 and 3.
     */
    private static List<JSONObject> logins() {
        return AppRun.messages("action", "login");
    }

    @Test
    public void logsInWhenThePageTheAdIdAndTheFacebookIdAreSettled() throws Exception {
        // The id 42 here matches the EXTRA_USER_ID given in the Facebook result further down.
        try (LocalServer graph = new LocalServer().answer("/me", 200, "{\"id\":\"42\"}")) {
            System.setProperty("facebook.graph.url", graph.url().replaceAll("/$", ""));
            Context app = RuntimeEnvironment.getApplication();
            // The value a1 comes back as the android entry of deviceID in the login.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
            // Play Services reports success, so the login carries a googleAd entry;
            // PauseResumeTest checks the case without one.
            GoogleApiAvailability.setStatus(ConnectionResult.SUCCESS);
            FullscreenActivity activity;
            // Holding the client's lock keeps the app's ad id thread waiting: the id is pending.
            synchronized (AdvertisingIdClient.class) {
                activity = AppRun.launch().get();
                AppRun.waitForPage();
                AppRun.call("{\"action\":\"loginMethod\",\"useFacebook\":false}");
                assertTrue(AppRun.loadedUrl().startsWith("http://localhost:8765/?platform=android&"));
                // The page has finished while the ad id is still pending, so no login may go out
                // yet.
                AppRun.pageFinished();
                assertEquals(0, logins().size());
            }
            // Leaving the synchronized block frees the ad id thread, and waitFor polls until the
            // single login appears.
            AppRun.waitFor("the login", () -> logins().size() == 1);
            // deviceID is a JSON string with the android entry first and the googleAd entry
            // second; the expected ad id is read from the same client, so the test fixes no value
            // of its own.
            assertEquals("[{\"type\":\"android\",\"id\":\"a1\"},{\"type\":\"googleAd\",\"id\":\""
                    + AdvertisingIdClient.getAdvertisingIdInfo(app).getId() + "\"}]",
                    logins().get(0).getJSONObject("deviceDesc").getString("deviceID"));
            assertFalse(logins().get(0).has("facebook"));

            // fbLogin reloads the game page, whose finish asks Facebook; the login waits for it.
            int loads = Loads.loads;
            AppRun.call("{\"action\":\"fbLogin\"}");
            assertEquals(loads + 1, Loads.loads);
            AppRun.pageFinished();
            assertTrue(ShadowLog.getLogsForTag("LoginManager").get(0).msg.startsWith("logInWithReadPermissions"));
            // Still one login: Facebook has not answered yet, and the login waits for it.
            assertEquals(1, logins().size());
            activity.onActivityResult(LoginManager.REQUEST_CODE, Activity.RESULT_OK, new Intent()
                    .putExtra(LoginManager.EXTRA_TOKEN, "t").putExtra(LoginManager.EXTRA_USER_ID, "42")
                    .putExtra(LoginManager.EXTRA_EXPIRES, 2000000000000L));
            AppRun.waitFor("the Facebook login", () -> logins().size() == 2);
            // The expiresIn of 2000000000 is the extra's 2000000000000 divided by 1000.
            assertEquals("{\"accessToken\":\"t\",\"expiresIn\":2000000000,\"userID\":\"42\"}",
                    logins().get(1).getString("facebook"));

            // fbLogout reloads; a late answer from Facebook before the page's finish sends nothing.
            AppRun.call("{\"action\":\"fbLogout\"}");
            assertEquals(loads + 2, Loads.loads);
            // The result arrives before the reloaded page has finished, so the count must stay at
            // 2.
            activity.onActivityResult(LoginManager.REQUEST_CODE, Activity.RESULT_CANCELED, null);
            assertEquals(2, logins().size());
            AppRun.pageFinished();
            // The page's finish sends the third login, now without a facebook entry.
            assertEquals(3, logins().size());
            assertFalse(logins().get(2).has("facebook"));
        }
    }
}
