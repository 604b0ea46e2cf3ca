package com.brimelio.vendetta;

/**
 * Holds the demo loop switch that VOUpdater sets from its launch intent.
 */
public class VODispatcher
{
	public static boolean forceDemoLoop = false;
}
