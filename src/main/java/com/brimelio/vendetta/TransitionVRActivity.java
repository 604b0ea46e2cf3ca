package com.brimelio.vendetta;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launched in VR by PermissionsFragment; hands the permission request on to the dialog outside of VR.
 */
public class TransitionVRActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, PermissionsDialogActivity.class);
		intent.putExtra(PermissionsFragment.PermissionArray, getIntent().getStringArrayExtra(PermissionsFragment.PermissionArray));
		startActivity(intent);
		finish();
	}
}
