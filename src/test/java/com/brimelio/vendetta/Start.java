/*
 * Runs the 2D and VR start-up paths end to end and prints what each step produced instead of
 * asserting it: the intents passed between activities, oem.ini, notifications, the uid, a
 * preference round trip, the store purchase attempt and the analytics log. The VR path also serves
 * a profile from ProfileProvider and reads it back through OVRProfile.
 */
package com.brimelio.vendetta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.DialogInterface;

import com.android.vending.billing.UnpaidBillingService;
import com.lorletix.platform.OVRProfile;
import com.lorletix.platform.provider.OculusContent;
import com.lorletix.platform.provider.ProfileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;


/**
 * Starts the app as Android would, with Robolectric as the host: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start2D() throws Exception
	{
		Host.device();
		Activity updater = Host.launch(Intent.CATEGORY_LAUNCHER, new Intent().putExtra("runDemo", false)).get();
		print("launcher", updater.getIntent());
		// the user grants the permissions asked for
		Host.answerPermissions(updater, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
		play(VONativeActivity.class, shadowOf(updater).getNextStartedActivity());
	}

	@Test
	public void startVR() throws Exception
	{
		// inVRMode true binds FlurryService as the VR game binds it.
		Host.device(new UnpaidBillingService(), true);
		// The profile set here is what OVRProfile reads at the end.
		Robolectric.setupContentProvider(ProfileProvider.class, OculusContent.AUTHORITY).setProfile("1", "pilot", "en_US", null);
		Activity updater = Host.launch("com.google.intent.category.DAYDREAM", new Intent().putExtra("android.intent.extra.VR_LAUNCH", true)).get();
		print("launcher", updater.getIntent());
		Intent transition = shadowOf(updater).getNextStartedActivity();
		print("started", transition);
		Activity transitionActivity = Robolectric.buildActivity(TransitionVRActivity.class, transition).setup().get();
		Intent dialogIntent = shadowOf(transitionActivity).getNextStartedActivity();
		print("started", dialogIntent);
		Activity dialog = Robolectric.buildActivity(PermissionsDialogActivity.class, dialogIntent).setup().get();
		// the user reads the explanation, presses Continue and grants the permissions
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// settle(0) runs what the click posted, so the permission request exists before
		// answerPermissions looks for it.
		Host.settle(0);
		Host.answerPermissions(dialog, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
		// The VR game is started by the launcher once the dialog has its answer, so the intent is
		// taken from the launcher.
		VONativeActivity game = play(VONativeActivityVR.class, shadowOf(updater).getNextStartedActivity());
		System.out.println("content view: " + ((android.view.ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0));
		OVRProfile profile = new OVRProfile(game, "app");
		System.out.println("VR profile: " + profile.id + " " + profile.name + " " + profile.locale);
	}

	/**
	 * Starts the game from the intent, lets background work run, pauses to show the background
	 * notification, resumes, then makes the calls the engine makes: the uid, a preference write
	 * and read, and a purchase through whichever store installed the app.
	 */
	private static VONativeActivity play(Class<? extends VONativeActivity> type, Intent intent) throws Exception
	{
		print("started", intent);
		ActivityController<? extends VONativeActivity> controller = Robolectric.buildActivity(type, intent).create().start().resume();
		VONativeActivity game = controller.get();
		// settle(500) runs 26 rounds of idling the main looper and sleeping 20 ms.
		Host.settle(500);
		controller.pause();
		System.out.println("oem.ini: " + VOUtils.ReadFileAsString(game.getExternalStorageDirectory() + "/oem.ini").trim());
		NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		for(Notification n : shadowOf(nm).getAllNotifications())
		{
			System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TEXT));
		}
		controller.resume();
		// the engine's part
		System.out.println("getUID: " + game.getUID());
		game.setPrefString("lastLogin", "pilot");
		System.out.println("getPrefString(lastLogin): " + game.getPrefString("lastLogin", "none"));
		boolean amazon = game.isInstalledFromAmazonAppStore();
		if(amazon)
		{
			System.out.println("LastAmazonUserId: " + game.getPrefString("LastAmazonUserId", ""));
			game.openAmazonIAP("pilot", "crystal_0");
		}
		else
		{
			game.openGoogleIAP("pilot", "crystal_0");
		}
		// The purchase moves on other threads and the main looper; 200 ms gives IAPstate time to
		// change before it is printed.
		Host.settle(200);
		System.out.println((amazon ? "openAmazonIAP" : "openGoogleIAP") + "(pilot, crystal_0): IAPstate " + game.getPrefString("IAPstate", ""));
		// Analytics calls show up as log lines under the FlurryAgent tag.
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
		{
			System.out.println("analytics: " + item.msg);
		}
		return game;
	}

	private static void print(String what, Intent intent)
	{
		// getExtras gives null when the intent has none, and that prints as null.
		System.out.println(what + ": " + intent.getComponent().getShortClassName() + " " + intent.getExtras());
	}
}
