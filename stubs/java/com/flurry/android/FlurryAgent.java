/*
 * Stand-in for the Flurry analytics SDK (the served versions lack setLogEvents): there is no
 * analytics server, so every call is written to the Android log under the tag FlurryAgent.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent
{
	private static final String TAG = "FlurryAgent";
	private static FlurryAgentListener sListener;

	public static void setVersionName(String versionName) { Log.i(TAG, "setVersionName " + versionName); }
	public static void setLogEvents(boolean logEvents) { Log.i(TAG, "setLogEvents " + logEvents); }
	public static void setUserId(String userId) { Log.i(TAG, "setUserId " + userId); }
	public static void logEvent(String event) { Log.i(TAG, "logEvent " + event); }
	public static void logEvent(String event, boolean timed) { Log.i(TAG, "logEvent " + event + " timed=" + timed); }
	public static void logEvent(String event, Map<String, String> params) { Log.i(TAG, "logEvent " + event + " " + params); }
	public static void logEvent(String event, Map<String, String> params, boolean timed) { Log.i(TAG, "logEvent " + event + " " + params + " timed=" + timed); }
	public static void endTimedEvent(String event) { Log.i(TAG, "endTimedEvent " + event); }
	public static void endTimedEvent(String event, Map<String, String> params) { Log.i(TAG, "endTimedEvent " + event + " " + params); }

	public static void onStartSession(Context context)
	{
		Log.i(TAG, "onStartSession");
		if (sListener != null) sListener.onSessionStarted();
	}

	public static void onEndSession(Context context)
	{
		Log.i(TAG, "onEndSession");
	}

	public static class Builder
	{
		private FlurryAgentListener mListener;
		private boolean mLogEnabled;

		public Builder withListener(FlurryAgentListener listener) { mListener = listener; return this; }
		public Builder withLogEnabled(boolean enabled) { mLogEnabled = enabled; return this; }
		/**
		 * The flag is ignored here, while the SDK can be set to report uncaught exceptions.
		 */
		public Builder withCaptureUncaughtExceptions(boolean capture) { return this; }

		/**
		 * This only stores the listener for onStartSession and logs the key, where the SDK would
		 * start its agent with that key.
		 */
		public void build(Context context, String apiKey)
		{
			sListener = mListener;
			Log.i(TAG, "build " + apiKey + " logEnabled=" + mLogEnabled);
		}
	}
}
