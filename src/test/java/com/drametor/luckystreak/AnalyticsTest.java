/*
 * Launches the app with Adjust's own logging opened up, sends logEvent calls through the page
 * bridge, and reads where each event went from Robolectric's captured logs per tag. Then it calls
 * the Swrve button and push listeners that the app registered, and pauses the activity. The
 * captured logs add up over the whole test, so each count and list includes the startup events and
 * every earlier step.
 */
package com.drametor.luckystreak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.ILogger;
import com.adjust.sdk.LogLevel;
import com.swrve.sdk.SwrveSDK;
import com.swrve.sdk.messaging.ISwrveCustomButtonListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Analytics: the page's logEvent goes to Adjust, Swrve user attributes, or BradeRo (and a flattened
 * Swrve event for target "swrve"); startup events; Swrve custom button actions and swrve:// links;
 * push payloads logged; the pause forwarded to Swrve.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.PageShadow.class)
public class AnalyticsTest {

    /**
     * Matches the whole message; (?s) lets the dot cross the newlines inside multi-line BradeRo
     * event messages.
     */
    private static List<String> logs(String tag, String regex) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).filter(m -> m.matches("(?s)" + regex))
                .collect(Collectors.toList());
    }

    private static void logEvent(String fields) {
        AppRun.call("{\"action\":\"logEvent\"," + fields + "}");
    }

    @Test
    public void routesEventsAndPlaysSwrveActions() throws Exception {
        // The real Adjust SDK's own log shows the packages it queues (production mode silences it).
        ILogger adjustLog = AdjustFactory.getLogger();
        // lockLogLevel holds VERBOSE in place while the app starts and sets up Adjust.
        adjustLog.setLogLevel(LogLevel.VERBOSE, false);
        adjustLog.lockLogLevel();
        ActivityController<FullscreenActivity> app = AppRun.launch();
        AppRun.waitForPage();

        // The se1 value "x" is not a number, so bad789 never shows in Adjust's log, while abc123
        // with 1.5 appears as 1.50000 EUR.
        logEvent("\"name\":\"bad789\",\"target\":\"adjust\",\"se1\":\"x\",\"se2\":\"EUR\"");
        logEvent("\"name\":\"abc123\",\"target\":\"adjust\",\"se1\":\"1.5\",\"se2\":\"EUR\"");
        // Adjust queues packages on its own thread, so the test polls instead of checking once.
        AppRun.waitFor("the Adjust event",
                () -> AppRun.logged("Adjust", "Added package 2 (event(1.50000 EUR, 'abc123'))") == 1);
        assertEquals(0, AppRun.logged("Adjust", "bad789"));
        logEvent("\"name\":\"attr\",\"target\":\"swrve-attrib\",\"se1\":\"s\",\"ext\":{\"level\":5}");
        logEvent("\"name\":\"spin\",\"target\":\"SWRVE\",\"se1\":\"5\",\"se2\":\"\",\"ext\":{\"bet\":\"10\",\"e\":\"\"}");
        logEvent("\"name\":\"bi1\",\"target\":\"other\"");
        logEvent("\"target\":\"swrve\"");
        logEvent("\"name\":\"nt\"");

        // Each message is cut to the text between its first eight characters and se2. The list
        // shows the two startup events, then spin (target SWRVE, in capitals) and bi1 with se1
        // null; attr, the Adjust events, the event with no name and the event with no target do
        // not appear.
        assertEquals(List.of("name=startup\n se1=appstart", "name=startup\n se1=prelogin", "name=spin\n se1=5",
                "name=bi1\n se1=null"), logs("BradeRo", "Event:.*").stream()
                .map(m -> m.substring(8, m.indexOf("\n se2"))).collect(Collectors.toList()));
        // attr becomes a user update holding only its ext. spin's payload merges ext with se1 and
        // leaves out the empty se2 and the empty ext value e.
        assertEquals(List.of("userUpdate: {level=5}", "event: spin payload: {bet=10, se1=5}"),
                logs("SwrveSDK", "(event|userUpdate).*"));

        ISwrveCustomButtonListener button = SwrveSDK.getCustomButtonListener();
        button.onAction("{\"action\":\"campaign\",\"id\":\"c9\"}");
        // The campaign action reaches the page, with its id c9 kept in the message.
        assertEquals("campaign", AppRun.lastMessage("id", "c9").getString("action"));
        button.onAction("{\"action\":\"other\",\"id\":\"c8\"}");
        // A snapshot of the threads taken before the link, so that the link's own pool thread can
        // be told apart.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        button.onAction("swrve://deeplink?event=promo");
        // The link's event is not logged at once; it only appears after a delay.
        assertTrue(logs("SwrveSDK", "event: promo").isEmpty());
        AppRun.waitFor("the link's event", () -> !logs("SwrveSDK", "event: promo").isEmpty());
        // The link's delay thread ends once it has run.
        AppRun.waitFor("the link's thread to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !threads.contains(t) && t.getName().startsWith("pool-")));
        // Checked only after the link's thread has ended, so a late message for the "other" action
        // would have shown up by now.
        assertTrue(AppRun.sentWith("c8").isEmpty());

        Bundle push = new Bundle();
        push.putString("custom_key", "v1");
        SwrveSDK.getPushNotificationListener().onPushNotification(push);
        // The push bundle's custom_key value appears once in the app's log.
        assertEquals(1, logs("C2G_APP", "Received push payload v1").size());

        app.pause();
        // A single pause gives exactly one onPause in Swrve's log.
        assertEquals(1, logs("SwrveSDK", "onPause").size());
    }
}
