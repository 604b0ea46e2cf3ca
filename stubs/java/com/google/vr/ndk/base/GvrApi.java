/*
 * Stand-in for the Google VR native api handle (headset runtime): there is no native context, so
 * the handle it gives is this object's own identity hash, which is never 0.
 */
package com.google.vr.ndk.base;

public class GvrApi
{
	public long getNativeGvrContext()
	{
		return System.identityHashCode(this);
	}
}
