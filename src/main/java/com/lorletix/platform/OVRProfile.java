/*
 * Loads the current user's profile from a content provider query, storing id, username, locale and
 * image URL as final fields. If the query returns no cursor or no rows, all four stay null.
 */
package com.lorletix.platform;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.lorletix.platform.provider.OculusContent;

public class OVRProfile
{
	public static final String TAG = OVRProfile.class.getSimpleName();
	
	public final String id;
	
	public final String name;
	
	public final String locale;
	
	public final String imageUrl;
	
	public OVRProfile(Context context, String appId) {
		
		String uri = OculusContent.Profile.CONTENT_URI.toString();
		// A non-null appId narrows the query through an app_id query parameter on the profile URI.
		if (appId != null) {
			uri += "?app_id=" + appId;
		}
		
		ContentResolver resolver = context.getContentResolver();

		Cursor cursor = resolver.query(Uri.parse(uri), null, null, null, null);
		// The cursor is closed on both the failure path and the success path.
		if (null == cursor || !cursor.moveToFirst()) {
			
			Log.e(TAG, "Failed to load profile data.");
			if (null != cursor) {
				cursor.close();
			}
			
			id = null;
			name = null;
			locale = null;
			imageUrl = null;
			
			return;
		}

		id = cursor.getString(cursor.getColumnIndex("id"));
		name = cursor.getString(cursor.getColumnIndex("username"));
		locale = cursor.getString(cursor.getColumnIndex("locale"));
		// image_url is optional: when the column is missing getColumnIndex returns -1 and imageUrl
		// stays null.
		int index = cursor.getColumnIndex("image_url");
		if (index != -1) {
			
			imageUrl = cursor.getString(index);
		}
		else {
			
			imageUrl = null;
		}
		
		cursor.close();
	}
}
