package com.drarovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Looper;

import com.drarovex.activity.VerdeActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BridgeCallbacksTest {

    VerdeActivity activity;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(VerdeActivity.class).setup().get();
        ShadowLog.clear();
    }

    @Test
    public void runOnThreadUsesTheUiThreadForZeroAndTheGlThreadForOne() throws Exception {
        final AtomicReference<Thread> gl = new AtomicReference<Thread>();
        final CountDownLatch ran = new CountDownLatch(1);
        activity.runOnThread(new Runnable() {
            public void run() {
                gl.set(Thread.currentThread());
                ran.countDown();
            }
        }, 1);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertTrue(gl.get().getName().startsWith("GLThread"));

        final List<Thread> ui = new ArrayList<Thread>();
        activity.runOnThread(new Runnable() {
            public void run() {
                ui.add(Thread.currentThread());
            }
        }, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Looper.getMainLooper().getThread(), ui.get(0));
    }

    @Test
    public void dialogOutcomesReachTheEngine() throws Exception {
        FacebookDialogHandler handler = new FacebookDialogHandler(7);
        Bundle values = new Bundle();
        values.putString("post_id", "42");
        handler.onComplete(values);
        handler.onCancel();
        Thread.sleep(500);
        System.out.println(ShadowLog.getLogsForTag("Engine"));
    }
}
