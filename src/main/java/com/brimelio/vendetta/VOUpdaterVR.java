package com.brimelio.vendetta;

/**
 * VOUpdaterVR
 * Uses the libraries and content provided by the VOUpdater.
 *
 */
public class VOUpdaterVR extends VOUpdater
{
}
