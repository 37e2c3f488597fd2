/*
 * Shares one launched activity through a static field, so logAndPause can pause and resume it
 * between events. The server comes from BradeRoTest with a long trackDelay, so each request
 * follows a pause and not the delay timer; BradeRoTest.post waits for the request holding the
 * event's text. The steps build on each other: the server's answers are changed partway through,
 * and the queue carries entries from one step into the next.
 */
package com.drametor.luckystreak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The BradeRo library with a long trackDelay: the pause sends at once, a failed send is kept for
 * the next one, old entries are dropped, the Facebook user's id goes into the tracking URL, and
 * settings that disable tracking drop events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.PageShadow.class)
public class BradeRoSendTest {

    private static ActivityController<FullscreenActivity> app;

    /**
     * Logs a bi event and then runs a pause and a resume, so the activity is running again for the
     * next call.
     */
    private static void logAndPause(String name) {
        AppRun.call("{\"action\":\"logEvent\",\"target\":\"bi\",\"name\":\"" + name + "\"}");
        app.pause().resume();
    }

    @Test
    public void sendsOnPauseWithTheQueueRules() throws Exception {
        LocalServer server = BradeRoTest.server("\"trackDelay\":30,\"trackQueueAge\":2");
        app = AppRun.launch();
        AppRun.waitForPage();
        logAndPause("p1");
        BradeRoTest.post(server, "e=p1");

        // A 500 answer makes f1's send fail. Once the answer is 200 again, the request for f2 must
        // still carry f1.
        server.answer("/track/lss/android", 500, "");
        logAndPause("f1");
        BradeRoTest.post(server, "e=f1");
        server.answer("/track/lss/android", 200, "");
        logAndPause("f2");
        assertTrue(BradeRoTest.post(server, "e=f2").contains("e=f1"));

        AppRun.call("{\"action\":\"logEvent\",\"target\":\"bi\",\"name\":\"old\"}");
        // old is logged without a pause, then left to wait more than 2.1 s, past the trackQueueAge
        // of 2. No request ever holds e=old.
        long aged = System.currentTimeMillis() + 2100;
        AppRun.waitFor("the entry to age", () -> System.currentTimeMillis() > aged);
        logAndPause("new");
        BradeRoTest.post(server, "e=new");
        assertFalse(server.requests.toString().contains("e=old"));

        // Facebook's Graph calls are sent to the local server. replaceAll drops the trailing slash
        // so that paths like /me join cleanly.
        System.setProperty("facebook.graph.url", server.url().replaceAll("/$", ""));
        server.answer("/me", 200, "{\"id\":\"u77\"}");
        app.get().onActivityResult(LoginManager.REQUEST_CODE, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_TOKEN, "t").putExtra(LoginManager.EXTRA_USER_ID, "u77")
                .putExtra(LoginManager.EXTRA_EXPIRES, 0L));
        // The login result with user u77 leads to a profile fetch; the wait lasts until a script
        // sent to the page holds u77.
        AppRun.waitFor("the profile", () -> !AppRun.sentWith("u77").isEmpty());
        server.answer("/track/lss/android/u77", 200, "");
        logAndPause("fb");
        // The user's id now sits in the tracking path, before the token.
        assertTrue(BradeRoTest.post(server, "e=fb").startsWith("POST /track/lss/android/u77?token="));

        // The next start fetches settings that disable tracking.
        server.answer("/settings", 200, "{\"trackDisabled\":true}");
        // A new start fetches the settings again and logs them once they are applied.
        AppRun.launch();
        AppRun.waitFor("the settings", () -> AppRun.logged("BradeRo", "Settings applied: {\"trackDisabled\":true}") == 1);
        AppRun.call("{\"action\":\"logEvent\",\"target\":\"bi\",\"name\":\"off\"}");
        assertEquals(1, AppRun.logged("BradeRo", "Event 'off' dropped: tracking is disabled"));
    }
}
