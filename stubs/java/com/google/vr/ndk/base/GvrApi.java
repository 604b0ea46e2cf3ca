/*
 * Stand-in for the Google VR native api handle (headset runtime): there is no native context.
 */
package com.google.vr.ndk.base;

public class GvrApi
{
	public long getNativeGvrContext()
	{
		return 0;
	}
}
