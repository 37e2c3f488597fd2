/*
 * Launches the app and sends the apptentive action through the page bridge, reading each answer as
 * the last message whose action is apptentive. The unread count is set straight on the listener
 * that the app registered with Apptentive, so the same showMessageCenter call gets opposite
 * answers before and after that count is set.
 */
package com.drametor.luckystreak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.apptentive.android.sdk.Apptentive;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Apptentive: the page's apptentive action engages an event, and opens the message center only when
 * the unread listener has reported messages; each answer echoes the page's object with didShow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.PageShadow.class)
public class ApptentiveTest {

    /**
     * The event name goes into the JSON unescaped. The id 7 is sent so that its echo in the answer
     * can be checked.
     */
    private static JSONObject engage(String event) throws Exception {
        AppRun.call("{\"action\":\"apptentive\",\"engage\":\"" + event + "\",\"id\":7}");
        return AppRun.lastMessage("action", "apptentive");
    }

    @Test
    public void engagesAndShowsTheMessageCenterOnlyWithUnreadMessages() throws Exception {
        AppRun.launch();
        AppRun.waitForPage();

        JSONObject answer = engage("x");
        assertEquals("x", answer.getString("engage"));
        assertEquals(7, answer.getInt("id"));
        assertFalse(answer.getBoolean("didShow"));

        // Before any unread count is reported, showMessageCenter answers didShow false and
        // Apptentive logs no showMessageCenter.
        assertFalse(engage("showMessageCenter").getBoolean("didShow"));
        assertEquals(0, AppRun.logged("Apptentive", "showMessageCenter"));

        // Reporting two unread messages is enough for the next request to open the message center.
        Apptentive.getUnreadMessagesListener().onUnreadMessageCountChanged(2);
        assertTrue(engage("showMessageCenter").getBoolean("didShow"));
        assertEquals(1, AppRun.logged("Apptentive", "showMessageCenter"));
    }
}
