/*
 * Tests the UI proxies the engine drives. One is an alert dialog built from a colon-separated
 * string that reports the pressed button. The other is a table view laid over the game's surface
 * that asks the engine for row heights and cell content and reports clicks and scrolls. Engine
 * calls show up as "Engine" log lines, which the tests look for. idle() drains the main looper so
 * UI work posted by the proxies runs before the asserts. Extra threads play the engine's own
 * thread to check that calls made off the UI thread still end up on it.
 */
package com.drarovex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drarovex.activity.VerdeActivity;
import com.meldelix.testing.Wait;
import com.meldelix.zombiesmash.R;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The test does the engine's part: it creates the proxies with its handle and calls them. */
@RunWith(RobolectricTestRunner.class)
public class EngineViewsTest {

    VerdeActivity activity;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(VerdeActivity.class).setup().get();
        ShadowLog.clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    android.app.AlertDialog show(String param) {
        // invokeMethod returns null for show. The param reads
        // title:message:negative:neutral:positive, and "(null)" hides a button.
        assertEquals(null, new AlertDialog(11).invokeMethod("show", param));
        idle();
        return (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void press(android.app.AlertDialog dialog, int button) {
        // Idling after the click lets the posted dismissed: callback reach the engine before
        // anything is checked.
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void alertShowsItsButtonsAndReportsThePressedOne() throws Exception {
        android.app.AlertDialog dialog = show("Title:Message:No:(null):Yes");
        assertTrue(dialog.isShowing());
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The "(null)" neutral entry leaves that button present but GONE.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());

        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        press(show("T:M:No:Later:Yes"), DialogInterface.BUTTON_NEUTRAL);
        press(show("T:M:No:Later:Yes"), DialogInterface.BUTTON_POSITIVE);

        // One dismissed: call per press, three in all, including the press on the two-button
        // dialog.
        assertEquals(3, Wait.logs("Engine", "AlertDialog.performSelector object=11 selector=dismissed:").size());
        // The three presses come through as the arguments -1, 0 and 1, not as the platform's
        // button constants.
        Wait.forLog("Engine", "selector=dismissed: argument=-1 ");
        Wait.forLog("Engine", "selector=dismissed: argument=0 ");
        Wait.forLog("Engine", "selector=dismissed: argument=1 ");
    }

    @Test
    public void tableShowsTheEngineRowsAndReportsClicksAndScrolls() throws Exception {
        // The RectF is left, top, right, bottom: (10, 20, 330, 500) gives x 10, y 20 and width 330
        // − 10 = 320.
        TableView table = TableView.create(activity, 21, new RectF(10, 20, 330, 500));
        idle();
        // Added to the GL surface view's parent, so the table sits over the game.
        assertSame(activity.findViewById(R.id.verde_gl_surfaceview).getParent(), table.getParent());
        AbsoluteLayout.LayoutParams placed = (AbsoluteLayout.LayoutParams) table.getLayoutParams();
        assertEquals(10, placed.x);
        assertEquals(20, placed.y);
        assertEquals(320, placed.width);

        table.reloadData(30);
        // reloadData asks the engine for each row's height right away: 30 rows give 30 cellHeight
        // lines before any idling.
        assertEquals(30, Wait.logs("Engine", "TableView.cellHeight object=21").size());
        idle();
        ListView list = (ListView) table.getChildAt(0);
        assertEquals(30, list.getCount());
        View first = list.getChildAt(0);
        assertEquals(44, first.getHeight());
        Wait.forLog("Engine", "TableViewCell.cellContent object=21 row=0");
        // Cell content is filled in later, so the test sleeps and then idles again before reading
        // the row's text.
        Thread.sleep(100);
        idle();
        assertEquals("Row 0", ((TextView) ((TableViewCell) first).getChildAt(0)).getText().toString());
        Wait.forLog("Engine", "TableView.onScroll object=21 first=0");

        list.performItemClick(list.getChildAt(2), 2, 0);
        // The click is handed to the engine on the GLThread, not on the UI thread.
        assertTrue(Wait.forLog("Engine", "TableView.cellClicked object=21 row=2").contains("[thread=GLThread"));

        table.scrollToRow(25, true);
        // The scroll is animated, so the looper is advanced by two seconds of virtual time to let
        // it finish.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(list.getFirstVisiblePosition() > 0);
        assertFalse(Wait.logs("Engine", "TableView.onScroll object=21 first=" + list.getFirstVisiblePosition()).isEmpty());

        // the engine reloads fewer rows from its own thread while the user scrolls back up
        Thread engine = new Thread(() -> table.reloadData(3));
        engine.start();
        engine.join();
        // The scroll back comes after a reload made on another thread; once the looper drains, the
        // list has the new count of 3.
        list.scrollListBy(-200);
        idle();
        assertEquals(3, list.getCount());
    }

    @Test
    public void tableCreatedFromAnotherThreadIsBuiltOnTheUiThread() throws Exception {
        // The two-argument create is called from a non-UI thread, so the view must be built on the
        // UI thread. The loop keeps draining the main looper while that thread lives, for at most
        // 10 seconds.
        final AtomicReference<TableView> made = new AtomicReference<TableView>();
        Thread engine = new Thread() {
            public void run() {
                made.set(TableView.create(activity, 22));
            }
        };
        engine.start();
        long end = System.currentTimeMillis() + 10000;
        while (engine.isAlive() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        idle();
        // The proxy keeps the handle it was given in mObject.
        assertEquals(22, made.get().mObject);
        assertSame(activity.findViewById(R.id.verde_gl_surfaceview).getParent(), made.get().getParent());
    }
}
