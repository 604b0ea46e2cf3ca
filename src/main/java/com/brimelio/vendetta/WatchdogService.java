/*
 * Runs once when created to report that the game stopped responding: it takes the app's data
 * directory, posts a notification that opens the updater screen, builds a bug report and stops
 * itself. The report joins the player name from config.ini, several log and config files, device
 * facts and a filtered logcat dump, then is sent as a text POST to the server's postbug endpoint.
 * A background task collects logcat while a 3000 ms timer races it, so the report goes out with
 * the log if logcat ends in time, or without it once the timer fires.
 */
package com.brimelio.vendetta;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileReader;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.ini4j.Ini;
import org.ini4j.Profile;

public class WatchdogService extends Service
{
	/**
	 * A system property of this name replaces the default server root, and sendLog appends
	 * "postbug" to it.
	 */
	public static final String baseURL = System.getProperty("WatchdogService.baseURL", "https://www.game-server.example/x/");
    private static final int NOTIFICATION_ID = 2;
    private Boolean watchdogFed = false;
    private static final String TAG = "WatchdogService";
    /**
     * A constant false, so every info-level log guarded by it is skipped; errors and verbose logs
     * elsewhere are not guarded.
     */
    private static final Boolean doLogging = false;
    private Timer timer = null;
    /**
     * Static and set only in onCreate, so sendBugReport and AddFile need onCreate to have run
     * first or they build paths from null.
     */
    private static String baseDir;
    
    private static String AddFile(String filename) {

    	// Adds a starred banner with the file name ahead of the file's text, so each file in the
    	// report can be told apart.
    	return "\n************** " + filename + " **************\n" + 
    			VOUtils.ReadFileAsString(baseDir + "/" + filename);
    }  

	
    /**
     * Reads the installed package's versionCode, falling back to 0 if the package manager cannot
     * find this package.
     */
    private int currentAPKVersion()
    {	int version = 0;
		PackageManager pm = getPackageManager();
		try {
			   PackageInfo pInfo = pm.getPackageInfo(getPackageName(), 0);
			   version = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			version = 0;
		}
    	return version;
    }

    /**
     * Posts a notification whose tap opens the updater activity by class name, instead of starting
     * that activity directly.
     */
    private void notifyUser()
    {
        NotificationManager notificationManager =
        	(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
 
        // don't raise VOUpdater here. Let the user do it (the notification will
        // bring them straight to the app, anyway).
        Intent intent = new Intent();
        intent.setClassName(getPackageName(), "com.brimelio.vendetta.VOUpdater");
        PendingIntent launchIntent = PendingIntent.getActivity(this, 0, intent, 0);

        long when = System.currentTimeMillis();

		Notification notification = new Notification.Builder(this)
			.setContentTitle("Vendetta Online stopped responding")
			.setContentText("and will run in compatibility mode.")
			.setTicker("Vendetta Online stopped responding")
			.setSmallIcon(R.drawable.icon)
			.setWhen(when)
			.setContentIntent(launchIntent)
			.build();

        // Auto-cancel removes the notification once tapped, and alert-once keeps a later post
        // under the same ID 2 from sounding again.
        notification.flags = Notification.FLAG_ONLY_ALERT_ONCE 
        		| Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(NOTIFICATION_ID, notification);
    }
    
    /**
     * Builds the report on the caller's thread, then hands logcat to an AsyncTask and network
     * sending to other threads; failures are only logged.
     */
    public static void sendBugReport(final int version) {
 
    	String username = "";
    	
    	// Any failure reading config.ini, or a missing Vendetta section or Username key, leaves
    	// the username empty instead of stopping the report.
    	try {
	    	File configFile = new File(baseDir + "/config.ini");
			FileReader configReader = new FileReader(configFile);
			Ini ini = new Ini(configReader);
			configReader.close();
			Profile.Section configSection = ini.get("Vendetta");
			if (configSection != null)  {
				String temp = configSection.get("Username");
				if (temp != null) {
					username = temp;
				}
			}
    	} catch(Exception e) {
    		Log.e(TAG, e.toString());
    	}
    	try {
	    	
			String report = AddFile("vendetta.lfv");
			report = report + "\n************** Device Info **************\n";
			report = report + "apk version = " + version;
	    	report += "\nandroid.os.Build.PRODUCT = " + Build.PRODUCT;
	    	report += "\nandroid.os.Build.MANUFACTURER = " + Build.MANUFACTURER;
	    	report += "\nandroid.os.Build.MODEL = " + Build.MODEL;
	        report += "\nandroid.os.Build.VERSION.RELEASE = " + Build.VERSION.RELEASE;
	        report += "\nandroid.os.Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT;
			report = report + "\n";
	        report += AddFile("openglESinfo.log");
	        report += AddFile("audio.log");
	        report += AddFile("config.ini");
	        report += AddFile("wgaf.cfg");
	        report += AddFile("errors.log");
			
			// The timer and the task share the captured username and report; whichever finishes
			// first sends the report and cancels the other path.
			final Timer timer = new Timer();
			final String capturedUsername = username;
	        final String capturedReport = report;
			final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

				String log;
				Process process; 
				@Override
				protected Void doInBackground(Void... params) {

					try {
						
						Log.v(TAG, "Starting logcat");

						// With -d logcat prints its buffer and exits, keeping only the listed
						// tags, since *:S silences all others, in threadtime format.
						process = Runtime.getRuntime().exec(
				    		new String[] {"logcat", "-d", "VONativeActivity", 
				    				"VendettaOnline", "VOthread", "VOUpdater", "vendetta", 
				    				"native-activity", "raw-native-activity", "gkgles", 
				    				"DEBUG", "System.err", "*:S", "-v", "threadtime"});

						log = VOUtils.readAllOf(process.getInputStream());
						process.destroy();

						Log.v(TAG, "Finished logcat");

			    		
					} catch (Exception e) {

						e.printStackTrace();
					}
					return null;
				}
				
			    @Override
			    protected void onCancelled() {
			    	
			    	// process stays null if the task is cancelled before exec returns.
			    	if (process != null) {
			    		process.destroy();
			    	}
					Log.v(TAG, "logcat cancelled");
			    }
		
			    
			    @Override
			    protected void onPostExecute(final Void unused) {

					// Cancelling the timer here keeps the timeout from sending a second report.
					timer.cancel();
					timer.purge();

					Log.v(TAG, "logcat done");

					// the network is not used on the main thread
					new Thread(new Runnable() {
						public void run() {
							sendLog(capturedUsername, capturedReport + log);
							Log.v(TAG, "bugreport sent.");
						}
					}).start();

				}					
			}.execute();	
			
			// give logcat a limited time before sending the report without it
			timer.schedule(new TimerTask() {
				
				@Override
			    public void run() {
					
					Log.v(TAG, "logcat timeout timer started.");

					// If the task already finished, onPostExecute has sent the report, so only the
					// timer is stopped.
					if(task.getStatus() != AsyncTask.Status.FINISHED) {

						Log.v(TAG, "logcat didn't finish in time.");
						task.cancel(true);
				    	sendLog(capturedUsername, capturedReport + "\nlogcat didn't finish in time.");
					}
					timer.cancel();
			    }
			}, 3000);
			
		} catch(Exception e) {
   		
			Log.e(TAG, e.toString());
		}
    }    	
    
