/*
 * Confirms an app download to an ad tracker. burstlyDownloadTracking starts a background thread
 * that builds a GET URL from the SHA-1 hex digest of the telephony device id, the package name and
 * the version code. It then reads the first line of the reply and passes it, or null on any
 * failure, to the native callback on the GL thread.
 */
package com.drarovex.burstly;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.drarovex.activity.VerdeActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class Burstly
{
	private static final String TAG = "Burstly";
	private int delegate = 0;
	/**
	 * Shared by all instances; setTrackerUrl affects only URLs built after the change.
	 */
	private static String sTrackerUrl = "http://req.appads.com/scripts/ConfirmDownload.aspx";

	/**
	 * Sets the ad tracker URL that downloads are confirmed to.
	 */
	public static void setTrackerUrl(String url) {
		sTrackerUrl = url;
	}

	public Burstly(int del) {
		delegate = del;
	}

	public void burstlyDownloadTracking()
	{
		Thread t = new Thread() {
			public void run()
			{
				burstlyDownloadTracking_impl();
			}
		};
		t.start();
	}

	private void burstlyDownloadTracking_impl()
	{
		HttpURLConnection urlConnection = null;

		try
		{
			VerdeActivity va = VerdeActivity.getActivity();
			String unhashedDeviceId = ((TelephonyManager)va.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// Hashes length() bytes; ISO-8859-1 encodes one byte per char, so this covers the
			// whole encoded id. A null device id throws here and ends in the null callback.
			md.update(unhashedDeviceId.getBytes("iso-8859-1"), 0, unhashedDeviceId.length());
			byte[] sha1hash = md.digest();
			String deviceId = convertToHexString(sha1hash);

			URL url;

			String bundleId = va.getPackageName();

			PackageInfo pInfo = va.getPackageManager().getPackageInfo(va.getPackageName(), 0);
			String version = Integer.toString(pInfo.versionCode);

			url = new URL(sTrackerUrl + "?deviceId=" + deviceId + "&bundleId=" + bundleId + "&version=" + version);

			urlConnection = (HttpURLConnection)url.openConnection();

			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.connect();

			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			String retval = convertStreamToString(in);
			doCallback(delegate, retval);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception attempting to call REST API: ", e);
			if (urlConnection != null)
			{
				urlConnection.disconnect();
			}
			// Any failure, from hashing to reading the reply, reports null to native code.
			doCallback(delegate, null);
		}
		finally
		{
			if (urlConnection != null)
			{
				urlConnection.disconnect();
			}
		}
	}

	private String convertStreamToString(java.io.InputStream is)
	{
		String retval = null;
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
			// Only the first line is kept. On an empty reply, readLine returns null and the
			// concatenation yields the string "null".
			retval = "" + reader.readLine();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Didn't stringify result: ", e);
		}
		return retval;
	}


	private String convertToHexString(byte[] bytes)
	{
		StringBuffer sb = new StringBuffer(bytes.length * 2);

		for (int i = 0; i < bytes.length; ++i)
		{
			// The shift sign-extends, so 0xA5 becomes -6. convertDigit masks that back to 10,
			// giving 'a', and the low nibble 5 gives '5', so the byte renders as "a5".
			sb.append(convertDigit(bytes[i] >> 4));
			sb.append(convertDigit(bytes[i] & 0xF));
		}

		return sb.toString();
	}

	private static char convertDigit(int digit)
	{
		digit &= 0xF;
		if (digit >= 10)
		{
			return ((char)(digit - 10 + 'a'));
		}

		return ((char)(digit + '0'));
	}

	private native void callback(int delegate, String retval);

	private void doCallback(final int delegate, final String result) {
		// A zero delegate means no listener, so the result is discarded.
		if (delegate != 0) {
			VerdeActivity.getActivity().runOnThread(new Runnable() {
				public void run()
				{
					callback(delegate, result);
				}
			}, VerdeActivity.GL_THREAD);
		}
	}


}
