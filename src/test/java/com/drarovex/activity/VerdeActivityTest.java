package com.drarovex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.meldelix.sdk.svcs.TransactionManager;
import com.meldelix.sdk.svcs.ZTrack;
import com.meldelix.sdk.util.FileUtils;
import com.meldelix.stubs.StubServer;
import com.meldelix.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Each test class runs in its own JVM (surefire reuseForks=false), so this launcher is the process's first. */
@RunWith(RobolectricTestRunner.class)
public class VerdeActivityTest {

    @Test
    public void launcherStartsTheServicesAndAsksAboutTheLastRunsCrash() throws Exception {
        StubServer server = StubServer.start();
        TransactionManager.setServerUrl(server.url("/game/zoo_game.json?authentication=none"));
        Application app = RuntimeEnvironment.getApplication();
        // The trace is written before the launch, so the launcher finds a crash from the last run
        // and shows the dialog checked below.
        FileUtils.saveTextFile(app.getCacheDir(), "1000.trace", "java.lang.IllegalStateException: last run", false);

        Robolectric.buildActivity(VerdeActivity.class).setup();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ZTrack.count("coins", "shop", "", "weapons", "axe", null, "buy");
        // The batch is posted from the transaction thread, so the test waits for it instead of
        // reading the server right after counting.
        Wait.until("the stats batch", () -> !server.batches.isEmpty());
        assertEquals("RecordStatsController.default", server.batches.get(0).getJSONObject("transactions")
                .getJSONObject("0").getString("functionName"));
        // the server stays up with this class's JVM: stopped now, the batch's answer could be cut
        // off, and the transaction thread would post it again and again
    }
}
