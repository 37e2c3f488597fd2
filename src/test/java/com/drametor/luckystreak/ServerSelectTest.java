package com.drametor.luckystreak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Server select: the page's serverSelect asks the chosen web server for settings and reloads the
 * page there: the login page while the player has not chosen, else the game page with the game
 * server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.PageShadow.class)
public class ServerSelectTest {

    @Test
    public void reloadsThePageOnTheSelectedServers() throws Exception {
        LocalServer server = new LocalServer().answer("/s/settings.json", 200, "{}");
        String web = server.url() + "s/";
        AppRun.launch();
        AppRun.waitForPage();

        AppRun.call("{\"action\":\"serverSelect\",\"web\":\"" + web + "\",\"gs\":\"http://gs1\"}");
        AppRun.waitFor("the login page", () -> AppRun.loadedUrl().equals(web + "login.html"));
        assertTrue(server.requests.contains("GET /s/settings.json"));

        AppRun.call("{\"action\":\"loginMethod\",\"useFacebook\":false}");
        AppRun.call("{\"action\":\"serverSelect\",\"web\":\"" + web + "\",\"gs\":\"http://gs2\"}");
        AppRun.waitFor("the game page", () -> AppRun.loadedUrl().endsWith("&gs=http://gs2"));
        assertTrue(AppRun.loadedUrl().startsWith(web + "?platform=android&"));
        assertEquals(2, server.requests.size());
    }
}
