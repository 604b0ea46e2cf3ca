/*
 * Stand-in for Google VR's AndroidCompat (headset runtime, not served by any registry).
 */
package com.google.vr.ndk.base;

import android.app.Activity;
import android.util.Log;

public class AndroidCompat
{
	private static final String TAG = "AndroidCompat";

	public static void setSustainedPerformanceMode(Activity activity, boolean enabled)
	{
		activity.getWindow().setSustainedPerformanceMode(enabled);
	}

	public static void setVrModeEnabled(Activity activity, boolean enabled)
	{
		Log.i(TAG, "setVrModeEnabled " + enabled);
	}
}
