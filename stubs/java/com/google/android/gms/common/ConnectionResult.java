/*
 * Stand-in for Play services' ConnectionResult (a sign-in service, not rebuilt): the result of a
 * connection attempt; without Play services nothing can resolve it.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult
{
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	private final int mErrorCode;

	public ConnectionResult(int errorCode)
	{
		mErrorCode = errorCode;
	}

	public boolean hasResolution()
	{
		return false;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
	{
		throw new IntentSender.SendIntentException("no resolution");
	}

	@Override
	public String toString()
	{
		return "ConnectionResult{statusCode=" + mErrorCode + "}";
	}
}
