/*
 * Relays the outcome of a Facebook dialog to native code. Each of the four listener callbacks
 * wraps its arguments in a Runnable and hands it, through reflection, to the VerdeActivity
 * singleton's runOnThread for the GL thread. There the matching static native method receives them
 * together with the delegate given at construction.
 */
package com.drarovex;

import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

public class FacebookDialogHandler implements Facebook.DialogListener
{
	private static final String TAG = "FacebookDialogHandler";
	public static final int UI_THREAD = 0;
	public static final int GL_THREAD = 1;

	/**
	 * Integer handle passed back unchanged as the first argument of every native call; this class
	 * never interprets it.
	 */
	private int mDelegate = 0;

	FacebookDialogHandler(int delegate)
	{
		mDelegate = delegate;
	}

	/**
	 * Looks VerdeActivity up by name on each call. getActivity is invoked with the class object as
	 * receiver, which a static method ignores. If any lookup or invocation throws, the exception
	 * is swallowed and r never runs.
	 */
	private void runOnThread(Runnable r, int tid)
	{
		try
		{
			Class verdeClass = Class.forName("com.drarovex.activity.VerdeActivity");
			java.lang.reflect.Method getActivity = verdeClass.getDeclaredMethod("getActivity");
			java.lang.reflect.Method runOnThread = verdeClass.getDeclaredMethod("runOnThread", Runnable.class, int.class);
			Object verdeActivity = getActivity.invoke(verdeClass);
			runOnThread.invoke(verdeActivity, r, Integer.valueOf(tid));
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void onComplete(final Bundle values)
	{
		runOnThread(new Runnable()
		{
			public void run()
			{
				nativeOnComplete(mDelegate, values);
			}
		}, GL_THREAD);
	}

	@Override
	public void onFacebookError(final FacebookError e)
	{
		runOnThread(new Runnable()
		{
			public void run()
			{
				nativeOnFacebookError(mDelegate, e);
			}
		}, GL_THREAD);
	}

	@Override
	public void onError(final DialogError e)
	{
		runOnThread(new Runnable()
		{
			public void run()
			{
				nativeOnError(mDelegate, e);
			}
		}, GL_THREAD);
	}

	@Override
	public void onCancel()
	{
		runOnThread(new Runnable()
		{
			public void run()
			{
				nativeOnCancel(mDelegate);
			}
		}, GL_THREAD);
	}

	private static native void nativeOnComplete(int delegate, Bundle values);

	private static native void nativeOnFacebookError(int delegate, FacebookError e);

	private static native void nativeOnError(int delegate, DialogError e);

	private static native void nativeOnCancel(int delegate);
}
