/*
 * Stand-in for the Flurry analytics SDK's session listener (the served SDK lacks setLogEvents).
 */
package com.flurry.android;

public interface FlurryAgentListener
{
	void onSessionStarted();
}
