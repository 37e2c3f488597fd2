/*
 * Launches the app, sends bridge messages with AppRun.call and checks their effects through the
 * ShadowActivity's started intents, the latest dialog, the web view client and the finishing
 * state. closeApp comes last because it finishes the activity that every earlier check uses.
 */
package com.drametor.luckystreak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Page utilities: the page's utility calls, the back key, and links to other sites. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.PageShadow.class)
public class PageUtilitiesTest {

    /**
     * Pops the next started intent as "action data"; if none was started, getAction throws
     * NullPointerException, so each call must follow exactly one expected start.
     */
    private static String started(ShadowActivity activity) {
        Intent intent = activity.getNextStartedActivity();
        return intent.getAction() + " " + intent.getData();
    }

    @Test
    public void pageUtilitiesWork() throws Exception {
        FullscreenActivity activity = AppRun.launch().get();
        AppRun.waitForPage();
        ShadowActivity shadow = shadowOf(activity);
        AppRun.call("{\"action\":\"launchPage\",\"url\":\"http://localhost/p\"}");
        assertEquals(Intent.ACTION_VIEW + " http://localhost/p", started(shadow));
        // Both rateApp and updateApp must open this same market link for the app's package.
        String market = Intent.ACTION_VIEW + " market://details?id=com.drametor.luckystreak";
        AppRun.call("{\"action\":\"rateApp\"}");
        assertEquals(market, started(shadow));
        AppRun.call("{\"action\":\"updateApp\"}");
        assertEquals(market, started(shadow));
        AppRun.call("{\"action\":\"forceGC\"}");
        // forceGC starts nothing; null also shows that the three earlier starts were all consumed.
        assertNull(shadow.getNextStartedActivity());

        AppRun.call("{\"action\":\"showBusy\"}");
        Dialog busy = ShadowDialog.getLatestDialog();
        assertTrue(busy instanceof ProgressDialog && busy.isShowing());
        AppRun.call("{\"action\":\"hideBusy\"}");
        assertFalse(busy.isShowing());
        // hideBusy must dismiss the dialog, not only hide it.
        assertTrue(shadowOf(busy).hasBeenDismissed());

        // A link to another site opens outside the app, away from the page's bridge; the game's own
        // pages stay in the web view.
        WebViewClient client = shadowOf(AppRun.page()).getWebViewClient();
        String page = AppRun.loadedUrl();
        // true means the client handled this link itself by starting a view intent.
        assertTrue(client.shouldOverrideUrlLoading(AppRun.page(), "http://other.example/x"));
        assertEquals(Intent.ACTION_VIEW + " http://other.example/x", started(shadow));
        // false leaves the game's own page to the web view, and the next check shows that the
        // recorded URL did not change.
        assertFalse(client.shouldOverrideUrlLoading(AppRun.page(), FullscreenActivity.webViewURL + "p.html"));
        assertEquals(page, AppRun.loadedUrl());

        // The back key is consumed (true) and passed to the page as exactly one backKeyPressed
        // message.
        assertTrue(AppRun.page().onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, AppRun.sentWith("backKeyPressed").size());
        AppRun.call("{\"action\":\"backgroundApp\"}");
        assertTrue(shadow.isTaskMovedToBack());
        AppRun.call("{\"action\":\"closeApp\"}");
        assertTrue(activity.isFinishing());
    }
}
