package com.drametor.luckystreak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Pause and resume messages reach the page after login only; the screen off during a pause
 * clears the web view, and the next resume asks for the settings and logs in again. And
 * without Play Services the login has no googleAd entry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.PageShadow.class)
public class PauseResumeTest {

    @Test
    public void pausesAndResumesThePageAndLogsInAgainAfterTheScreenWentOff() throws Exception {
        try (LocalServer server = new LocalServer()) {
            String url = server.url();
            ActivityController<FullscreenActivity> run = AppRun.launch();
            AppRun.waitForPage();
            AppRun.call("{\"action\":\"serverSelect\",\"web\":\"" + url + "\",\"gs\":\"" + url + "\"}");
            AppRun.waitFor("the new servers", () -> AppRun.loadedUrl().startsWith(url));
            AppRun.call("{\"action\":\"loginMethod\",\"useFacebook\":false}");
            run.pause().resume();
            assertTrue(AppRun.PageShadow.sent.isEmpty());

            AppRun.pageFinished();
            assertEquals(1, AppRun.messages("action", "login").size());
            assertTrue(AppRun.sentWith("googleAd").isEmpty());
            run.pause().resume();
            assertEquals("[javascript:native_callback('{\"action\":\"pauseApp\"}'), "
                    + "javascript:native_callback('{\"action\":\"resumeApp\"}')]",
                    AppRun.PageShadow.sent.subList(1, 3).toString());

            // The pause monitor looks at once, then every 20 s: the screen goes off, then the pause.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            shadowOf(Looper.getMainLooper()).idle();
            run.pause();
            AppRun.waitFor("the web view cleared",
                    () -> "".equals(AppRun.loadedUrl()) && FullscreenActivity.isPauseTimeExpired());
            run.resume();
            AppRun.waitFor("a new settings request", () -> server.requests.size() == 2);
            assertTrue(AppRun.loadedUrl().startsWith(url + "?platform=android&"));
            AppRun.pageFinished();
            assertEquals(2, AppRun.messages("action", "login").size());
            assertEquals(1, AppRun.sentWith("resumeApp").size());
        }
    }
}
