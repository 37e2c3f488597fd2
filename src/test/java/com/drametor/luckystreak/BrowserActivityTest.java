/*
 * Uses a plain Activity as the host, starts InAppBrowser on it in the visible state, and follows
 * the started intent into a real BrowserActivity. It then checks that the web view hangs in that
 * activity's window, that a second visible state starts nothing more, and that the hidden state
 * finishes the activity. No web view shadow is used here, since no page messages are read.
 */
package com.drametor.luckystreak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.drametor.luckystreak.InAppBrowser.eViewState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Web view states with a dedicated activity: InAppBrowser shows the web view in BrowserActivity,
 * started once, and ViewHidden finishes it.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    @Test
    public void theWebViewIsHostedInBrowserActivity() throws Exception {
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        InAppBrowser.Initialize(main, true, eViewState.ViewVisible, "http://localhost/");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, started).setup().get();
        // assertSame shows that the web view's root is the BrowserActivity's own decor view.
        assertSame(browser.getWindow().getDecorView(), InAppBrowser.GetWebView().getRootView());

        InAppBrowser.ViewChange(eViewState.ViewVisible);
        // Already visible, so no second BrowserActivity is started.
        assertNull(shadowOf(main).getNextStartedActivity());
        InAppBrowser.ViewChange(eViewState.ViewHidden);
        assertTrue(browser.isFinishing());
    }
}
