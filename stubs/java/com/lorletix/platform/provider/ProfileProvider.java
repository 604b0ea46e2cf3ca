/*
 * Stand-in for the VR platform's profile provider (a host program, not rebuilt): answers
 * OculusContent.Profile.CONTENT_URI, with or without app_id, with one row holding the profile
 * that whoever registers it gives it.
 */
package com.lorletix.platform.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class ProfileProvider extends ContentProvider
{
	private String[] mProfile = new String[4];

	public void setProfile(String id, String username, String locale, String imageUrl)
	{
		mProfile = new String[] {id, username, locale, imageUrl};
	}

	@Override
	public boolean onCreate() { return true; }

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		if (!OculusContent.Profile.CONTENT_URI.getPath().equals(uri.getPath())) return null;
		MatrixCursor cursor = new MatrixCursor(new String[] {"id", "username", "locale", "image_url"});
		cursor.addRow(mProfile);
		return cursor;
	}

	@Override
	public String getType(Uri uri) { return null; }
	@Override
	public Uri insert(Uri uri, ContentValues values) { return null; }
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
