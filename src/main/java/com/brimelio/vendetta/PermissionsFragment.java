/*
 * Headless fragment that the host activity finds or adds by tag to check Android runtime
 * permissions and to hand permission requests to a separate VR activity. requestPermission
 * launches TransitionVRActivity in VR with the permission array as an extra, and the verdict comes
 * back through the static PermissionsResult, which PermissionsDialogActivity calls, to whichever
 * callback was last registered.
 */
package com.brimelio.vendetta;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.vr.ndk.base.DaydreamApi;

public class PermissionsFragment extends Fragment {

  public void setCallback(PermissionsCallback callback) {
    permissionsCallback = callback;
  }

  /**
   * Reuses the fragment already registered under FRAGMENT_TAG, otherwise adds a new one; any
   * failure while adding is logged and yields null, so callers must check the result.
   */
  public static PermissionsFragment getInstance(Activity activity) {
      FragmentManager fm = activity.getFragmentManager();
      PermissionsFragment permissionsFragment =
              (PermissionsFragment) fm.findFragmentByTag(FRAGMENT_TAG);
      if (permissionsFragment == null) {
          try {
              Log.d(TAG, "Creating PlayGamesFragment");
              permissionsFragment = new PermissionsFragment();
              FragmentTransaction tx = activity.getFragmentManager().beginTransaction();
              tx.add(permissionsFragment, FRAGMENT_TAG);
              tx.commit();
          } catch (Throwable ex) {
              Log.e(TAG, "Cannot launch PermissionsFragment:" + ex.getMessage(), ex);
              permissionsFragment = null;
          }
      }
      return permissionsFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retained so the same instance survives configuration changes of its activity.
    setRetainInstance(true);
  }

  public boolean permissionCheck( String permissionStr ){
    return (ContextCompat.checkSelfPermission(
        getActivity(), permissionStr)==PackageManager.PERMISSION_GRANTED);
  }

  public boolean shouldShowRational(String permissionStr) {
    return shouldShowRequestPermissionRationale(permissionStr);
  }

  public static void PermissionsResult(boolean allGranted) {
    if(permissionsCallback!=null) {
      permissionsCallback.onRequestPermissionResult(allGranted);
    }
  }

  public class IntArray {
    public int[] array;
    public IntArray( int[] arr) {array = arr;}
  }
  /**
   * Each code is PERMISSION_GRANTED or PERMISSION_DENIED, in the same order as the input names.
   */
  public IntArray checkPermissions(String []permissions) {
    int[] permissionCodes = new int[permissions.length];
    for(int i=0; i<permissionCodes.length; ++i) {
      permissionCodes[i] = ContextCompat.checkSelfPermission(getActivity(),permissions[i]);
    }
    return new IntArray(permissionCodes);
  }

  public void requestPermission(String[] myPermissionArray) {
    ComponentName componentName = new ComponentName(getContext(), TransitionVRActivity.class);
    DaydreamApi api = DaydreamApi.create(getContext());
		Intent intent = DaydreamApi.createVrIntent(componentName);
    // Stored under PermissionArray, the key PermissionsDialogActivity reads to know what to
    // request.
    intent.putExtra(PermissionArray, myPermissionArray);
		api.launchInVr(intent);
    api.close();
  }

  public interface PermissionsCallback {
    void onRequestPermissionResult(boolean permissionGranted);
  }
  /**
   * Static, so one callback is shared by every instance and setCallback replaces any earlier one;
   * PermissionsResult does nothing while it is null.
   */
  private static PermissionsCallback permissionsCallback = null;

  private static final String TAG = "PermissionsFragment";

  public static final String PermissionArray = "com.brimelio.vendetta.PermissionArray";
  public static final String FRAGMENT_TAG = "avr_" + TAG;

}
