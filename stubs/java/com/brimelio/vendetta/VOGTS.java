/*
 * Stand-in for the Green Throttle controller bridge: no registry serves the controller's SDK, so
 * this only logs the calls the game activity makes.
 */
package com.brimelio.vendetta;

import android.util.Log;

public class VOGTS
{
	private static final String TAG = "VOGTS";

	public VOGTS()
	{
		Log.i(TAG, "Green Throttle service started");
	}

	public void onResume()
	{
		Log.i(TAG, "onResume");
	}

	public void onPause()
	{
		Log.i(TAG, "onPause");
	}
}
