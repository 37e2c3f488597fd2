/*
 * Clears the active network, launches the app and waits for the connection dialog, then checks
 * that neither the purchase helper nor the in-app web view was created. It checks twice that the
 * app exits and leaves a restart alarm for FullscreenActivity: once after the dialog's positive
 * button, and once after the network comes back.
 */
package com.drametor.luckystreak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start without a network: only the connection monitor starts; its dialog restarts the app on
 * "Retry Now", and so does the network's return.
 */
@RunWith(RobolectricTestRunner.class)
public class NoNetworkTest {

    @Test
    public void onlyTheConnectionMonitorStartsAndItsDialogRestartsTheApp() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the second half can restore it.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is what the app reads as being offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        AppRun.launch();
        AppRun.waitFor("the connection lost dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertNull(IAP.mHelper);
        assertNull(InAppBrowser.GetWebView());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Network Connection", shadowOf(dialog).getTitle().toString());
        // There is no alarm before the click, so the one checked after it comes from the click.
        assertNull(AppRun.restartAlarm());
        assertTrue(AppRun.exits(() -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs the work the click posted while exits is still watching.
            shadowOf(Looper.getMainLooper()).idle();
        }));
        assertEquals(FullscreenActivity.class.getName(), AppRun.restartAlarm().getComponent().getClassName());

        // The monitor checks every 5 s; with the network back it restarts the app.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The condition never holds, so the wait only ends through an exit; the assertion passes
        // only if the monitor's periodic check exits the app during it.
        assertTrue(AppRun.exits(() -> AppRun.waitFor("a restart", () -> false)));
        assertEquals(FullscreenActivity.class.getName(), AppRun.restartAlarm().getComponent().getClassName());
    }
}
