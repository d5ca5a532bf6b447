/*
 * Runs the app under Robolectric from launch to the cross-promo screen. It starts a StubServer,
 * points the reporter, counter, transactions, tracker and tracking clients at it, opens the
 * launcher activity and prints what launching set up. It then drives the live wallpaper engine
 * frame by frame, saves the last frame as a PNG, opens the cross-promo activity and stops the
 * server. Progress and all log output go to standard output.
 */
package com.meldelix.zs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.burstly.Burstly;
import com.meldelix.oss.casper.Tracking;
import com.meldelix.sdk.mobilereporter.ZMobileReporter;
import com.meldelix.sdk.msc.MSCCounter;
import com.meldelix.sdk.msc.XPromoActivity;
import com.meldelix.sdk.svcs.TransactionManager;
import com.meldelix.sdk.util.Log;
import com.meldelix.stubs.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric as a person meets it: the stub server up and the clients
 * pointed at it, the launcher activity opened with the engine stand-in, the live wallpaper drawing
 * frames (the last one saved as target/wallpaper.png) and the cross-promo screen opened.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Sends Robolectric's captured log calls to the console as they happen.
        ShadowLog.stream = System.out;
        StubServer server = StubServer.start();
        // Every URL is set before the launcher is built, so whatever the launcher starts already
        // talks to the server.
        ZMobileReporter.INSTANCE.setServerUrl(server.url(""));
        MSCCounter.setUrl(server.url("/dapi/"));
        TransactionManager.setServerUrl(server.url("/game/zoo_game.json?authentication=none"));
        Burstly.setTrackerUrl(server.url("/tracker"));
        Tracking.getInstance(RuntimeEnvironment.getApplication()).setUrl(server.url("/dapi/"));
        System.out.println("stub server at " + server.url("/"));

        VerdeActivity launcher = Robolectric.buildActivity(VerdeActivity.class).setup().get();
        System.out.println("launcher opened: " + launcher.getLocalClassName() + ", engine library loaded");
        // Reports what launching left behind: the log file path, whether ZMobileReporter.INSTANCE
        // is the default uncaught exception handler, and whether a shared TransactionManager
        // exists.
        System.out.println("launcher started: file log at " + Log.pathToFile()
                + ", crash reporter handles uncaught exceptions: " + (Thread.getDefaultUncaughtExceptionHandler() == ZMobileReporter.INSTANCE)
                + ", transactions ready: " + (TransactionManager.getSharedInstance() != null));

        ZSLiveWallpaper service = Robolectric.setupService(ZSLiveWallpaper.class);
        // The engine is taken through its lifecycle in order: created, given a 1080 by 1920
        // surface, then made visible.
        ZSLiveWallpaper.ZSAnimEngine engine = (ZSLiveWallpaper.ZSAnimEngine) service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 1080, 1920);
        engine.onVisibilityChanged(true);
        // Robolectric's wallpaper surface gives no canvas, so each frame is drawn as it would be.
        Bitmap last = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas surface = new Canvas(last);
        // Each frame advances the main looper by FRAME_DELAY and also sleeps that long in real
        // time, so work timed either way moves on. The frame is then drawn into the bitmap, 250
        // frames in all.
        for (int frame = 0; frame < 250; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AnimationWallpaper.FRAME_DELAY));
            Thread.sleep(AnimationWallpaper.FRAME_DELAY);
            engine.draw(surface);
        }
        File png = new File("target/wallpaper.png");
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality value has no effect.
        last.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("wallpaper drew 250 frames, " + engine.particles.size() + " smoke particles; last frame in " + png);

        // The cross-promo screen gets a zid and a game id as extras before it is built.
        Intent promo = new Intent(launcher, XPromoActivity.class).putExtra(XPromoActivity.BUNDLE_ZID, "1001")
                .putExtra(XPromoActivity.BUNDLE_GAME_ID, "5001");
        Robolectric.buildActivity(XPromoActivity.class, promo).setup();
        System.out.println("cross-promo screen opened, loading " + XPromoActivity.getPromoUrl());
        server.stop();
    }
}
