package com.drametor.luckystreak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.Socket;

/**
 * The start, and the README's start command: the stand-in game server from stubs/ runs, the app
 * starts from its launcher intent, asks for its settings and shows the login page. With
 * -Dstart.log=true the app's log and the loaded URL are printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.PageShadow.class)
public class StartTest {

    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/gameserver/GameServer.java").inheritIO().start();
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("localhost", 8765)) {
                return;
            } catch (Exception e) {
                if (i > 300) throw e;
                Thread.sleep(50);
            }
        }
    }

    @AfterClass
    public static void stopServer() throws InterruptedException {
        server.destroy();
        server.waitFor();
    }

    @Test
    public void startsOnTheLoginPageWithTheServersSettings() throws Exception {
        boolean print = Boolean.getBoolean("start.log");
        if (print) {
            ShadowLog.stream = System.out;
        }
        AppRun.launch();
        AppRun.waitForPage();
        if (print) {
            System.out.println("Web view loaded: " + AppRun.loadedUrl());
        }
        assertEquals("http://localhost:8765/login.html", AppRun.loadedUrl());
        assertArrayEquals(new String[] {"localhost"}, InAppBrowser.cacheHosts);
    }
}
