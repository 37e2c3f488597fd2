package com.drametor.luckystreak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * The settings response. Default hosts when the request fails; min app version (ignored
 * without an update URL, else the blocking dialog to the store page); raised cache versions clear
 * the web cache and the cache db, or restart the app after a resume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.PageShadow.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;

    /** The page selects the server at the path, which answers these settings. */
    private void select(String path, String settings) throws Exception {
        server.answer("/" + path + "settings.json", 200, settings);
        AppRun.call("{\"action\":\"serverSelect\",\"web\":\"" + server.url() + path + "\",\"gs\":\"g\"}");
        AppRun.waitFor(path, () -> AppRun.loadedUrl().startsWith(server.url() + path));
    }

    @Test
    public void appliesTheSettingsResponse() throws Exception {
        server = new LocalServer();
        ActivityController<FullscreenActivity> activity = AppRun.launch();
        AppRun.waitForPage();
        assertEquals("[gamehost.example, amazonaws.com, assethost.example]",
                Arrays.toString(InAppBrowser.cacheHosts));
        assertTrue(app.getDatabasePath("LSSCache.db").exists());
        assertFalse(shadowOf(AppRun.page()).wasClearCacheCalled());

        select("a/", "{\"android_app_min_version_google_play\":1000065,\"cache_version_web\":1,"
                + "\"cache_version_db\":1,\"cache_hosts\":[\"h\"],\"android_cached_files_extensions\":[\"js\"]}");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shadowOf(AppRun.page()).wasClearCacheCalled());
        assertFalse(app.getDatabasePath("LSSCache.db").exists());
        assertEquals(1, AppPreferences.getCacheVersionWeb(app));
        assertEquals(1, AppPreferences.getCacheVersionDb(app));
        assertEquals("[h]", Arrays.toString(InAppBrowser.cacheHosts));
        assertEquals("[js]", InAppBrowser.cachedFilesExtensions.toString());

        select("b/", "{\"android_app_min_version_google_play\":1000065,\"android_app_update_url_google_play\":"
                + "\"market://u\",\"cache_version_web\":2,\"cache_hosts\":[\"i\"]}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(1, AppPreferences.getCacheVersionWeb(app));
        assertEquals("[h]", Arrays.toString(InAppBrowser.cacheHosts));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor("the click", () -> true);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " market://u", store.getAction() + " " + store.getData());
        assertTrue(activity.get().isFinishing());

        // On the game page, a short pause with the screen on: no settings request nor reload on resume.
        AppRun.call("{\"action\":\"loginMethod\",\"useFacebook\":false}");
        AppRun.page().loadUrl("x");
        activity.pause().resume();
        assertEquals("x", AppRun.loadedUrl());

        // With the screen off, the pause clears the web view at once and the resume, with a raised
        // cache version, restarts.
        server.answer("/b/settings.json", 200, "{\"cache_version_web\":2}");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppRun.waitFor("the broadcast", () -> true);
        activity.pause();
        AppRun.waitFor("the web view cleared", () -> AppRun.loadedUrl().isEmpty());
        assertNull(AppRun.restartAlarm());
        // handleInitResponse's catch takes the blocked exit's exception: the alarm shows the restart.
        Intent[] restart = new Intent[1];
        AppRun.exits(() -> {
            activity.resume();
            AppRun.waitFor("a restart", () -> (restart[0] = AppRun.restartAlarm()) != null);
        });
        assertEquals(FullscreenActivity.class.getName(), restart[0].getComponent().getClassName());
    }
}
