/*
 * Checks the wallpaper engine under Robolectric, with no device: startEngine drives the engine's
 * callbacks by hand into a visible 1080 by 1920 surface, and the tests then advance the paused
 * main looper and call draw directly. One test steps 80 frames and checks that the props move and
 * the particle pool fills and turns over. Another checks that hiding or destroying the engine
 * stops scheduled work, and that showing it resumes work. The last samples pixels of one drawn
 * frame.
 */
package com.meldelix.zs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZSLiveWallpaperTest {

    /** The service as Android builds it, its engine on a phone-sized surface, visible. */
    static ZSLiveWallpaper.ZSAnimEngine startEngine() {
        ZSLiveWallpaper service = Robolectric.setupService(ZSLiveWallpaper.class);
        ZSLiveWallpaper.ZSAnimEngine engine = (ZSLiveWallpaper.ZSAnimEngine) service.onCreateEngine();
        // The engine callbacks run in the order Android would send them: create, then the surface
        // size, then visibility.
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 1080, 1920);
        engine.onVisibilityChanged(true);
        return engine;
    }

    /** Lets one frame's worth of looper and wall time pass, and draws the frame on canvas. */
    static void nextFrame(ZSLiveWallpaper.ZSAnimEngine engine, Canvas canvas) throws InterruptedException {
        // In Robolectric's paused looper, idleFor runs only the main-looper tasks that fall due
        // within this span. Real time is not advanced, so the sleep that follows covers that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AnimationWallpaper.FRAME_DELAY));
        Thread.sleep(AnimationWallpaper.FRAME_DELAY + 15);
        engine.draw(canvas);
    }

    @Test
    public void framesMoveThePropsAndTheSmokeComesAndGoes() throws Exception {
        ZSLiveWallpaper.ZSAnimEngine engine = startEngine();
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        int cloudX = engine.apCloud01.x;
        int zombieX = engine.apZombie01.x;
        // This is a copy, so later changes to engine.particles leave it as the starting set. The
        // retainAll at the end then keeps only the starting particles that are still present.
        Set<Particle> first = new HashSet<Particle>(engine.particles);
        assertFalse(first.isEmpty());

        int most = 0;
        for (int frame = 0; frame < 80; frame++) {
            nextFrame(engine, canvas);
            // The peak size is kept rather than the last one, so the cap must be reached at least
            // once in the 80 frames.
            most = Math.max(most, engine.particles.size());
        }

        assertTrue(engine.apWindmill.currentRotation > 0);
        assertNotEquals(cloudX, engine.apCloud01.x);
        assertNotEquals(zombieX, engine.apZombie01.x);
        assertEquals(engine.maxParticles, most);
        first.retainAll(engine.particles);
        assertTrue("the first particles are gone", first.isEmpty());
    }

    @Test
    public void hiddenWallpaperStopsDrawingFramesAndGoesOnWhenShownAgain() {
        ZSLiveWallpaper.ZSAnimEngine engine = startEngine();
        engine.onVisibilityChanged(false);
        int particles = engine.particles.size();
        // No draw is called here. Any change in the particle count would have to come from tasks
        // on the main looper, and a hidden engine must post none that do.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(particles, engine.particles.size());

        engine.onVisibilityChanged(true);
        // Three frame delays should be enough for the re-shown engine's looper tasks to add
        // particles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AnimationWallpaper.FRAME_DELAY * 3));
        assertTrue(engine.particles.size() > particles);

        engine.onDestroy();
        particles = engine.particles.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(particles, engine.particles.size());
    }

    @Test
    public void aFrameShowsTheScene() {
        ZSLiveWallpaper.ZSAnimEngine engine = startEngine();
        // A single draw with no looper time passed shows the scene as the engine starts.
        Bitmap frame = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        engine.draw(new Canvas(frame));

        // The sample points follow from the 1080 by 1920 frame: x 540 is the centre, and y 1900 is
        // twenty pixels above the bottom. Each colour is an opaque ARGB int.
        assertEquals(0xFF6FA8DC, frame.getPixel(540, 100));     // sky
        assertEquals(0xFF5B3A1E, frame.getPixel(540, 1900));    // underground
        assertEquals(0xFFF1C232, frame.getPixel(200, 200));     // logo
        // the house block, centred: image x 560..1100 from house x (1080 - 1660) / 2
        assertEquals(0xFF8E2B2B, frame.getPixel(540, 1920 - 260 + 14 - 100));
    }
}
