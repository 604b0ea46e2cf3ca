/*
 * Stand-in for the Google VR layout (headset runtime, not served by any registry): a FrameLayout
 * holding the presentation view, with no asynchronous reprojection; its GvrApi stands in for the native context.
 */
package com.google.vr.ndk.base;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public class GvrLayout extends FrameLayout
{
	private static final String TAG = "GvrLayout";
	private final GvrApi mGvrApi = new GvrApi();

	public GvrLayout(Context context)
	{
		super(context);
	}

	public void setPresentationView(View view)
	{
		addView(view);
	}

	public boolean setAsyncReprojectionEnabled(boolean enabled)
	{
		return false;
	}

	public GvrApi getGvrApi()
	{
		return mGvrApi;
	}

	public void onPause() { Log.i(TAG, "onPause"); }
	public void onResume() { Log.i(TAG, "onResume"); }
	public void shutdown() { Log.i(TAG, "shutdown"); }
}
