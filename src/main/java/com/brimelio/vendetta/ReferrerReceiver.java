/*
 * Receives a broadcast whose referrer extra is a query string, pulls its tp_uid parameter and
 * saves it under the same key in the VOUpdater preferences.
 */
package com.brimelio.vendetta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class ReferrerReceiver extends BroadcastReceiver
{

	private static final String TAG = "ReferrerReceiver";

	@Override
	public void onReceive(Context context,Intent intent)
	{
		Bundle extras = intent.getExtras();
		String referrerString = extras.getString("referrer");
		Log.v(TAG, "referrerString:" + referrerString);
		// the referrer is a query string; give it a base URL so its parameters can be parsed
		Uri uri = Uri.parse("http://bla.com?"+referrerString);
		Log.v(TAG, "uri:" + uri);
		// getQueryParameter returns the first tp_uid value, decoded, or null when it is absent.
		String tp_uid = uri.getQueryParameter("tp_uid");
		Log.v(TAG,"tp_uid:"+tp_uid);
		// A missing tp_uid leaves any previously stored value untouched; a present one overwrites
		// it.
		if(tp_uid!=null) {
			SharedPreferences settings = context.getSharedPreferences("VOUpdater", Context.MODE_PRIVATE); 
	        SharedPreferences.Editor editor = settings.edit(); 
	        editor.putString("tp_uid",tp_uid); 
	        editor.commit();
	        Log.v(TAG,"tp_uid written");
		}
	}

}
