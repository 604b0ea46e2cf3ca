/*
 * Stand-in for the Google VR (Daydream) headset runtime, which no registry serves: it launches
 * intents as plain activities and, on exitFromVr, hands the given intent back as RESULT_OK the way
 * the headset does once the user has left VR.
 */
package com.google.vr.ndk.base;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;

public class DaydreamApi
{
	private static final String TAG = "DaydreamApi";
	private final Context mContext;

	private DaydreamApi(Context context)
	{
		mContext = context;
	}

	public static DaydreamApi create(Context context)
	{
		return new DaydreamApi(context);
	}

	public static Intent createVrIntent(ComponentName componentName)
	{
		return new Intent(Intent.ACTION_MAIN).setComponent(componentName);
	}

	public void launchInVr(Intent intent)
	{
		intent.putExtra("android.intent.extra.VR_LAUNCH", true);
		if (!(mContext instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	public void exitFromVr(final Activity activity, final int requestCode, final Intent intent)
	{
		Log.i(TAG, "exitFromVr");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
					result.setAccessible(true);
					result.invoke(activity, requestCode, Activity.RESULT_OK, intent);
				} catch (ReflectiveOperationException e) {
					Log.e(TAG, "cannot deliver the VR exit result: " + e);
				}
			}
		});
	}

	public void launchVrHomescreen()
	{
		Log.i(TAG, "launchVrHomescreen");
	}

	public void close()
	{
		Log.i(TAG, "close");
	}
}
