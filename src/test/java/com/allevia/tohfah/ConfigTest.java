/*
 * Writes a temporary comma-separated config, serves it through ConfigServer for the whole class,
 * waits for App's load and checks what reached the default preferences. The single test expects
 * the well-formed lines to be stored under their preference keys with typed values and every other
 * line to be skipped.
 */
package com.allevia.tohfah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import unnamed.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    static HttpServer server;

    @BeforeClass
    public static void serveConfig() throws Exception {
        File config = File.createTempFile("config", ".txt");
        config.deleteOnExit();
        // The lines mix a key that is not a number, a byte-order mark before 3, a value padded
        // with spaces, an empty line, a non-numeric value and the unknown key 9, so the parser's
        // skip rules are exercised.
        Files.write(config.toPath(), ("x,1\n\ufeff3,Hello\n2, 7 \n\n4,soon\n9,unknown\n0,true\n1,http://example.org/c\n")
                .getBytes(StandardCharsets.UTF_8));
        server = ConfigServer.start(config.getPath());
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void startUpSavesTheServedConfigAndSkipsBadLines() throws Exception {
        Host.waitForConfig();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("Hello", prefs.getString("congrat_message", null));
        // The padded value 7 must be trimmed and stored as an int.
        assertEquals(7, prefs.getInt("splash_timer", 0));
        assertFalse(prefs.contains("ads_timer"));
        assertEquals(true, prefs.getBoolean("use_splash_congrat", false));
        assertEquals("http://example.org/c", prefs.getString("splash_congrat_url", null));
        // Four entries in all confirm that none of the skipped lines added a key.
        assertEquals(4, prefs.getAll().size());
    }
}
