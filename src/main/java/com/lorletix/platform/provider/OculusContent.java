package com.lorletix.platform.provider;

import android.net.Uri;

/**
 * Contract of the VR platform's content provider.
 */
public final class OculusContent
{
	public static final String AUTHORITY = "com.lorletix.platform.provider";

	public static final class Profile
	{
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/profile");
	}
}
