package com.brimelio.vendetta;

import android.content.Context;

/**
 * Knows where the APK expansion files of the app are kept.
 */
public class VODownloaderActivity
{
	static String getFullExpansionFileNameAndPath(boolean main, int versionCode, Context ctx)
	{
		return ctx.getObbDir() + "/" + (main ? "main." : "patch.") + versionCode + "." + ctx.getPackageName() + ".obb";
	}
}
