/*
 * Declares an empty subclass that inherits all behavior from VONativeActivity.
 */
package com.brimelio.vendetta;

public class VONativeActivityVR extends VONativeActivity
{
}
