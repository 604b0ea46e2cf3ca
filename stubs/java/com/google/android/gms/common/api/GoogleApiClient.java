/*
 * Stand-in for Play services' GoogleApiClient (a sign-in service, not rebuilt): as on a device
 * without Play services, connect() reports a failure without resolution and it never connects.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	private OnConnectionFailedListener mFailedListener;

	public void connect()
	{
		// This fails at once on the calling thread, while the real client connects asynchronously
		// and reports through its callbacks.
		if (mFailedListener != null) mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
	}

	public boolean isConnected()
	{
		return false;
	}

	public static class Builder
	{
		private final GoogleApiClient mClient = new GoogleApiClient();

		public Builder(Context context) {}
		/**
		 * The callbacks are dropped, because this client never connects.
		 */
		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) { return this; }
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) { mClient.mFailedListener = listener; return this; }
		public Builder addApi(Object api, Object options) { return this; }
		public Builder addScope(Object scope) { return this; }
		public Builder setViewForPopups(View view) { return this; }
		public GoogleApiClient build() { return mClient; }
	}
}
