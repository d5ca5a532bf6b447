/*
 * Watches device orientation and reports changes to native code on the GL thread, dropping repeats
 * and readings that come too soon. Nothing is reported until setDelegate supplies a non-zero
 * handle.
 */
package com.drarovex;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import com.drarovex.activity.VerdeActivity;

public class OrientationEventHandler extends OrientationEventListener {
    private int mDelegate = 0;
    /**
     * Starts at -2, outside the listener's range of -1 for unknown or 0 to 359 degrees, so the
     * first reading always counts as a change.
     */
    private int mCurrentOrientation = -2;
    private boolean mEnabled = false;
    
    private long lastEvent = -1;
    private static final long DELAY = 400;
    
    public OrientationEventHandler(Context context) {
        super(context, SensorManager.SENSOR_DELAY_NORMAL);
    }
    
    public void setDelegate(int delegate) {
        mDelegate = delegate;
    }
    
    /**
     * mEnabled makes repeated enable or disable calls no-ops toward the superclass.
     */
    public void enable() {
        if (!mEnabled) {
            mEnabled = true;
            super.enable();
        }
    }
    
    public void disable() {
        if (mEnabled) {
            mEnabled = false;
            super.disable();
        }
    }
    
    public void onOrientationChanged(int orientation) {
        long now = System.currentTimeMillis();
        // Drops readings within DELAY ms of the last delivered one. For example, if 1000 was
        // delivered, 1300 is dropped and 1401 passes. A lastEvent of -1 lets the first reading
        // through.
        if (orientation != mCurrentOrientation && mDelegate != 0 && (now - lastEvent) > DELAY) {
            lastEvent = now;
            mCurrentOrientation = orientation;
            VerdeActivity.getActivity().runOnThread(new Runnable() {
                public void run() {
                    nativeOnOrientationChanged(mDelegate, orientation);
                }
            }, VerdeActivity.GL_THREAD);
        }
    }
    
    private static native void nativeOnOrientationChanged(int delegate, int orientation);
}
