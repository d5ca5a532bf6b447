package com.drarovex.ui;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.drarovex.activity.VerdeActivity;
import com.meldelix.zombiesmash.R;

import java.util.concurrent.CountDownLatch;

/**
 * A view group that the engine places in VerdeActivity's layout by its frame, in pixels.
 */
class ScrollView extends AbsoluteLayout {

  protected final int mObject;
  protected boolean mInWindow = false;
  private RectF mFrame;

  protected ScrollView(Activity activity, int nativeObject) {
    this(activity, nativeObject, new RectF());
  }

  protected ScrollView(Activity activity, int nativeObject, RectF frame) {
    super(activity);
    mObject = nativeObject;
    mFrame = new RectF(frame);
    final ViewGroup root = (ViewGroup) activity.findViewById(R.id.verde_gl_surfaceview).getParent();
    // Added once the subclass is built, since attaching calls its onAttachedToWindow.
    root.post(new Runnable() {
      public void run() {
        root.addView(ScrollView.this, layoutParameters(mFrame));
      }
    });
  }

  public RectF getFrame() {
    return new RectF(mFrame);
  }

  protected void _setFrame(RectF r) {
    mFrame = new RectF(r);
    setLayoutParams(layoutParameters(mFrame));
  }

  /** The frame's area in this view's own coordinates. */
  protected RectF boundsFromFrame(RectF frame) {
    return new RectF(0, 0, frame.width(), frame.height());
  }

  protected AbsoluteLayout.LayoutParams layoutParameters(RectF frame) {
    return new AbsoluteLayout.LayoutParams(Math.round(frame.width()), Math.round(frame.height()),
        Math.round(frame.left), Math.round(frame.top));
  }

  protected void __setBackgroundColor(int color) {
    setBackgroundColor(color);
  }

  public static boolean runningOnUiThread() {
    return Looper.myLooper() == Looper.getMainLooper();
  }

  protected void runOnUiThread(Runnable r, boolean wait) {
    runOnThread(r, VerdeActivity.UI_THREAD, wait);
  }

  protected void runOnGlThread(Runnable r, boolean wait) {
    runOnThread(r, VerdeActivity.GL_THREAD, wait);
  }

  /** With wait, returns once r has run on that thread. */
  private static void runOnThread(final Runnable r, int thread, boolean wait) {
    if (!wait) {
      VerdeActivity.getActivity().runOnThread(r, thread);
      return;
    }
    final CountDownLatch done = new CountDownLatch(1);
    VerdeActivity.getActivity().runOnThread(new Runnable() {
      public void run() {
        try {
          r.run();
        } finally {
          done.countDown();
        }
      }
    }, thread);
    try {
      done.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    mInWindow = true;
  }

  @Override
  protected void onDetachedFromWindow() {
    mInWindow = false;
    super.onDetachedFromWindow();
  }
}
