/*
 * Forwards the results of asynchronous Facebook API requests to native code. Each of the five
 * RequestListener callbacks captures its response or exception, plus the caller's state object, in
 * a Runnable. It posts that Runnable by reflection to VerdeActivity's runOnThread on the GL
 * thread, where the matching native method receives mObject first.
 */
package com.drarovex;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class FacebookRequestHandler implements AsyncFacebookRunner.RequestListener
{
	public static final int UI_THREAD = 0;
	public static final int GL_THREAD = 1;

	/**
	 * Integer handle chosen by the caller and passed back untouched as the first argument of every
	 * native method.
	 */
	private int mObject = 0;

	public FacebookRequestHandler(int object)
	{
		mObject = object;
	}

	/**
	 * Same reflective dispatch as the dialog handler. If VerdeActivity, getActivity or runOnThread
	 * cannot be found or called, the exception is caught and ignored, so the result is dropped
	 * without any native call.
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
	public void onComplete(final String response, final Object state)
	{
		runOnThread(new Runnable()
		{
			public void run()
			{
				nativeOnComplete(mObject, response, state);
			}
		}, GL_THREAD);
	}

	@Override
	public void onIOException(final IOException e, final Object state)
	{
		runOnThread(new Runnable()
		{
			public void run()
			{
				nativeOnIOException(mObject, e, state);
			}
		}, GL_THREAD);
	}

	@Override
	public void onFileNotFoundException(final FileNotFoundException e, final Object state)
	{
		runOnThread(new Runnable()
		{
			public void run()
			{
				nativeOnFileNotFoundException(mObject, e, state);
			}
		}, GL_THREAD);
	}

	@Override
	public void onMalformedURLException(final MalformedURLException e, final Object state)
	{
		runOnThread(new Runnable()
		{
			public void run()
			{
				nativeOnMalformedURLException(mObject, e, state);
			}
		}, GL_THREAD);
	}

	@Override
	public void onFacebookError(final FacebookError e, final Object state)
	{
		runOnThread(new Runnable()
		{
			public void run()
			{
				nativeOnFacebookError(mObject, e, state);
			}
		}, GL_THREAD);
	}

	/**
	 * These are instance natives, unlike the dialog handler's static ones, so the native side also
	 * receives this handler object. State is the object the request was started with, passed
	 * through unchanged.
	 */
	private native void nativeOnComplete(int object, String response, Object state);
	private native void nativeOnIOException(int object, IOException e, Object state);
	private native void nativeOnFileNotFoundException(int object, FileNotFoundException e, Object state);
	private native void nativeOnMalformedURLException(int object, MalformedURLException e, Object state);
	private native void nativeOnFacebookError(int object, FacebookError e, Object state);
}
