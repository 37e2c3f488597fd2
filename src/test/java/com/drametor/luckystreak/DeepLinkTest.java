package com.drametor.luckystreak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;


/**
 * Deep links: lss: and luckystreakslots: links (their prefixed extras) and notification bundles
 * reach the page: on a cold start as the game page's deeplinking parameter, through onNewIntent
 * straight to the page, and by a restart when another instance runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.PageShadow.class)
public class DeepLinkTest {

    private static Intent link(String uri, String action) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri), RuntimeEnvironment.getApplication(),
                FullscreenActivity.class).putExtra("com.drametor.luckystreak.action", action);
    }

    private static Intent notification(String... keys) {
        Bundle bundle = new Bundle();
        for (String key : keys) {
            bundle.putString(key, "n");
        }
        return new Intent().putExtra("notification", bundle);
    }

    private static String linkInPage() {
        AppRun.call("{\"action\":\"loginMethod\",\"useFacebook\":false}");
        return Uri.parse(AppRun.loadedUrl()).getQueryParameter("deeplinking");
    }

    @Test
    public void linksReachThePage() throws Exception {
        ActivityController<FullscreenActivity> controller = AppRun.launch(link("lss://x", "cold").putExtra("other", "o"));
        FullscreenActivity activity = controller.get();
        AppRun.waitForPage();
        assertEquals("{\"action\":\"cold\"}", linkInPage());
        // Back from the background, the link taken at the start is not taken again.
        assertFalse(AppRun.exits(() -> controller.pause().stop().start().resume()));

        // Straight to the page: both schemes and a notification's bundle, without its control keys;
        // not another scheme, nor a notification without an action.
        activity.onNewIntent(link("lss://x", "a"));
        activity.onNewIntent(link("luckystreakslots://x", "b"));
        activity.onNewIntent(link("http://x", "c"));
        activity.onNewIntent(notification("action", "google.sent_time", "collapse_key", "_p", "sound"));
        activity.onNewIntent(notification("id"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[{\"action\":\"a\"}, {\"action\":\"b\"}, {\"action\":\"n\"}]",
                AppRun.messages().toString());

        // Another instance with a link stores it and restarts the app; the restarted start takes it.
        assertTrue(AppRun.exits(
                () -> Robolectric.buildActivity(FullscreenActivity.class, link("lss://x", "r")).create()));
        assertTrue(activity.isFinishing());
        Intent restart = AppRun.restartAlarm();
        assertEquals(FullscreenActivity.class.getName(), restart.getComponent().getClassName());
        Robolectric.buildActivity(FullscreenActivity.class, restart).setup();
        AppRun.waitFor("the stored link in the page URL", () -> "{\"action\":\"r\"}".equals(linkInPage()));
    }
}
