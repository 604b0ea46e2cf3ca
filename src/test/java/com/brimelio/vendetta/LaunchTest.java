/*
 * Drives the launch paths through the Host helpers: the launcher with permissions granted, refused
 * or already held, the game opened without permissions, the VR path through TransitionVRActivity
 * and PermissionsDialogActivity, the background notification, and the bug reporter. Each test
 * reads the started intents from the shadows and builds the next activity from them itself.
 */
package com.brimelio.vendetta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.vr.ndk.base.GvrLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	/**
	 * Results per permission in the order requested: 0 grants and -1 refuses, so REFUSED grants
	 * the first and refuses the second.
	 */
	private static final int[] GRANTED = {0, 0}, REFUSED = {0, -1};

	@Before
	public void setUp() throws Exception
	{
		// Registers the Flurry binder and an unpaid billing binder before every test.
		Host.device();
	}

	@Test
	public void launcherGrantedWritesOemIniAndStartsGameWithExtras() throws Exception
	{
		Activity updater = Host.launch(Intent.CATEGORY_LAUNCHER, new Intent().putExtra("runDemo", true)).get();
		// The launcher asks with request code 1 and starts the game only after the answer.
		assertEquals(1, Host.answerPermissions(updater, GRANTED));
		Intent game = shadowOf(updater).getNextStartedActivity();
		assertEquals(VONativeActivity.class.getName(), game.getComponent().getClassName());
		assertTrue(game.getBooleanExtra("runDemo", false));
		assertTrue(updater.isFinishing());
		// oem.ini is written only after a grant; the refused case checks it stays absent.
		assertEquals("[oem]\noemid=7\n", VOUtils.ReadFileAsString(VOUtils.getBaseDir(updater) + "/oem.ini"));
	}

	@Test
	public void launcherRefusedFinishesWithoutGame() throws Exception
	{
		Activity updater = Host.launch(Intent.CATEGORY_LAUNCHER, new Intent()).get();
		Host.answerPermissions(updater, REFUSED);
		assertTrue(updater.isFinishing());
		assertNoGame(updater);
		assertFalse(new File(VOUtils.getBaseDir(updater), "oem.ini").exists());
	}

	/**
	 * Drains every started intent; String.valueOf lets an intent without a component pass.
	 */
	private static void assertNoGame(Activity launcher)
	{
		for(Intent i; (i = shadowOf(launcher).getNextStartedActivity()) != null; )
		{
			assertFalse(String.valueOf(i.getComponent()).contains("VONativeActivity"));
		}
	}

	@Test
	public void launcherWithPermissionsStartsAtOnceAndSetsDemoLoop() throws Exception
	{
		// With permissions already held no request is made and the game starts at once.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Host.PERMISSIONS);
		Activity updater = Host.launch(Intent.CATEGORY_LAUNCHER, new Intent().putExtra("runDemoLoop", true)).get();
		assertNull(shadowOf(updater).getLastRequestedPermission());
		assertTrue(VODispatcher.forceDemoLoop);
		assertNotNull(shadowOf(updater).getNextStartedActivity());
		// forceDemoLoop is static and outlives the test, so it is cleared for the tests that
		// follow.
		VODispatcher.forceDemoLoop = false;
	}

	@Test
	public void gameWithoutPermissionsFinishesAtOnce()
	{
		// Without granted permissions onCreate finishes the game and googleIAP stays null.
		VONativeActivity game = Robolectric.buildActivity(VONativeActivity.class).create().get();
		assertTrue(game.isFinishing());
		assertNull(game.googleIAP);
	}

	/**
	 * Walks the Daydream launch: the launcher starts TransitionVRActivity, which finishes after
	 * starting PermissionsDialogActivity, whose return button stays hidden until an answer. The
	 * launcher comes back through the one-element array because it, not the dialog, later starts
	 * the game or finishes without it.
	 */
	private Activity vrDialog(Activity[] updater) throws Exception
	{
		updater[0] = Host.launch("com.google.intent.category.DAYDREAM", new Intent().putExtra("android.intent.extra.VR_LAUNCH", true)).get();
		Intent transition = shadowOf(updater[0]).getNextStartedActivity();
		assertTrue(transition.getBooleanExtra("android.intent.extra.VR_LAUNCH", false));
		Activity transitionActivity = Robolectric.buildActivity(TransitionVRActivity.class, transition).setup().get();
		assertTrue(transitionActivity.isFinishing());
		Activity dialog = Robolectric.buildActivity(PermissionsDialogActivity.class, shadowOf(transitionActivity).getNextStartedActivity()).setup().get();
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.return_button).getVisibility());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// settle(0) still idles the main looper once, running what the click posted before the
		// request is read.
		Host.settle(0);
		assertArrayEquals(Host.PERMISSIONS, shadowOf(dialog).getLastRequestedPermission().requestedPermissions);
		return dialog;
	}

	@Test
	public void vrLaunchAsksOutsideVrThenStartsVrGame() throws Exception
	{
		Activity[] updater = new Activity[1];
		Activity dialog = vrDialog(updater);
		Host.answerPermissions(dialog, GRANTED);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.return_button).getVisibility());
		// The game intent comes from the launcher and names the VR activity.
		Intent game = shadowOf(updater[0]).getNextStartedActivity();
		assertEquals(VONativeActivityVR.class.getName(), game.getComponent().getClassName());
		VONativeActivity vr = Host.game(VONativeActivityVR.class, game).get();
		assertTrue(((ViewGroup) vr.findViewById(android.R.id.content)).getChildAt(0) instanceof GvrLayout);
	}

	@Test
	public void vrRefusedOffersTryAgainAndExitReportsRefusal() throws Exception
	{
		Activity[] updater = new Activity[1];
		Activity dialog = vrDialog(updater);
		// After a refusal the positive button asks again with request code 2002; the negative one
		// gives up, finishing the launcher without a game.
		Host.answerPermissions(dialog, REFUSED);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(0);
		assertEquals(2002, Host.answerPermissions(dialog, REFUSED));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle(0);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.return_button).getVisibility());
		assertTrue(updater[0].isFinishing());
		assertNoGame(updater[0]);
	}

	@Test
	public void backgroundingPostsNotificationAndResumeClearsIt() throws Exception
	{
		ActivityController<VONativeActivity> controller = Host.game(VONativeActivity.class, new Intent());
		VONativeActivity game = controller.get();
		// A purchase marked started at pause reads unfinished after resume, and purchaseStarted is
		// removed.
		game.setPrefString("IAPstate", "started");
		game.getSharedPreferences("VODispatcher", 0).edit().putString("purchaseStarted", "1").commit();
		controller.pause();
		NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		// Pausing posts an ongoing notification with id 1 and the app icon; resuming cancels it.
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		controller.resume();
		assertNull(shadowOf(nm).getNotification(1));
		assertEquals("unfinished", game.getPrefString("IAPstate", ""));
		assertFalse(game.getSharedPreferences("VODispatcher", 0).contains("purchaseStarted"));
	}

	@Test
	public void bugReporterOpens()
	{
		assertFalse(Robolectric.buildActivity(BugReporter.class).setup().get().isFinishing());
	}
}
