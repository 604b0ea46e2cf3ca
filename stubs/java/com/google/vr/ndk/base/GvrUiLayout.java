/*
 * Stand-in for Google VR's UI layout (headset runtime): there is no VR settings app to open.
 */
package com.google.vr.ndk.base;

import android.app.Activity;
import android.util.Log;

public class GvrUiLayout
{
	public static void launchOrInstallGvrApp(Activity activity)
	{
		Log.i("GvrUiLayout", "launchOrInstallGvrApp");
	}
}
