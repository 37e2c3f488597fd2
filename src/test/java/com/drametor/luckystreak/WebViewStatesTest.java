package com.drametor.luckystreak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.ViewGroup;

import com.drametor.luckystreak.InAppBrowser.eViewState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Web view states in the main activity: the web view's layout is the activity's content;
 * InAppBrowser's ViewChange hides it, detaches it and shows it again.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewStatesTest {

    @Test
    public void viewChangeHidesDetachesAndShowsTheWebView() throws Exception {
        ViewGroup content = AppRun.launch().get().findViewById(android.R.id.content);
        AppRun.waitForPage();
        View layout = (View) AppRun.page().getParent();
        assertSame(layout, content.getChildAt(0));
        assertEquals(View.VISIBLE, layout.getVisibility());
        InAppBrowser.ViewChange(eViewState.ViewHidden);
        assertEquals(View.INVISIBLE, layout.getVisibility());
        InAppBrowser.ViewChange(eViewState.ViewDettached);
        InAppBrowser.ViewChange(eViewState.ViewVisible);
        assertSame(layout, content.getChildAt(0));
        assertEquals(View.VISIBLE, layout.getVisibility());
    }
}
