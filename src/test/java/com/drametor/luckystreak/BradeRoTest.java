package com.drametor.luckystreak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The BradeRo library as BI runs it, against a local analytics server named in the saved
 * vars file: tracking requests and their events, the fetched settings applied and saved, the queue
 * size limit, and the session number counted per start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.PageShadow.class)
public class BradeRoTest {

    static File vars() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "bradero_vars.json");
    }

    /** An analytics server, named in the vars file with these further vars. */
    static LocalServer server(String moreVars) throws Exception {
        LocalServer server = new LocalServer().answer("/track/lss/android", 200, "");
        Files.writeString(vars().toPath(), "{\"baseURL\":\"" + server.url() + "settings\",\"trackURL\":\""
                + server.url() + "track\"," + moreVars + "}");
        return server;
    }

    /** Waits for the request that holds the text, and returns the last such. */
    static String post(LocalServer server, String text) throws Exception {
        AppRun.waitFor(text, () -> server.requests.stream().anyMatch(r -> r.contains(text)));
        return server.requests.stream().filter(r -> r.contains(text)).reduce((a, b) -> b).get();
    }

    static JSONArray events(String post) throws Exception {
        return new JSONArray(post.substring(post.indexOf('[')));
    }

    static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        for (String param : encoded.split("&")) {
            String[] pair = param.split("=", 2);
            params.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    @Test
    public void sendsEventsWithTheFetchedSettings() throws Exception {
        LocalServer server = server("\"trackDelay\":0.2");
        server.answer("/settings", 200, "{\"trackQueueSize\":2,\"trackDelay\":1}");
        AppRun.launch();
        AppRun.waitForPage();
        // The settings were fetched before the first send, on the same thread.
        post(server, "se1=prelogin");
        assertTrue(Files.readString(vars().toPath()).contains("\"trackDelay\":1,\"trackQueueAge\":86400,\"trackQueueSize\":2,"));

        AppRun.call("{\"action\":\"logEvent\",\"target\":\"bi\",\"name\":\"spin\",\"se1\":\"a\",\"se2\":\"b\",\"se3\":\"c\","
                + "\"ext\":{\"bet\":10}}");
        String spin = post(server, "e=spin");
        assertTrue(spin.startsWith("POST /track/lss/android?token=placeholder-bwa-key ["));
        assertEquals(1, events(spin).length());
        Map<String, String> event = params(events(spin).getString(0));
        assertEquals(List.of("spin", "a", "b", "c"), List.of(event.get("e"), event.get("se1"), event.get("se2"), event.get("se3")));
        Map<String, String> ext = params(event.get("ext"));
        assertEquals("10", ext.get("bet"));
        assertEquals("1", ext.get("instance"));

        for (int i = 1; i <= 3; i++) {
            AppRun.call("{\"action\":\"logEvent\",\"target\":\"bi\",\"name\":\"q" + i + "\"}");
        }
        assertEquals(2, events(post(server, "e=q3")).length());
        assertFalse(server.requests.toString().contains("e=q1"));

        // Each start initializes the library again: the next session.
        AppRun.launch();
        assertTrue(post(server, "instance%3D2").contains("se1=appstart"));
    }
}
