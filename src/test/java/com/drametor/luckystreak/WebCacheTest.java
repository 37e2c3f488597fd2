package com.drametor.luckystreak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * Web resource cache: the web view client stores cacheable resources (listed hosts or the web
 * server, listed extensions) in the cache db and serves them from it; the db is reseeded from the
 * assets when the app version changes; the page's clearWebCache clears and restarts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.PageShadow.class)
public class WebCacheTest {

    private LocalServer server;

    /** Whether the URL is fetched and stored at the first request, then served from the db. */
    private boolean cached(String url) throws Exception {
        WebViewClient client = shadowOf(AppRun.page()).getWebViewClient();
        int requests = server.requests.size();
        assertNull(client.shouldInterceptRequest(AppRun.page(), url));
        WebResourceResponse response = client.shouldInterceptRequest(AppRun.page(), url);
        if (response == null) {
            assertEquals(requests, server.requests.size());
            return false;
        }
        assertEquals(requests + 1, server.requests.size());
        assertArrayEquals("ok".getBytes(), response.getData().readAllBytes());
        return true;
    }

    @Test
    public void storesAndServesCacheableResources() throws Exception {
        server = new LocalServer().answer("/a.js", 200, "ok").answer("/w/b.js", 200, "ok")
                .answer("/w/settings.json", 200, "{\"cache_hosts\":[\"127.0.0.1\"],"
                        + "\"android_cached_files_extensions\":[\"js\",\"jpg\",\"mp3\"]}");
        String host = "http://127.0.0.1:" + server.url().split(":")[2];
        // A fresh install, where the databases folder is not there yet, is seeded from the assets.
        Application app = RuntimeEnvironment.getApplication();
        File fresh = new File(Files.createTempDirectory("app").toFile(), "databases/LSSCache.db");
        CacheReaderDbHelper.copyDBIfNeeded(new ContextWrapper(app) {
            @Override
            public File getDatabasePath(String name) {
                return fresh;
            }
        });
        assertEquals(app.getAssets().open("LSSCache.db").readAllBytes().length, fresh.length());
        // A cache db left by an older app version, with a stale entry.
        app.getSharedPreferences(app.getPackageName(), 0).edit()
                .putInt("com.drametor.luckystreak.CacheAppVersion", 1000063).commit();
        SQLiteDatabase db = app.openOrCreateDatabase("LSSCache.db", 0, null);
        db.execSQL("CREATE TABLE Cache (_ID INTEGER PRIMARY KEY,_URL TEXT,_MIMETYPE TEXT,_ENCODING TEXT,_DATA BLOB)");
        ContentValues stale = new ContentValues();
        stale.put("_URL", host + "a.js");
        stale.put("_DATA", "old".getBytes());
        db.insert("Cache", null, stale);
        db.setVersion(1);
        db.close();

        AppRun.launch();
        AppRun.waitForPage();
        AppRun.call("{\"action\":\"serverSelect\",\"web\":\"" + server.url() + "w/\",\"gs\":\"g\"}");
        AppRun.waitFor("the settings", () -> AppRun.loadedUrl().endsWith("/w/login.html"));

        // Cached: on a listed host (not the stale entry), and under the web server's URL.
        assertTrue(cached(host + "a.js"));
        assertTrue(cached(server.url() + "w/b.js"));
        // Not cached: a query, socket.io, .jpg and .mp3 (listed), an extension not listed, and a host
        // not listed outside the web server's URL.
        for (String path : new String[] {"e.js?a.js", "socket.io/f.js", "g.jpg", "g.mp3", "c.css"}) {
            assertFalse(path, cached(host + path));
        }
        assertFalse(cached(server.url() + "a.js"));

        assertFalse(shadowOf(AppRun.page()).wasClearCacheCalled());
        assertTrue(AppRun.exits(() -> AppRun.call("{\"action\":\"clearWebCache\"}")));
        assertTrue(shadowOf(AppRun.page()).wasClearCacheCalled());
        assertEquals(FullscreenActivity.class.getName(), AppRun.restartAlarm().getComponent().getClassName());
    }
}
