/*
 * Tests the crash reporter. A crash that goes through the default handler is written to the cache
 * directory as a .trace file, and it is also passed on to the handler that was in place before
 * init. process(activity) then shows a dialog: Yes sends the trace to the server and deletes it,
 * No deletes it, and a remembered answer skips the dialog next time. If a send fails, the trace's
 * path is added to ignored_trace_files.config so the user is not asked about it again. setUp
 * installs the test's handler before init and shortens the connection burst timer so sends go out
 * within the test's waits.
 */
package com.meldelix.sdk.mobilereporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.CheckBox;

import com.meldelix.sdk.net.ConnectionManager;
import com.meldelix.sdk.util.FileUtils;
import com.meldelix.stubs.StubServer;
import com.meldelix.testing.Wait;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FilenameFilter;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ZMobileReporterTest {

    StubServer server;
    Application app;
    Activity activity;
    /**
     * Crashes the reporter passed on to the handler installed before it.
     */
    final List<Throwable> passedOn = new ArrayList<Throwable>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the platform's handler, which the reporter passes each crash on to
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                passedOn.add(e);
            }
        });
        // The shared ConnectionManager's timer drops to 200 ms so queued sends go out quickly;
        // tearDown puts back 30000 so later tests see the usual value.
        ConnectionManager.INSTANCE.setBurstTimer(200);
        ConnectionManager.INSTANCE.restartBurstTimer();
        // init comes after the test's handler is in place, so that handler is the one crashes are
        // passed on to.
        ZMobileReporter.INSTANCE.init(app);
        ZMobileReporter.INSTANCE.setServerUrl(server.url(""));
    }

    @After
    public void tearDown() {
        server.stop();
        ConnectionManager.INSTANCE.setBurstTimer(30000);
        ConnectionManager.INSTANCE.restartBurstTimer();
    }

    File[] traces() {
        return app.getCacheDir().listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".trace");
            }
        });
    }

    void crash(String message) throws InterruptedException {
        // After init the default handler is the reporter's, so this follows the path of a real
        // uncaught crash.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException(message));
        Thread.sleep(2); // trace files are named by the millisecond
    }

    Dialog answer(boolean remember, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((CheckBox) dialog.findViewById(R.id.dialog_remember_preference)).setChecked(remember);
        dialog.findViewById(button).performClick();
        return dialog;
    }

    Callable<Boolean> noTraces() {
        return new Callable<Boolean>() {
            public Boolean call() {
                // A finished send leaves no trace files, because each one is removed once it has
                // been sent.
                return traces().length == 0;
            }
        };
    }

    @Test
    public void crashIsSavedAndSentOnYes() throws Exception {
        crash("boom :)");
        assertEquals(1, passedOn.size());
        assertEquals(1, traces().length);
        // The trace starts with the exception's text, so "boom :)" gives
        // "java.lang.IllegalStateException: boom :)".
        assertTrue(FileUtils.readTextFile(traces()[0]).startsWith("java.lang.IllegalStateException: boom"));

        ZMobileReporter.INSTANCE.process(activity);
        Dialog dialog = answer(false, R.id.dialog_yes);
        assertFalse(dialog.isShowing());

        Wait.until("the traces to be sent and removed", noTraces());
        assertEquals(1, server.crashes.size());
        Map<String, String> sent = server.crashes.get(0);
        assertTrue(sent.get("log").startsWith("java.lang.IllegalStateException: boom"));
        // The pattern is the exception class followed by the file of the throwing frame, which
        // here is this test's crash().
        assertTrue(sent.get("pattern"), sent.get("pattern").startsWith("java.lang.IllegalStateException:ZMobileReporterTest.java:"));
        assertEquals(app.getPackageName(), sent.get("bundleidentifier"));
        assertEquals("ZS", sent.get("applicationname"));
    }

    @Test
    public void noDeletesTheNewTraces() throws Exception {
        crash("first");
        ZMobileReporter.INSTANCE.process(activity);
        answer(false, R.id.dialog_no);
        // No deletes the trace at once and sends nothing.
        assertEquals(0, traces().length);
        assertTrue(server.crashes.isEmpty());
    }

    @Test
    public void rememberedYesSendsWithoutDialog() throws Exception {
        crash("first");
        ZMobileReporter.INSTANCE.process(activity);
        Dialog first = answer(true, R.id.dialog_yes);
        Wait.until("the first trace to be sent", noTraces());

        crash("second");
        ZMobileReporter.INSTANCE.process(activity);
        // The latest dialog is still the first one, so the remembered Yes showed no new dialog.
        assertSame(first, ShadowDialog.getLatestDialog());
        Wait.until("the second trace to be sent", noTraces());
        assertEquals(2, server.crashes.size());
    }

    @Test
    public void rememberedNoDeletesWithoutDialog() throws Exception {
        crash("first");
        ZMobileReporter.INSTANCE.process(activity);
        Dialog first = answer(true, R.id.dialog_no);

        crash("second");
        ZMobileReporter.INSTANCE.process(activity);
        assertSame(first, ShadowDialog.getLatestDialog());
        // The remembered No deletes the second trace without asking and without sending.
        assertEquals(0, traces().length);
        assertTrue(server.crashes.isEmpty());
    }

    @Test
    public void failedSendKeepsTracesAndIgnoresThemAfterwards() throws Exception {
        // Stopping the server makes the send fail.
        server.stop();
        crash("unsent");
        ZMobileReporter.INSTANCE.process(activity);
        answer(false, R.id.dialog_yes);

        final File ignoreList = new File(app.getCacheDir(), "ignored_trace_files.config");
        Wait.until("the ignore list", new Callable<Boolean>() {
            public Boolean call() {
                return ignoreList.exists();
            }
        });
        assertEquals(1, traces().length);
        // The list holds one absolute path per line, each ending in "\n".
        assertEquals(traces()[0].getAbsolutePath() + "\n", FileUtils.readTextFile(ignoreList));

        Dialog asked = ShadowDialog.getLatestDialog();
        // The trace is on the ignore list, so processing again shows no new dialog.
        ZMobileReporter.INSTANCE.process(activity);
        assertSame(asked, ShadowDialog.getLatestDialog());

        // a sign-in page of the network answers in the collector's place
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/", exchange -> {
            byte[] page = "<html><body>Sign in to the network<br></body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        portal.start();
        // This page answers 200 with HTML. The trace still stays on disk and goes on the ignore
        // list, so it counts as a failed send.
        ZMobileReporter.INSTANCE.setServerUrl("http://127.0.0.1:" + portal.getAddress().getPort());
        crash("unread");
        ZMobileReporter.INSTANCE.process(activity);
        answer(false, R.id.dialog_yes);
        Wait.until("the second trace on the ignore list", () -> FileUtils.readTextFile(ignoreList).split("\n").length == 2);
        assertEquals(2, traces().length);
        portal.stop(0);
    }
}
