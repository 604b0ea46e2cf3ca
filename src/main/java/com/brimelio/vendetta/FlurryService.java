/*
 * Bound service that drives the Flurry analytics agent from messages sent by clients. onBind reads
 * a VR flag from the intent and returns a Messenger. Each Message's what code picks an agent call,
 * and its Bundle carries the event name, the parameters or the user id. MSG_START_FLURRY builds
 * the agent and opens a session. MSG_END_FLURRY ends the session only when one was started.
 */
package com.brimelio.vendetta;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;

public class FlurryService extends Service implements FlurryAgentListener
{	
	private static final String TAG = "FlurryService";
	private static final Boolean doLogging = true;
	/**
	 * Codes that clients put in Message.what; the handler switches on them.
	 */
	static final int MSG_START_FLURRY = 1;
	static final int MSG_END_FLURRY = 2;
	static final int MSG_LOG_EVENT = 3;
	static final int MSG_LOG_TIMED_EVENT = 4;
	static final int MSG_LOG_EVENT_WITH_PARAMS = 5;
	static final int MSG_LOG_TIMED_EVENT_WITH_PARAMS = 6;
	static final int MSG_END_TIMED_EVENT = 7;
	static final int MSG_END_TIMED_EVENT_WITH_PARAMS = 8;
	static final int MSG_SET_USERID = 9;
	static final int MSG_LOG_PAYMENT = 10;
	/**
	 * Set on each bind and read when a start message builds the agent, which chooses the key
	 * string passed to build.
	 */
	private boolean inVRMode = false;
	/**
	 * The handler is created with the service, so it runs on the looper of the thread that
	 * constructs the service.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler(this));

	@Override
	public void onCreate() {
		if (doLogging) Log.i(TAG, "onCreate");
	}
	
    @Override
    public void onDestroy() {
		if (doLogging) Log.i(TAG, "onDestroy");
    }

	@Override
	public void onSessionStarted() {
		if (doLogging) Log.i(TAG, "onSessionStarted");
	}
    
	@Override
	public IBinder onBind(Intent intent) {
		inVRMode = intent.getBooleanExtra("inVRMode", false);
		Log.i(TAG, "inVRMode = "+inVRMode);
		
	    return mMessenger.getBinder();
	}
	
	class IncomingHandler extends Handler {
		private FlurryService owner;
		/**
		 * Set by a start message and cleared by an end message, so an end without a session makes
		 * no agent call.
		 */
		private boolean isStarted = false;

		IncomingHandler(FlurryService owner) {
			this.owner = owner;
			isStarted = false;
		}

		@Override
		public void handleMessage(Message msg) {
			if (doLogging) Log.i(TAG, "Received msg " + msg.what);
			switch (msg.what) {
				case MSG_START_FLURRY:
					{
					// configure Flurry
						try {
							// The version name comes from the package info; any failure in this
							// lookup is ignored and the start continues.
							FlurryAgent.setVersionName(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
						} catch (Exception e) {}
					new FlurryAgent.Builder()
						.withListener(owner)
				        .withLogEnabled(false)
				        .withCaptureUncaughtExceptions(false)
				        .build(owner, inVRMode ? "FLURRY_VR_API_KEY" : "FLURRY_API_KEY");

					FlurryAgent.setLogEvents(true);
					
					FlurryAgent.onStartSession(owner);
					isStarted = true;
					}
					break;
					
				case MSG_END_FLURRY:
					if (isStarted) FlurryAgent.onEndSession(owner);
					isStarted = false;
					break;
				
				case MSG_LOG_EVENT:
		    		FlurryAgent.logEvent(msg.getData().getString("event"));
					break;

				case MSG_LOG_TIMED_EVENT:
		    		// The true flag makes this a timed event, closed later by MSG_END_TIMED_EVENT
		    		// with the same name.
		    		FlurryAgent.logEvent(msg.getData().getString("event"), true);
					break;
					
				case MSG_LOG_EVENT_WITH_PARAMS:
					{
		    		// The "params" bundle is copied into a string map, e.g. {level: "3"} becomes
		    		// level=3; values are read with getString.
		    		Bundle data = msg.getData();
		    		Bundle bundle = data.getBundle("params");
		    		HashMap<String, String> params = new HashMap<String, String>();
		    		for (String key: bundle.keySet()) {
		    			params.put(key, bundle.getString(key));
		    		}
		    		FlurryAgent.logEvent(data.getString("event"), params);
					}
					break;

				case MSG_LOG_TIMED_EVENT_WITH_PARAMS:
					{
		    		Bundle data = msg.getData();
		    		Bundle bundle = data.getBundle("params");
		    		HashMap<String, String> params = new HashMap<String, String>();
		    		for (String key: bundle.keySet()) {
		    			params.put(key, bundle.getString(key));
		    		}
		    		FlurryAgent.logEvent(data.getString("event"), params, true);
					}
					break;

				case MSG_END_TIMED_EVENT:
					// The name must match the one sent with the timed log message for that event
					// to end.
					FlurryAgent.endTimedEvent(msg.getData().getString("event"));
					break;

				case MSG_END_TIMED_EVENT_WITH_PARAMS:
					{
		    		Bundle data = msg.getData();
		    		Bundle bundle = data.getBundle("params");
		    		HashMap<String, String> params = new HashMap<String, String>();
		    		for (String key: bundle.keySet()) {
		    			params.put(key, bundle.getString(key));
		    		}
		    		FlurryAgent.endTimedEvent(data.getString("event"), params);
					}
					break;

				case MSG_SET_USERID:
					FlurryAgent.setUserId(msg.getData().getString("userid"));
					break;

				case MSG_LOG_PAYMENT:
					break;
					
				default:
		            // Unknown codes go to the default Handler behaviour.
		            super.handleMessage(msg);
			}
		}
	}
}
