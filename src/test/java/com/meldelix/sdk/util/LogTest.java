/*
 * Sets up Log to write to a file and logs an info, a warning and an error with an exception. It
 * waits, since the file fills asynchronously, until the cache file zlog.log holds three lines,
 * then checks each line's layout.
 */
package com.meldelix.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.meldelix.testing.Wait;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Test
    public void linesLandInTheCacheFileInOrder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Log.init(app, true);
        final File file = new File(Log.pathToFile());
        assertEquals(new File(app.getCacheDir(), "zlog.log"), file);
        Log.i("Game", "started");
        Log.w("Game", "low memory");
        Log.e("Game", "failed", new IllegalStateException("boom"));
        Wait.until("three lines", () -> file.exists() && FileUtils.readTextFile(file).split("\n").length == 3);

        String[] lines = FileUtils.readTextFile(file).split("\n");
        // Layout: level letter padded to three characters, date and time to the millisecond, a
        // tab, the tag right-aligned in fifty characters, a tab, then the message.
        assertTrue(lines[0], lines[0].matches("I   \\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\t {46}Game\\tstarted"));
        assertTrue(lines[1], lines[1].startsWith("W  ") && lines[1].endsWith("\tlow memory"));
        // An exception is appended after a comma as its toString.
        assertTrue(lines[2], lines[2].endsWith("\tfailed, java.lang.IllegalStateException: boom"));
    }
}
