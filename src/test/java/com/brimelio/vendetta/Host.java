package com.brimelio.vendetta;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.android.vending.billing.UnpaidBillingService;
import com.brimelio.standin.GameServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;

/**
 * The host's part under Robolectric: what a device provides and nobody else registers.
 */
final class Host
{
	static GameServer server;

	/** The game server stand-in on a free port of 127.0.0.1, with both URL settings pointed at it. */
	static GameServer server() throws IOException
	{
		if(server == null)
		{
			server = new GameServer(0);
			String url = "http://127.0.0.1:" + server.getPort() + "/x/";
			System.setProperty("VOWeb.baseURL", url);
			System.setProperty("WatchdogService.baseURL", url);
		}
		return server;
	}

	/** Registers FlurryService's binder, bound as the game activity binds it, and the given binder as the Play billing service. */
	static void device(IBinder billing, boolean inVRMode) throws IOException
	{
		server();
		Application app = RuntimeEnvironment.getApplication();
		Intent flurry = new Intent(app, FlurryService.class).putExtra("inVRMode", inVRMode);
		IBinder flurryBinder = Robolectric.buildService(FlurryService.class, flurry).create().get().onBind(flurry);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(flurry, flurry.getComponent(), flurryBinder);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "InAppBillingService"), billing);
	}

	static void device() throws IOException
	{
		device(new UnpaidBillingService(), false);
	}

	/** Launches the activity that the manifest gives for MAIN and the category, as Android would. */
	static ActivityController<? extends Activity> launch(String category, Intent extras) throws ClassNotFoundException
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(category).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
		main.setClassName(app, info.activityInfo.name).putExtras(extras);
		Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, main).setup();
	}

	static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/** The game activity, its permissions granted, taken through create, start and resume. */
	static <T extends VONativeActivity> ActivityController<T> game(Class<T> type, Intent intent) throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).create().start().resume();
		settle(300);
		return controller;
	}

	/** Answers the activity's next permission request as the platform does, through its result dispatch; gives the request code. */
	static int answerPermissions(Activity activity, int... results)
	{
		ShadowActivity.IntentForResult request;
		do
		{
			request = shadowOf(activity).getNextStartedActivityForResult();
		}
		while(!"android.content.pm.action.REQUEST_PERMISSIONS".equals(request.intent.getAction()));
		String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		for(int i = 0; i < names.length; i++)
		{
			if(results[i] == 0)
			{
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names[i]);
			}
		}
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
			.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
			.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
		return request.requestCode;
	}

	/** Log messages of a tag, one a line. */
	static String log(String tag)
	{
		StringBuilder sb = new StringBuilder();
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
		{
			sb.append(item.msg).append('\n');
		}
		return sb.toString();
	}

	/** Runs what the main looper holds, while background threads finish their work. */
	static void settle(long millis) throws InterruptedException
	{
		for(long waited = 0; waited <= millis; waited += 20)
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}
}