    public static void sendLog(String username, String log) {
    	
    	try {

        	DefaultHttpClient client = new DefaultHttpClient();
        	
        	// The username is form-encoded, so "a b" becomes "a+b" in the query string.
        	String processedURL = baseURL + "postbug" + "?username=" + URLEncoder.encode(username);
        	processedURL += "&platform=Android";
    		HttpPost request = new HttpPost(processedURL);

        	// sendLog adds its own device block, with BRAND, after whatever the caller passed.
        	log = log + "\n************** Device Info **************\n";
        	log += "\nandroid.os.Build.PRODUCT = " + Build.PRODUCT;
        	log += "\nandroid.os.Build.BRAND = " + Build.BRAND;
        	log += "\nandroid.os.Build.MANUFACTURER = " + Build.MANUFACTURER;
        	log += "\nandroid.os.Build.MODEL = " + Build.MODEL;
            log += "\nandroid.os.Build.VERSION.RELEASE = " + Build.VERSION.RELEASE;
            log += "\nandroid.os.Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT;

        	log = log + "\n";

        	request.setEntity(new StringEntity(log));

        	// Connecting and each socket read give up after 10000 ms, and the exception is logged.
        	HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
        	HttpConnectionParams.setSoTimeout(client.getParams(), 10000);        	
 	    	client.execute(request);
 	    	client.getConnectionManager().shutdown();
 	    	    		
    	} catch (Exception e) {

    		Log.e(TAG, e.toString());
    	}
    }
        
    public void FeedWatchdog(){
    	if (doLogging) {
    		Log.i(TAG, "Watchdog fed.");
    	}
    	// Called for every start command, so each startService call counts as one feeding.
    	watchdogFed = true;
   }
        
    /**
     * Lets clients in the same process that bind to the service reach the instance directly.
     */
    public class LocalBinder extends Binder {

    	WatchdogService getService() {
    		
        	return WatchdogService.this;
        }
    }
    
	private final IBinder mBinder = new LocalBinder();
    
    @Override
    public IBinder onBind(Intent intent) {
    	
        return mBinder;
    }
	

	@Override
    public void onCreate() {
    	if (doLogging) {
			Log.i(TAG, "onCreate");
    	}
        // Order matters: baseDir must be set before sendBugReport reads files, and stopSelf comes
        // last while the report threads keep running.
        baseDir = VOUtils.getBaseDir(getApplicationContext()).getAbsolutePath();
        notifyUser();
        sendBugReport(currentAPKVersion());
        stopSelf();
    }

    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (doLogging) {
			Log.i(TAG, "Received start id " + startId + ": " + intent); 
    	}
        FeedWatchdog();
        // If the system kills the service, it will not be recreated until another start command
        // arrives.
        return START_NOT_STICKY;
    }
    
    @Override
    public void onDestroy() {
    	if (doLogging) {
			Log.i(TAG, "onDestroy"); 
    	}
		// Cancels and drops the instance timer field when it is set; the local timer in
		// sendBugReport is separate.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
    }
}
