package com.meldelix.testing;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLog;

/** Waits, a bounded time, for work that other threads do. */
public final class Wait {

    private Wait() {
    }

    /**
     * Polls every 20 ms for up to 10 s. A condition that is already true returns without sleeping,
     * and an exception from the condition ends the wait.
     */
    public static void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The messages logged under tag that contain part, in order. */
    public static List<String> logs(String tag, String part) {
        List<String> found = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(part)) {
                found.add(item.msg);
            }
        }
        return found;
    }

    /** Waits for a message under tag that contains part, and gives the first one. */
    public static String forLog(final String tag, final String part) throws Exception {
        until(tag + " log \"" + part + "\"", new Callable<Boolean>() {
            public Boolean call() {
                return !logs(tag, part).isEmpty();
            }
        });
        // ShadowLog keeps earlier messages, so this can be a match logged before the call.
        return logs(tag, part).get(0);
    }
}
