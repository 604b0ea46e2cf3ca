/*
 * Stand-in for Play Games' Player (a sign-in service, not rebuilt).
 */
package com.google.android.gms.games;

public interface Player
{
	String getDisplayName();
}
