/*
 * Robolectric tests of the methods the game activity exposes: analytics, preferences, paths,
 * device info, browser, game services, text-to-speech, speech recognition, wake lock, permissions,
 * VR controls, controller service and crash reporting. Each test starts the activity through
 * start, which picks VONativeActivityVR or VONativeActivity from the vr flag and sets the VR
 * launch extra to match. setUp calls Host.device first. Many results are read back through
 * Host.log(tag) text, sometimes after Host.settle. tearDown resets the static demo loop flag so
 * that one test's setting does not carry into the next.
 */
package com.brimelio.vendetta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.vr.ndk.base.GvrLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest
{
	/**
	 * Kept so that tests can drive lifecycle steps such as pause, resume and stop after start.
	 */
	private ActivityController<? extends VONativeActivity> controller;
	private VONativeActivity game;

	@Before
	public void setUp() throws Exception
	{
		Host.device();
	}

	@After
	public void tearDown()
	{
		// forceDemoLoop is static and pathsForTheEngine sets it to true, so it must be reset after
		// every test.
		VODispatcher.forceDemoLoop = false;
	}

	private VONativeActivity start(boolean vr, Intent intent) throws Exception
	{
		// The extra is always set, false included, so the activity sees an explicit value either
		// way.
		intent.putExtra("android.intent.extra.VR_LAUNCH", vr);
		controller = vr ? Host.game(VONativeActivityVR.class, intent) : Host.game(VONativeActivity.class, intent);
		return game = controller.get();
	}

	@Test
	public void analyticsCallsReachFlurryServiceSession() throws Exception
	{
		start(false, new Intent());
		VONativeActivity.FlurryParamMap params = VONativeActivity.makeHashMap();
		VONativeActivity.addToHashMap("ship", "valk", params);
		VONativeActivity.FlurryLogEvent("dock");
		VONativeActivity.FlurryLogEventWithParams("buy", params);
		VONativeActivity.FlurryLogTimedEvent("mission");
		VONativeActivity.FlurryLogTimedEventWithParams("race", params);
		VONativeActivity.FlurryEndTimedEvent("mission");
		VONativeActivity.FlurryEndTimedEventWithParams("race", params);
		VONativeActivity.FlurrySetUserID("pilot");
		// The pause and stop steps must produce onEndSession, which closes the expected log below.
		controller.pause().stop();
		Host.settle(0);
		// The log must begin with the setup calls and session start, then list each event call in
		// the order the test made them.
		assertTrue(Host.log("FlurryAgent").startsWith("setVersionName 1.0\nbuild FLURRY_API_KEY logEnabled=false\nsetLogEvents true\nonStartSession\n"));
		assertTrue(Host.log("FlurryAgent").endsWith("logEvent dock\nlogEvent buy {ship=valk}\nlogEvent mission timed=true\nlogEvent race {ship=valk} timed=true\n"
				+ "endTimedEvent mission\nendTimedEvent race {ship=valk}\nsetUserId pilot\nonEndSession\n"));
		assertTrue(Host.log("FlurryService").contains("onSessionStarted"));
	}

	@Test
	public void preferencesBridge() throws Exception
	{
		start(false, new Intent());
		// A missing key returns the given default, and contains reports false until setPrefString
		// stores a value.
		assertEquals("none", game.getPrefString("ship", "none"));
		assertFalse(game.containsPrefString("ship"));
		game.setPrefString("ship", "valk");
		assertEquals("valk", game.getPrefString("ship", "none"));
		assertTrue(game.containsPrefString("ship"));
		game.removePrefString("ship");
		assertFalse(game.containsPrefString("ship"));
	}

	@Test
	public void pathsForTheEngine() throws Exception
	{
		start(false, new Intent());
		assertEquals(game.getFilesDir().getAbsolutePath(), game.getFilesDirectory());
		// With no legacy folder, the external path is the app's external files dir. Once a
		// VendettaOnline folder exists on external storage, that folder is used instead.
		assertEquals(game.getExternalFilesDir(null).getAbsolutePath(), game.getExternalStorageDirectory());
		File legacy = new File(Environment.getExternalStorageDirectory(), "VendettaOnline");
		assertTrue(legacy.mkdirs());
		assertEquals(legacy.getAbsolutePath(), game.getExternalStorageDirectory());
		VODispatcher.forceDemoLoop = true;
		// With forceDemoLoop set, the app's external files dir is used even though the legacy
		// folder exists.
		assertEquals(game.getExternalFilesDir(null).getAbsolutePath(), game.getExternalStorageDirectory());
		// Expansion file names are built as main or patch, then the version code, then the package
		// name, with the .obb suffix. For example, main with 12 gives
		// main.12.com.brimelio.vendetta.obb.
		assertEquals(game.getObbDir() + "/main.12.com.brimelio.vendetta.obb", game.getFullExpansionFileName(true, 12));
		assertEquals(game.getObbDir() + "/patch.3.com.brimelio.vendetta.obb", game.getFullExpansionFileName(false, 3));
		assertFalse(game.hasLibrary("no.such.library"));
	}

	@Test
	public void deviceInfoForTheEngine() throws Exception
	{
		// The runDemo extra must make isDemoMode true, while isDemoLoop stays false because
		// forceDemoLoop is not set.
		start(false, new Intent().putExtra("runDemo", true));
		assertEquals(game.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK, game.getScreenSize());
		assertEquals(game.getWindow().getAttributes().width, game.getNativeWidth());
		assertEquals(game.getWindow().getAttributes().height, game.getNativeHeight());
		assertEquals(0, game.getDeviceOrientation());
		// With meta state 0, KEYCODE_A maps to the lowercase character 'a'.
		assertEquals('a', game.getUnicodeChar(-1, KeyEvent.KEYCODE_A, 0));
		shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("35000");
		assertEquals("35000", game.getDeviceID());
		game.performHapticFeedback(0);
		assertTrue(game.isDemoMode());
		assertFalse(game.isDemoLoop());
		assertTrue(game.isInstalledFromMarket());
		assertFalse(game.isInstalledFromAmazonAppStore());
	}

	@Test
	public void browserAndSignupPage() throws Exception
	{
		start(false, new Intent());
		game.openBrowser("https://example.org/news");
		Intent view = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/html", view.getType());
		assertEquals("https://example.org/news", view.getDataString());
		game.openSignupPage();
		String signup = shadowOf(game).getNextStartedActivity().getDataString();
		assertTrue(signup.startsWith("https://www.game-portal.example/x/newacct?uid="));
		// Character 46 is where the uid value starts. It may contain only letters, digits and the
		// characters % + * . _ -, as a URL-encoded value would.
		assertFalse(signup.substring(46).matches(".*[^A-Za-z0-9%+*._-].*"));
	}

	@Test
	public void gameServicesWithoutPlayServices() throws Exception
	{
		start(false, new Intent());
		assertEquals("none", game.agsGetProvider());
		// Even without Play services the wrapper reports itself initialized, but it records a
		// sign-in error.
		assertTrue(game.gs_google_initialized);
		assertTrue(game.gs_google.hasSignInError());
		game.gs_google.onConnected(null);
		// Before onSignInSucceeded the player id is "???". After give and the later calls it is
		// empty, and openOverlay starts no activity.
		assertEquals("???", game.gs_google.getPlayerId());
		game.gs_google.give("ach");
		assertEquals("", game.gs_google.getPlayerId());
		game.gs_google.onSignInSucceeded();
		game.gs_google.openOverlay();
		assertEquals("", game.gs_google.getPlayerId());
		assertNull(shadowOf(game).getNextStartedActivity());

		// a sign-in whose resolution the user cancels can be begun again
		final int[] resolution = {0};
		game.gs_google.signing_in = true;
		// A failure with code 4 that claims a resolution records the request code it was started
		// with, instead of showing any UI.
		game.gs_google.onConnectionFailed(new ConnectionResult(4) {
			@Override
			public boolean hasResolution() { return true; }
			@Override
			public void startResolutionForResult(Activity activity, int requestCode) { resolution[0] = requestCode; }
		});
		assertTrue(game.gs_google.signing_in);
		// A canceled result for that request code must clear signing_in, so that sign-in can be
		// started again.
		game.onActivityResult(resolution[0], Activity.RESULT_CANCELED, null);
		assertFalse(game.gs_google.signing_in);
	}

	@Test
	public void textToSpeech() throws Exception
	{
		start(false, new Intent());
		// Every speech call returns -1 before InitTextToSpeech has completed successfully.
		assertEquals(-1, game.Speak("hello", 0, 1f));
		assertEquals(-1, game.PlaySilence(10, 0));
		assertEquals(-1, game.StopSpeaking());
		game.InitTextToSpeech();
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// Initialization succeeds, but with English unavailable Speak still returns -1.
		assertEquals("English unavailable", -1, game.Speak("hello", 0, 1f));
		ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
		game.InitTextToSpeech();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(TextToSpeech.SUCCESS, game.Speak("hello", 0, 1f));
		assertEquals("hello", shadowOf(tts).getLastSpokenText());
		game.Speak("quiet", 0, 0.5f);
		// The volume argument is passed to the engine as KEY_PARAM_VOLUME; for example, 0.5f
		// arrives as 0.5.
		assertEquals(0.5f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0);
		assertFalse(game.IsSpeaking());
		assertEquals(TextToSpeech.SUCCESS, game.StopSpeaking());
		game.ShutdownTextToSpeech();
		assertTrue(shadowOf(tts).isShutdown());
		// After shutdown, Speak is back to returning -1.
		assertEquals(-1, game.Speak("hello", 0, 1f));
	}

	@Test
	public void speechToText() throws Exception
	{
		ComponentName recognizer = new ComponentName("com.example.voice", "Recognizer");
		// Registers a service that answers RecognitionService.SERVICE_INTERFACE, so STTSupported
		// can find a recognizer.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(recognizer);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
		start(false, new Intent());
		assertTrue(game.STTSupported());
		assertTrue(game.startSpeechListener());
		SpeechRecognizer sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		// The recognizer intent must carry "Latn" as its language extra.
		assertEquals("Latn", shadowOf(sr).getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new java.util.ArrayList<String>(java.util.Arrays.asList("dock")));
		results.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] {0.9f});
		shadowOf(sr).triggerOnResults(results);
		shadowOf(sr).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		// The results and the error must be logged in order: the recognized text, its confidence,
		// then error code 7, which is ERROR_NO_MATCH.
		assertTrue(Host.log("VONativeActivity").contains("dock\nconfidence: 0.9\nReceived Speech to text error: 7"));
		game.stopSpeechListener();
		game.cancelSpeechListener();
	}

	@Test
	public void noRecognizerNoSpeechToText() throws Exception
	{
		start(false, new Intent());
		assertFalse(game.STTSupported());
		assertFalse(game.startSpeechListener());
	}

	@Test
	public void wakeLock() throws Exception
	{
		start(false, new Intent());
		game.acquireWakeLock();
		// Acquiring twice followed by one release must leave the lock not held.
		game.acquireWakeLock();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		game.releaseWakeLock();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Outside VR, releasing the wake lock writes no voexitstatus file.
		assertFalse(new File(game.getFilesDir(), "voexitstatus").exists());
	}

	@Test
	public void wakeLockReleaseInVrGoesHome() throws Exception
	{
		start(true, new Intent());
		game.acquireWakeLock();
		game.releaseWakeLock();
		Host.settle(0);
		// In VR, releasing the lock writes voexitstatus and launches the VR home screen.
		assertTrue(new File(game.getFilesDir(), "voexitstatus").exists());
		assertTrue(Host.log("DaydreamApi").contains("launchVrHomescreen"));
	}

	@Test
	public void permissionAskedByTheEngine() throws Exception
	{
		start(false, new Intent());
		// -1 and 0 are PERMISSION_DENIED and PERMISSION_GRANTED: the test environment already
		// holds READ_PHONE_STATE but not RECORD_AUDIO.
		assertEquals(-1, game.checkPermission(Manifest.permission.RECORD_AUDIO));
		assertEquals(0, game.checkPermission(Manifest.permission.READ_PHONE_STATE));
		assertFalse(game.shouldShowPermissionRationale(Manifest.permission.RECORD_AUDIO));
		assertTrue(game.requestPermission(Manifest.permission.RECORD_AUDIO, 5));
		assertEquals(5, shadowOf(game).getLastRequestedPermission().requestCode);
		game.onRequestPermissionsResult(5, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {0});
		// The outcome is stored in the PermissionResult preference as the word granted or denied
		// followed by the request code.
		assertEquals("granted 5", game.getPrefString("PermissionResult", ""));
		game.onRequestPermissionsResult(5, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {-1});
		assertEquals("denied 5", game.getPrefString("PermissionResult", ""));
	}

	@Test
	public void permissionAskedInVrLeavesVrFirst() throws Exception
	{
		start(true, new Intent());
		game.requestPermission(Manifest.permission.RECORD_AUDIO, 6);
		Host.settle(0);
		// Under VR the request still reaches the system with its own request code, 6.
		assertEquals(6, shadowOf(game).getLastRequestedPermission().requestCode);
		game.onActivityResult(2, Activity.RESULT_CANCELED, new Intent().putExtra("requestCode", 7));
		// A canceled activity result is stored using the requestCode extra it carries, 7, not the
		// request code 2 it arrived with.
		assertEquals("canceled 7", game.getPrefString("PermissionResult", ""));
	}

	@Test
	public void vrControls() throws Exception
	{
		start(true, new Intent());
		GvrLayout layout = (GvrLayout) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		// InitializeGVR must return the native context of the GvrLayout that is the first child of
		// the content view.
		assertEquals(layout.getGvrApi().getNativeGvrContext(), game.InitializeGVR());
		game.launchGVRSettings();
		assertTrue(Host.log("GvrUiLayout").contains("launchOrInstallGvrApp"));
		game.setSustainedPerformanceModeGVR(true);
		controller.pause();
		controller.resume();
		game.onDestroyGVR();
		// The layout must see resume, then pause and resume from the controller, then shutdown
		// from onDestroyGVR.
		assertEquals("onResume\nonPause\nonResume\nshutdown\n", Host.log("GvrLayout"));
		NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void greenThrottleBridge() throws Exception
	{
		start(false, new Intent());
		game.startGreenThrottleService();
		// A second start must not start the service again: the log shows "started" once.
		game.startGreenThrottleService();
		controller.pause().resume();
		game.stopGreenThrottleService();
		controller.pause().resume();
		// After stopGreenThrottleService, the second pause and resume add nothing to the log.
		assertEquals("Green Throttle service started\nonPause\nonResume\n", Host.log("VOGTS"));
	}

	@Test
	public void crashWatchdogNotifiesAndPostsBugReport() throws Exception
	{
		start(false, new Intent());
		File base = VOUtils.getBaseDir(game);
		VOUtils.setIniValue(base + "/config.ini", "Vendetta", "Username", "pilot one");
		VOUtils.copyFile(new java.io.ByteArrayInputStream("engine log".getBytes()), new java.io.FileOutputStream(new File(base, "vendetta.lfv")));
		// Cleared so that the wait below sees only the report from this crash.
		Host.server.bugReports.clear();
		game.nativeCrashed();
		Intent intent;
		while(!"WatchdogService".equals((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).getAction()));
		assertEquals(WatchdogService.class.getName(), game.getPackageManager().resolveService(intent, 0).serviceInfo.name);
		WatchdogService service = Robolectric.buildService(WatchdogService.class, intent).create().get();
		// Creating the service must make it stop itself, and onStartCommand must return
		// START_NOT_STICKY.
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));
		Notification n = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
		assertTrue(n.extras.getString(Notification.EXTRA_TITLE).endsWith(" stopped responding"));
		// Tapping the notification must open the launcher activity.
		assertEquals(VOUpdater.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// Waits up to 50 settles of 100 ms for the report to reach the server.
		for(int i = 0; i < 50 && Host.server.bugReports.isEmpty(); i++)
		{
			Host.settle(100);
		}
		String report = Host.server.bugReports.get(0);
		// The username "pilot one" is form-encoded as pilot+one. The report must also contain the
		// log file under its name and the device's SDK level.
		assertTrue(report, report.startsWith("username=pilot+one&platform=Android\n"));
		assertTrue(report, report.contains("vendetta.lfv **************\nengine log\n"));
		assertTrue(report, report.contains("android.os.Build.VERSION.SDK_INT = 35"));
	}
}
