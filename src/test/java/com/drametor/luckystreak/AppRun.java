package com.drametor.luckystreak;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the app from its launcher intent, as Android does, and plays its page:
 * the page's calls go through the web view's JavaScript interface, its loads end through the web
 * view client, and what the app sends the page is recorded by the web view shadow below.
 */
public class AppRun {

    /** Records every script the app hands the page (evaluateJavascript and javascript: URLs). */
    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
        public static final List<String> sent = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            sent.add(script);
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        protected void loadUrl(String url) {
            if (url.startsWith("javascript:")) {
                sent.add(url);
            }
            super.loadUrl(url);
        }
    }

    public static ActivityController<FullscreenActivity> launch() throws Exception {
        return launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.drametor.luckystreak"));
    }

    public static ActivityController<FullscreenActivity> launch(Intent intent) throws Exception {
        // Android grants the permissions that the manifest requests at install; Robolectric none.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ActivityController<FullscreenActivity> controller = Robolectric.buildActivity(
                (Class<FullscreenActivity>) launcher, intent);
        return controller.setup();
    }

    /** Runs the main looper until the condition holds, while background work (HTTP) goes on. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    public static InAppBrowser page() {
        return (InAppBrowser) InAppBrowser.GetWebView();
    }

    public static String loadedUrl() {
        return shadowOf(page()).getLastLoadedUrl();
    }

    /** Waits for the start: the settings request answered and the web view loading a page. */
    public static void waitForPage() throws InterruptedException {
        waitFor("the web view", () -> page() != null && loadedUrl() != null);
    }

    /**
     * Runs the action with System.exit blocked, as a restart of the app ends in it; returns
     * whether the action tried to exit.
     */
    public static boolean exits(ThrowingRunnable action) throws Exception {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit");
            }
        });
        try {
            action.run();
            return false;
        } catch (Throwable e) {
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                if ("System.exit".equals(cause.getMessage())) {
                    return true;
                }
            }
            throw e;
        } finally {
            System.setSecurityManager(null);
        }
    }

    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    /** The intent of the restart alarm that shutdownAndRestartApp sets, or null without one. */
    public static Intent restartAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        return alarm == null ? null : shadowOf(alarm.operation).getSavedIntent();
    }

    /** The page calls the app: jsBridgeToNative.callNative(json). */
    public static void call(String json) {
        ((InAppBrowser) shadowOf(page()).getJavascriptInterface("jsBridgeToNative")).callNative(json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page has finished loading. */
    public static void pageFinished() {
        shadowOf(page()).getWebViewClient().onPageFinished(page(), loadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages handed to the page's native_callback so far, as JSON. */
    public static List<JSONObject> messages() {
        List<JSONObject> found = new ArrayList<>();
        for (String script : sentWith("native_callback(\"")) {
            try {
                found.add(new JSONObject((String) new JSONTokener(script.substring(16, script.length() - 1)).nextValue()));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
        return found;
    }

    /** The messages handed to the page whose key has the value, as JSON. */
    public static List<JSONObject> messages(String key, String value) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject message : messages()) {
            if (value.equals(message.optString(key))) {
                found.add(message);
            }
        }
        return found;
    }

    /** The last message handed to the page whose key has the value. */
    public static JSONObject lastMessage(String key, String value) {
        List<JSONObject> found = messages(key, value);
        return found.get(found.size() - 1);
    }

    /** How many messages logged under the tag contain the text. */
    public static long logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.contains(text)).count();
    }

    /** The scripts sent to the page so far that contain the text. */
    public static List<String> sentWith(String text) {
        List<String> found = new ArrayList<>();
        for (String script : PageShadow.sent) {
            if (script.contains(text)) {
                found.add(script);
            }
        }
        return found;
    }
}
