package com.drarovex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;

import com.meldelix.sdk.mobilereporter.ZMobileReporter;
import com.meldelix.sdk.msc.XPromoActivity;
import com.meldelix.sdk.svcs.TransactionManager;
import com.meldelix.zombiesmash.R;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's launcher activity and the Java side of its native engine: the bridge classes reach
 * the current instance through getActivity() and run their callbacks on its threads.
 */
public class VerdeActivity extends Activity {
    private static final String TAG = "VerdeActivity";

    public static final int UI_THREAD = 0;
    public static final int GL_THREAD = 1;

    static {
        System.loadLibrary("engine");
    }

    private static VerdeActivity sActivity;
    private static boolean sServicesStarted;

    private GLSurfaceView mGLView;

    public static VerdeActivity getActivity() {
        return sActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        // The app's own services start once per process, not again when the launcher is recreated.
        if (!sServicesStarted) {
            sServicesStarted = true;
            Context app = getApplicationContext();
            com.meldelix.sdk.util.Log.init(app, (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            ZMobileReporter.INSTANCE.init(app);
            TransactionManager.init(app);
            XPromoActivity.runBridgeTest(app);
        }
        // A crash saved in the last run is asked about when the app opens.
        ZMobileReporter.INSTANCE.process(this);
        setContentView(R.layout.verde);
        mGLView = (GLSurfaceView) findViewById(R.id.verde_gl_surfaceview);
        // The engine draws through its own calls; the renderer only gives the view its GL thread.
        mGLView.setRenderer(new GLSurfaceView.Renderer() {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            public void onSurfaceChanged(GL10 gl, int width, int height) {
            }

            public void onDrawFrame(GL10 gl) {
            }
        });
    }

    /**
     * Runs r on the UI thread (UI_THREAD) or on the engine's GL thread (GL_THREAD).
     */
    public void runOnThread(Runnable r, int thread) {
        if (thread == GL_THREAD) {
            mGLView.queueEvent(r);
        } else {
            runOnUiThread(r);
        }
    }

    /**
     * The application's meta-data from the manifest, empty when it has none.
     */
    public Bundle getMetaData() {
        Bundle metaData = null;
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no application info", e);
        }
        return (metaData != null) ? metaData : new Bundle();
    }
}
