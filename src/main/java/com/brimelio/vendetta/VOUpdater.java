/*
 * The launcher activity gets READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE before the game starts.
 * If both are already granted, onCreate starts the game at once. Otherwise it asks in one of two
 * ways: through a PermissionsFragment when launched in VR, or through the system dialog otherwise.
 * Both ways end in onRequestPermissionResult, which either starts the game or finishes the
 * activity.
 */
package com.brimelio.vendetta;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

/**
 * The launcher: gets the permissions the game needs, writes oem.ini and starts the game activity.
 */
public class VOUpdater extends Activity implements PermissionsFragment.PermissionsCallback
{
	private static final String TAG = "VOUpdater";
	private static final int PERMISSIONS_REQUEST = 1;
	/**
	 * The order matters: onCreate checks PERMISSIONS[0] and PERMISSIONS[1] by index, so a third
	 * entry would be requested but never checked.
	 */
	private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	public static Boolean installedFromAmazonAppstore = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		installedFromAmazonAppstore = getResources().getBoolean(R.bool.amazon_origin);
		// This is set before the permission branches, so the static flag holds the launch extra
		// even when the game never starts.
		VODispatcher.forceDemoLoop = getIntent().getBooleanExtra("runDemoLoop", false);

		if(ActivityCompat.checkSelfPermission(this, PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED &&
		   ActivityCompat.checkSelfPermission(this, PERMISSIONS[1]) == PackageManager.PERMISSION_GRANTED)
		{
			startGame();
		}
		else if(getIntent().getBooleanExtra("android.intent.extra.VR_LAUNCH", false))
		{
			// permissions are asked outside of VR
			PermissionsFragment fragment = PermissionsFragment.getInstance(this);
			// Flushes any pending fragment transactions before the fragment gets its callback and
			// request.
			getFragmentManager().executePendingTransactions();
			fragment.setCallback(this);
			fragment.requestPermission(PERMISSIONS);
		}
		else
		{
			ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSIONS_REQUEST);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// An empty result array, as an interrupted request can give, counts as refused. For
		// example, {0, -1} also ends false, because every entry must equal PERMISSION_GRANTED.
		boolean granted = grantResults.length > 0;
		for(int result : grantResults)
		{
			granted &= result == PackageManager.PERMISSION_GRANTED;
		}
		onRequestPermissionResult(granted);
	}

	@Override
	public void onRequestPermissionResult(boolean permissionGranted)
	{
		Log.v(TAG, "permissions granted: " + permissionGranted);
		if(permissionGranted)
		{
			startGame();
		}
		else
		{
			finish();
		}
	}

	private void startGame()
	{
		VOUtils.makeOemIniFile(this);
		// A VOUpdaterVR instance starts the VR game activity; any other instance starts the plain
		// one.
		Intent intent = new Intent(this, this instanceof VOUpdaterVR ? VONativeActivityVR.class : VONativeActivity.class);
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			// Extras such as runDemoLoop and the VR launch flag are passed on to the game
			// activity.
			intent.putExtras(extras);
		}
		startActivity(intent);
		finish();
	}
}
