/*
 * Stand-in for Play services' availability check (a sign-in service, not rebuilt): this device has
 * no Play services.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil
{
	public static int isGooglePlayServicesAvailable(Context context)
	{
		return ConnectionResult.SERVICE_MISSING;
	}
}
