/*
 * Asks the user for the runtime permissions passed in by the launching intent, first explaining
 * why in a non-cancellable dialog, then checking the result. Success needs phone state and
 * external storage to be granted; the outcome goes to PermissionsFragment.PermissionsResult and a
 * return button is revealed, while refusal offers a retry or an exit that reports false.
 */
package com.brimelio.vendetta;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class PermissionsDialogActivity extends Activity {
    @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.permissionsdialog);
    Log.i(TAG,"show permission request explanation.");
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    String message = "Vendetta Online requires phone and storage permissions to run and microphone for Voice Chat and Speech-To-Text.";
    message += "\nGoogle forces these permissions to be requested outside of VR, sorry for the inconvenience.";
    builder.setMessage(message)
        .setCancelable(false)
        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            // Requests only if the launching intent carries the permission array extra; without it
            // the dialog just closes and nothing is requested.
            public void onClick(DialogInterface dialog, int id) {
      		      Intent intent = getIntent();
                  if( intent.hasExtra(PermissionsFragment.PermissionArray)) {
                    // Kept in a field so the Try Again button can request the same permissions.
                    myPermissionArray = intent.getStringArrayExtra(PermissionsFragment.PermissionArray);
                    requestPermissions(myPermissionArray, RequestCode);
                  }
            }
        });
    AlertDialog alert = builder.create();
    alert.show();
    doFinish=false;
  }

  @Override
  public void onPause() {
    if( doFinish) {
      finish();
    }
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if( requestCode == RequestCode ) {
      boolean allGranted = true;
      for (int i : grantResults) {
        if(i != PackageManager.PERMISSION_GRANTED) {
          allGranted = false;
          break;
        }
      }
      // Only phone state and storage decide success; others such as the microphone only affect
      // allGranted. For example, phone and storage granted but microphone denied gives
      // foundPhone=1, foundStorage=1 and allGranted=false, so the success branch runs and reports
      // false.
      int foundPhone=0,foundStorage=0;
      for(int j=0;j<grantResults.length; ++j) {
        if(permissions[j].contains(Manifest.permission.READ_PHONE_STATE)) {
          // Matched with contains, and a later matching entry overwrites an earlier one.
          foundPhone = (grantResults[j]== PackageManager.PERMISSION_GRANTED) ?1:0;
        } else if(permissions[j].contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
          foundStorage = (grantResults[j]== PackageManager.PERMISSION_GRANTED) ?1:0;
      }
      if(foundPhone>0 && foundStorage>0) {
        // It worked
        Log.i(TAG,"permission granted.");
        PermissionsFragment.PermissionsResult(allGranted);
        {
          // The button is made visible only after a result has been reported, here or through
          // Exit.
          final Button button = (Button) findViewById(R.id.return_button);
          button.setVisibility(View.VISIBLE);
        }
      } else {
        Log.i(TAG,"permission denied.");
        // Offer to request the permissions again, or exit
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = "Vendetta Online requires phone and storage permissions to run.";
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                      Log.i(TAG,"requesting permissions.");
                      requestPermissions(myPermissionArray, RequestCode);
                    }
                })
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    Log.i(TAG,"exiting because user refused permissions.");
                    // Exit reports failure and reveals the return button but does not finish the
                    // activity itself.
                    PermissionsFragment.PermissionsResult(false);
                    {
                      final Button button = (Button) findViewById(R.id.return_button);
                      button.setVisibility(View.VISIBLE);
                    }
                  }
                });
        AlertDialog alert = builder.create();
        alert.show();
      }
    }
  }

  /**
   * Takes a View so it can serve as a click handler for the return button.
   */
  public void returnToVR(View view) {
    finish();
  }

  private static final String TAG = "PermissionsDialogActivity";
  /**
   * Tags the permission request so onRequestPermissionsResult ignores results for other requests.
   */
  private static final int RequestCode = 2002;
  private String[] myPermissionArray;
  private boolean doFinish;
}
