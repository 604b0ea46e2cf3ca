/*
 * Hosts the native game engine as a NativeActivity and gives the native code Java access to
 * platform services: analytics messages to a bound FlurryService, in-app purchases, game services,
 * text-to-speech, speech recognition, permissions, preferences and Google VR setup. onCreate
 * continues only if two permissions are already granted, then reads the VR launch flag, which
 * decides GVR layout creation, the background notification and how permissions are requested.
 * Lifecycle callbacks forward to the GVR layout, the game services helper and the IAP helper.
 * onPause posts a background notification and a one-hour timer, which onResume and onDestroy
 * cancel. Input device, layout, pen and speech events return to native code through native
 * methods.
 */
package com.brimelio.vendetta;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.vr.ndk.base.AndroidCompat;
import com.google.vr.ndk.base.DaydreamApi;
import com.google.vr.ndk.base.GvrLayout;
import com.google.vr.ndk.base.GvrUiLayout;

import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class VONativeActivity extends NativeActivity implements VOActivityInterface, GameHelperListener, RecognitionListener, InputManager.InputDeviceListener, ActivityCompat.OnRequestPermissionsResultCallback {
	private static final String TAG="VONativeActivity";
	/**
	 * Passed to exitFromVr in requestPermission and matched in onActivityResult, so a permission
	 * request can resume once the user has left VR.
	 */
	private static final int EXIT_FROM_VR_REQUEST_CODE = 2;
	/**
	 * Gates the verbose logging in the wake lock, VR exit and permission paths.
	 */
	private static final Boolean doLogging = true;
	/**
	 * Static, set in onCreate and returned by getAssetManager.
	 */
	private static AssetManager assetManager;
	/**
	 * Started by nativeCrashed; setPackage is applied at each start so the action resolves only
	 * inside this app's package.
	 */
	private Intent watchdogIntent=new Intent("WatchdogService");
	private static final int NOTIFICATION_ID=1; //for notification bar reminder
	private PowerManager pm;
	PowerManager.WakeLock wl;
	/**
	 * Created in onPause and cancelled and cleared in onResume and onDestroy; null means no timer
	 * is pending.
	 */
	private Timer backgroundTimer=null;
	/**
	 * Set when onCreate finishes for missing permissions and after the VR exit in releaseWakeLock;
	 * while true, onPause posts no notification and starts no timer.
	 */
	private boolean shouldFinish;
    public boolean amazonIAPRegistered;
    public AmazonIAP2Listener amazonIAP;
    public GoogleIAPv3 googleIAP=null;
    public GameServicesGoogle gs_google=null;
    public boolean gs_google_initialized=false;
    /**
     * Static and true by default, but onCreate overwrites it from the launch intent; it is passed
     * on to FlurryService, game services and each Google purchase.
     */
    private static Boolean inVRMode=true;
    /**
     * Last surface rectangle reported to native code; the global layout listener compares against
     * these so it reports only real changes.
     */
    int mLastContentX;
    int mLastContentY;
    int mLastContentWidth;
    int mLastContentHeight;
    /**
     * Reused output buffer for getLocationInWindow, holding x at index 0 and y at index 1.
     */
    final int[] mLocation = new int[2];
    private InputManager mInputManager;
    private SpeechRecognizer mSpeechRecognizer;
    private boolean mHasSpeechRecognizer;
    private VONativeActivity.NativeContentView mNativeContentView;
    private SurfaceView surfaceView;
    private GvrLayout gvrLayout;
    /**
     * Volatile because _initializeGVR writes it and launchGVRSettings may read it from another
     * thread; launchGVRSettings reads it once into a local.
     */
    private volatile Runnable settingsButtonRunnable;
    /**
     * Handle taken from the GVR API; stays 0 when GVR setup is skipped or throws, and
     * InitializeGVR hands it to native code.
     */
    private long nativeGVRContext;
    private OffScreenPresentation offscreenPresentation;
    /**
     * Read from an integer resource in onCreate; GVR setup runs only when this is 2 and the launch
     * is a VR launch.
     */
    private static Integer vr_impl = 0;
    private PenMotionEvent motionEventHandler;
    /**
     * Constant false, so initializePenAPI always leaves motionEventHandler null.
     */
    private static final Boolean doDigitalPen = false;
    /**
     * PenMotionEvent divides pen coordinates by these pixel sizes; screen id 1 selects
     * offscreenMetrics and any other id selects mainscreenMetrics.
     */
    private DisplayMetrics offscreenMetrics=new DisplayMetrics();
    private DisplayMetrics mainscreenMetrics=new DisplayMetrics();
    /**
     * Last pen sample, written by PenMotionEvent; volatile so reads from another thread see the
     * latest values.
     */
    volatile float m_pressure=0.0f;
    volatile float m_distance=0.0f;
    volatile float m_orientation=0.0f;
    volatile float m_tilt=0.0f;
    volatile float m_x=0.0f;
    volatile float m_y=0.0f;
    volatile float m_z=0.0f;
    volatile int m_buttonState=0;
    /**
     * Set first in onDestroy so the layout listener stops calling onContentRectChangedNative
     * during teardown.
     */
    private boolean mDestroyed;
    private VOGTS m_gts=null;
    private TextToSpeech m_tts;
    Display mMainDisplay;

    /**
     * Static Messenger to the analytics service, set on connect and cleared on disconnect; every
     * static Flurry helper drops its event while this is null.
     */
    private static Messenger mFlurryService=null;
    private boolean mFlurryIsBound=false;
    /**
     * Pending flags: doFlurryOnStart and doFlurryOnStop set them on every call, and
     * onServiceConnected replays each set flag, start before stop, then clears it.
     */
    private boolean mFlurryonStart=false;
    private boolean mFlurryonStop=false;
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{        
		Log.v(TAG,"onCreate");
		
		super.onCreate(savedInstanceState);
		
		//early commands
		deleteFile("voexitstatus");

		// Both permissions must already be granted. If either is missing, the activity finishes
		// with shouldFinish set and none of the helpers below are created.
		if(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
		   ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
	        shouldFinish = true;
	        finish();			
		}
		else
		{
			// The extra defaults to false, so an ordinary launcher start takes the non-VR paths
			// throughout the class.
			inVRMode=getIntent().getBooleanExtra("android.intent.extra.VR_LAUNCH", false);
			googleIAP = new GoogleIAPv3();
			googleIAP.onCreate(this);
			
	        shouldFinish=false;
			
			// Binding is asynchronous; analytics events sent before onServiceConnected runs are
			// dropped by the helpers' null check.
			doBindFlurryService();
	
			assetManager = getAssets();
	
	        mInputManager = (InputManager)getSystemService(INPUT_SERVICE);
	        // A null handler delivers device callbacks on the calling thread's looper; each
	        // callback is forwarded to native code by the onInputDevice* methods below.
	        mInputManager.registerInputDeviceListener(this, null);
	
	        mMainDisplay = getWindowManager().getDefaultDisplay();
	        try {
	        	// A NullPointerException while reading the resource falls back to 0, which skips
	        	// GVR setup.
	        	VONativeActivity.vr_impl=getResources().getInteger(R.integer.vr_impl);
	        } catch(NullPointerException e) {
	        	VONativeActivity.vr_impl=0;
	        }
	        if(inVRMode && VONativeActivity.vr_impl == 2) {
	        	_initializeGVR();
	        }
			try
			{
				// Any exception while probing or creating the recognizer clears
				// mHasSpeechRecognizer, so startSpeechListener returns false and the stop and
				// cancel calls do nothing.
				mHasSpeechRecognizer = SpeechRecognizer.isRecognitionAvailable(this);
				if(mHasSpeechRecognizer)
				{
					mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
					mSpeechRecognizer.setRecognitionListener(this);
				}
			}
			catch(Exception e)
			{
				mHasSpeechRecognizer = false;
			}
			if(isInstalledFromAmazonAppStore())
			{
			}
		
			// If construction throws, gs_google stays null; every later use of gs_google in this
			// class sits inside a catch-all, so that case is absorbed.
			try {
				gs_google = new GameServicesGoogle();
				gs_google.inVRMode=inVRMode;
			}
			catch(Exception e) {
				gs_google = null;
				gs_google_initialized = false;
			}
			try
			{
				// A missing audio library is not fatal: the dialog is shown and startup goes on.
				System.loadLibrary("OpenSLES");
			} catch(UnsatisfiedLinkError e)
			{
				Log.w(TAG, "failed to load OpenSLES: " + e);
				horribleError("Native Library Error", "Unable to locate system audio libraries.\nAudio has been disabled.\n\n" +
										"You may have a corrupt or improperly installed operating system, please contact your device manufacturer with the following information:\n\n" +
										e);
			}	
		}
	}
	
	/**
	 * Sends a one-way message to the bound service. When it is not connected the event is dropped,
	 * and any failure from send, such as a dead remote, is swallowed.
	 */
	public static void FlurryEndTimedEvent(String event)
	{
		try
		{
			if(mFlurryService!=null)
			{
				Message msg=Message.obtain(null,FlurryService.MSG_END_TIMED_EVENT);
		        Bundle b = new Bundle();
		        b.putString("event", event);
		        msg.setData(b);
				mFlurryService.send(msg);        
			}
		} catch(Exception e)
		{			
		}
	}
	
	/**
	 * Each map entry is copied as a string into a nested Bundle stored under "params"; for example
	 * {"item":"x"} arrives as params.item = "x" next to event.
	 */
	public static void FlurryEndTimedEventWithParams(String event,FlurryParamMap params)
	{
		try
		{
			if(mFlurryService!=null)
			{
				Message msg=Message.obtain(null,FlurryService.MSG_END_TIMED_EVENT_WITH_PARAMS);
		        Bundle b = new Bundle();
		        b.putString("event", event);
		        Bundle bmap = new Bundle();
		        for (Map.Entry<String, String> entry : params.entrySet()) {
		            bmap.putString(entry.getKey(), entry.getValue());
		        }
		        b.putBundle("params", bmap);
		        msg.setData(b);
				mFlurryService.send(msg);        
			}
		} catch(Exception e)
		{			
		}
	}
	
	public static void FlurryLogEvent(String event)
	{
		try
		{
			if(mFlurryService!=null)
			{
				Message msg=Message.obtain(null,FlurryService.MSG_LOG_EVENT);
		        Bundle b = new Bundle();
		        b.putString("event", event);
		        msg.setData(b);
				mFlurryService.send(msg);        
			}
		} catch(Exception e)
		{			
		}
	}

	public static void FlurryLogEventWithParams(String event,FlurryParamMap params)
	{
		try
		{
			if(mFlurryService!=null)
			{
				Message msg=Message.obtain(null,FlurryService.MSG_LOG_EVENT_WITH_PARAMS);
		        Bundle b = new Bundle();
		        b.putString("event", event);
		        Bundle bmap = new Bundle();
		        for (Map.Entry<String, String> entry : params.entrySet()) {
		            bmap.putString(entry.getKey(), entry.getValue());
		        }
		        b.putBundle("params", bmap);
		        msg.setData(b);
				mFlurryService.send(msg);        
			}
		} catch(Exception e)
		{			
		}
	}	
	
	/**
	 * Only the message type is sent; the response code and purchase intent are not attached to it.
	 */
	public static void FlurryLogPayment(int response, Intent purchaseData) {
		try {
			if(mFlurryService!=null)
			{
				Message msg=Message.obtain(null,FlurryService.MSG_LOG_PAYMENT);
				mFlurryService.send(msg);  
			}
			
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Same "event" key layout as FlurryLogEvent; only the message type differs.
	 */
	public static void FlurryLogTimedEvent(String event)
	{
		try
		{
			if(mFlurryService!=null)
			{
				Message msg=Message.obtain(null,FlurryService.MSG_LOG_TIMED_EVENT);
		        Bundle b = new Bundle();
		        b.putString("event", event);
		        msg.setData(b);
				mFlurryService.send(msg);        
			}
		} catch(Exception e)
		{			
		}
	}	
	
	/**
	 * Same nested "params" layout as FlurryLogEventWithParams, under the timed-event message type.
	 */
	public static void FlurryLogTimedEventWithParams(String event,FlurryParamMap params)
	{
		try
		{
			if(mFlurryService!=null)
			{
				Message msg=Message.obtain(null,FlurryService.MSG_LOG_TIMED_EVENT_WITH_PARAMS);
		        Bundle b = new Bundle();
		        b.putString("event", event);
		        Bundle bmap = new Bundle();
		        for (Map.Entry<String, String> entry : params.entrySet()) {
		            bmap.putString(entry.getKey(), entry.getValue());
		        }
		        b.putBundle("params", bmap);
		        msg.setData(b);        
				mFlurryService.send(msg);        
			}
		} catch(Exception e)
		{			
		}
	}	
	
	/**
	 * The id travels under the "userid" key.
	 */
	public static void FlurrySetUserID(String userid)
	{
		try
		{
			if(mFlurryService!=null)
			{
				Message msg=Message.obtain(null,FlurryService.MSG_SET_USERID);
		        Bundle b = new Bundle();
		        b.putString("userid",userid);
		        msg.setData(b);
				mFlurryService.send(msg);        
			}
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Creates an empty map for the ...WithParams helpers; fill it with addToHashMap.
	 */
	public static FlurryParamMap makeHashMap()
    { 
      return new FlurryParamMap();
    }
		
	/**
	 * put replaces any earlier value, so for a duplicate key the last value wins.
	 */
	public static void addToHashMap(String key, String value, FlurryParamMap hashMap) 
    {
      hashMap.put(key, value);
      return;
    }
	
	/**
	 * Wraps the binder in a Messenger, then replays a pending start and then a pending stop that
	 * arrived before the connection existed.
	 */
	private ServiceConnection mFlurryConnection=new ServiceConnection(){
		public void onServiceConnected(ComponentName className, IBinder service) {
			mFlurryService = new Messenger(service);
			
			if(mFlurryonStart)
			{
				doFlurryOnStart();
				mFlurryonStart = false;
			}
			
			if(mFlurryonStop)
			{
				doFlurryOnStop();
				mFlurryonStop = false;
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mFlurryService = null;
		}
	};
	
    /**
     * Named String-to-String map type for the parameter helpers.
     */
    public static class FlurryParamMap extends HashMap<String,String>
    { 
      public FlurryParamMap()
      {
        super();
      }
    }
	
	/**
	 * Passes the VR flag to the service as an extra; BIND_AUTO_CREATE creates the service if it is
	 * not running. mFlurryIsBound lets doUnbindFlurryService skip unbinding if no bind happened.
	 */
	void doBindFlurryService() {
	    // Establish a connection with the service by its explicit class name.
		Intent intent = new Intent(this, FlurryService.class);
		intent.putExtra("inVRMode", inVRMode);
	    bindService(intent, mFlurryConnection, Context.BIND_AUTO_CREATE);
	    mFlurryIsBound = true;
	}

	void doUnbindFlurryService() {
	    if (mFlurryIsBound) {
	        // Detach our existing connection.
	        unbindService(mFlurryConnection);
	        mFlurryIsBound = false;
	    }
	}	
	
	/**
	 * Records the start as pending first, so onServiceConnected can replay it if the service is
	 * not connected yet.
	 */
	void doFlurryOnStart()
	{
		try
		{
			mFlurryonStart = true;
			if(mFlurryService!=null)
			{
				Message msg=Message.obtain(null,FlurryService.MSG_START_FLURRY);
				mFlurryService.send(msg);
			}
		} catch(Exception e)
		{			
		}
	}

	void doFlurryOnStop()
	{
		try
		{
			mFlurryonStop = true;
			if(mFlurryService!=null)
			{
				Message msg=Message.obtain(null,FlurryService.MSG_END_FLURRY);
				mFlurryService.send(msg);
			}
		} catch(Exception e)
		{			
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.v(TAG,"onStart");
		// The analytics start is issued before the game services and IAP helpers are started.
		doFlurryOnStart();

		try {
			// init runs at most once and only when shouldUse agrees; if anything throws, the flag
			// is reset so the next onStart tries again.
			if (gs_google.shouldUse() && !gs_google_initialized) {
				gs_google.init(this);
				gs_google_initialized = true;
			}
			gs_google.onStart();
		}
		catch (Exception e) {
			gs_google_initialized = false;
		}
		googleIAP.onStart();
		// The Amazon purchase listener is rebuilt on every start for Amazon-origin installs; if
		// construction throws, amazonIAP is null and openAmazonIAP does nothing.
		try {
			if (isInstalledFromAmazonAppStore()) {
				amazonIAP = new AmazonIAP2Listener(this);
			}
		}
		catch (Exception e) {
			amazonIAP = null;
		}
	}
	
	@Override
	public void onResume()
	{
		Log.v(TAG, "VO_G onResume");
		super.onResume();
		onResumeGVR();
		// The immersive fullscreen flags need API 19 or newer; sticky mode lets system bars appear
		// briefly and then hide again.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(
			View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
			View.SYSTEM_UI_FLAG_FULLSCREEN |
			View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
			View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
			View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
			View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	    }
		if(m_gts != null)
		{
			m_gts.onResume();
		}
		if(isInstalledFromAmazonAppStore())
        {
			Log.v(TAG,"about to init VO_GameServicesAmazon in UI thread?:"+(Looper.myLooper() == Looper.getMainLooper()));
		}

        SharedPreferences prefs = getSharedPreferences("VendettaOnline", Context.MODE_PRIVATE);
        
        // A stored "started" means a purchase began but was never marked done; it becomes
        // "unfinished" and the dispatcher's purchaseStarted key is removed. commit writes
        // synchronously before the method goes on.
        String IAPstate = prefs.getString("IAPstate", "");
        if(IAPstate.equals("started"))
        {
        	//the purchase flow started but did not complete
        	SharedPreferences.Editor editor = prefs.edit();
	        editor.putString("IAPstate","unfinished");
	        editor.commit();
	        
	        SharedPreferences settings = getSharedPreferences("VODispatcher", Context.MODE_PRIVATE);
	        SharedPreferences.Editor dispatcherEditor = settings.edit();
            dispatcherEditor.remove("purchaseStarted");
            dispatcherEditor.commit();
        }
        //clear any outstanding notifications
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		//stop the notification in the status bar
        notificationManager.cancel(NOTIFICATION_ID);
        //stop the timer
        if(backgroundTimer!=null)
        {
	        // Cancelling the hour timer keeps a resumed session from having its notification
	        // cleared later.
	        backgroundTimer.cancel();
	        backgroundTimer=null;
        }
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
			super.onWindowFocusChanged(hasFocus);

			// Applies the same flags as onResume again each time the window gets focus back.
			if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					getWindow().getDecorView().setSystemUiVisibility(
				                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
				                View.SYSTEM_UI_FLAG_FULLSCREEN |
				                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}
	}

	@Override
	protected void onStop()
	{
		Log.v(TAG,"onStop");
		super.onStop();
		doFlurryOnStop();
		
		try {
			gs_google.onStop();
		}
		catch (Exception e) {
		}

		googleIAP.onStop();
	}

	@Override
	public void onPause()
	{
		Log.v(TAG,"VO_G onPause, shouldFinish = " + shouldFinish);
		super.onPause();
		onPauseGVR();
		if(m_gts != null)
		{
			m_gts.onPause();
		}
		// Nothing is posted when the activity is finishing or was flagged to finish, such as after
		// a VR exit or a missing-permission start.
		if(!isFinishing())
		{
			if(!shouldFinish)
			{
		        // The status bar reminder appears only outside VR; the hour timer below is started
		        // in both modes.
		        if(inVRMode == false) {
					//put up a notification
					NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
					Intent notificationIntent = getIntent();
					// Reuses the launch intent, so tapping the notification brings this activity
					// back.
					PendingIntent contentIntent = PendingIntent.getActivity(this, 0,notificationIntent, 0);
					long when=System.currentTimeMillis();
					Notification.Builder builder= new Notification.Builder(this)
							.setContentTitle("Vendetta Online")
							.setContentText("Vendetta Online is in the background")
							.setTicker("Vendetta Online")
							.setSmallIcon(R.drawable.icon)
							.setWhen(when)
							.setContentIntent(contentIntent);
					Notification notification=builder.build();
					// ONGOING keeps the notification from being swiped away, AUTO_CANCEL removes
					// it when tapped, and LOCAL_ONLY keeps it off bridged devices.
					notification.flags=Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_LOCAL_ONLY;
					notificationManager.notify(NOTIFICATION_ID, notification);
		        }

				// after an hour in the background, clear the status bar notification
				backgroundTimer=new Timer();
				// Runs on the timer thread, so the cancel is posted to the UI thread. The delay
				// 1000*60*60 is 3,600,000 ms, one hour. The posted runnable only cancels the
				// notification; it does not finish the activity.
				backgroundTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
								//stop the notification in the status bar
								notificationManager.cancel(NOTIFICATION_ID);
								
								Log.v(TAG,"VO is finishing due to background timeout.");
							}
						});
						Log.v(TAG,"background timer has run.");
					}
				}, 1000*60*60);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Set before anything is torn down so the layout listener stops making native calls.
		mDestroyed = true;
		if(mHasSpeechRecognizer && mSpeechRecognizer != null)
		{
			mSpeechRecognizer.destroy();
			mSpeechRecognizer = null;
		}
		Log.v(TAG,"onDestroy");
		stopGreenThrottleService();
		if (googleIAP != null) {
			googleIAP.onDestroy();
		}
		onDestroyGVR();
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
        doUnbindFlurryService();
		if(backgroundTimer!=null)
		{
			backgroundTimer.cancel();
			backgroundTimer=null;
		}
		super.onDestroy();
		// Ends the whole process after teardown, so static state such as mFlurryService, inVRMode
		// and assetManager starts fresh at the next launch.
		System.exit(0);
	}

	public AssetManager getAssetManager(){
		return assetManager;
	}

	/**
	 * Builds an id with makeUID, passes it through sepulchre, then URL-encodes it; the
	 * one-argument encode uses the platform default charset.
	 */
	public String getUID(){
		VOUID vouid = new VOUID();
		String rawUID = vouid.makeUID(this.getApplicationContext());
		String outUID = vouid.sepulchre(rawUID);
		return URLEncoder.encode(outUID);
	}

	public String getDeviceID() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Needs READ_PHONE_STATE, which onCreate requires before it sets anything up.
		return tm.getDeviceId();
	}

	public String getFilesDirectory(){
		return getFilesDir().getAbsolutePath();
	}

	public String getExternalStorageDirectory()
	{
		return VOUtils.getBaseDir(this).getAbsolutePath();
	}

	public int getScreenSize()
	{
		// Masks screenLayout down to its size class: 1 small, 2 normal, 3 large, 4 xlarge, or 0
		// undefined.
		return getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	public String getFullExpansionFileName(boolean main, int FileVersion)
	{
		//determine main/version of the expansion file
		return VODownloaderActivity.getFullExpansionFileNameAndPath(main, FileVersion, this);
	}

	public int getNativeWidth()
	{
			// Returns the window layout parameter rather than a measured size, so a window that
			// matches its parent yields -1.
			return getWindow().getAttributes().width;
	}

	public int getNativeHeight()
	{
			return getWindow().getAttributes().height;
	}

	/**
	 * Depth-first log dump of a view tree; the depth becomes the format width, so depth 3 gives
	 * "%3s", which pads a single space to three.
	 */
	private void walkViewHierarchy(View v, int depth)
	{
		Log.i(TAG,String.format("%" +  depth + "s"," ") + v);
		if (ViewGroup.class.isAssignableFrom(v.getClass()))
		{
			ViewGroup vg=(ViewGroup)v;
			for (int i=0; i<vg.getChildCount(); i++)
			{
				walkViewHierarchy(vg.getChildAt(i), depth+1);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG,"onActivityResult");
		// After a VR exit started by requestPermission, RESULT_OK means the user has left VR and
		// the system dialog can now be shown; any other result records the request as canceled.
		if (requestCode == EXIT_FROM_VR_REQUEST_CODE) {
			int permissionRequestCode = data.getIntExtra("requestCode", 0);
			String perm = data.getStringExtra("permission");
			switch (resultCode) {
			case RESULT_OK:
				ActivityCompat.requestPermissions(this, new String [] {perm}, permissionRequestCode);
				break;
			default:
				onPermissionCanceled(permissionRequestCode);
				break;
			}
		}
		else {
			// Results the IAP helper consumes stop here; the rest go to the superclass and then
			// the game services helper.
			if (googleIAP.handleActivityResult(requestCode, resultCode, data)) {

			}
			else {
				super.onActivityResult(requestCode, resultCode, data);
				try {
					gs_google.onActivityResult(requestCode, resultCode, data);
				} catch (Exception e) {
				}
			}
		}
	}

   public void openBrowser(String theURL)
   {
	     Intent browserIntent = new  	Intent();
	     browserIntent.setAction(Intent.ACTION_VIEW);
	     // Sends a view intent with the explicit type text/html for the parsed URI.
	     browserIntent.setDataAndType(Uri.parse(theURL), "text/html");

	     startActivity(browserIntent);
   }

   /**
    * Posts the purchase to the UI thread, so this call returns before the purchase flow starts.
    */
   public void openGoogleIAP(final String userid, final String product) {
		    	this.runOnUiThread(new Runnable()
		    	{
		    		@Override
					public void run()
		    		{
		    			googleIAP.buy(userid, product, inVRMode);
		    		}
		    	});
	   }

   public void openMobiHandIAP(String userid, String product) {
   }
   
   public void openAmazonIAP(String userid, String product) {
	   Log.v(TAG,"openAmazonIAP(" + userid + "," + product + ")");
   	   if(amazonIAP != null)
   	   {
				amazonIAP.buy(userid, product);
   	   }
    }
   
   /**
    * Amazon origin is checked before Google; an exception from the game services helper leaves
    * "none".
    */
   public String agsGetProvider() {
	   Log.v(TAG,"agsGetProvider");
	   String provider = "none";
	   try {
		if(isInstalledFromAmazonAppStore())
		{
			provider="amazon";
		}
		else if(gs_google.isEnabled()) 
		{
			Log.v(TAG,"agsGetProvider returning google");
			provider = "google";
		}
	   }
	   catch (Exception e) {
	   }		   
	   return provider;
   }
   
   /**
    * These ags* methods are fixed stubs: empty id and alias, false for enabled and logged-in, and
    * no-op overlay and achievement calls.
    */
   public String agsGetPlayerId() {
   	   return "";
   }
   
   public boolean agsIsEnabled() {
	   return false;
   }
   
   public boolean agsIsLoggedIn() {
	   return false;
   }
   
   public void agsOpenOverlay() {

   }
   
   public String agsGetAlias() {
   	   return "";
   }
   
   public void agsGiveAchievement(String id) {

   }
   
	/**
	 * Builds the same encoded id as getUID, using the activity as context, and adds it as the uid
	 * query parameter.
	 */
	public void openSignupPage()
	{
	     VOUID vouid = new VOUID();
	     String rawUID = vouid.makeUID(this);
	     String outUID = vouid.sepulchre(rawUID);
	     String safeUID = URLEncoder.encode(outUID);

	     //build up the URL
	     openBrowser("https://www.game-portal.example/x/newacct?uid=" + safeUID);
	}
	
	public int getDeviceOrientation() {
		return mMainDisplay.getRotation();
	}
	
	public int getUnicodeChar(int deviceId, int keyCode, int metaState)
	{
		// KeyCharacterMap.get returns 0 when the key and meta state produce no character.
		return KeyCharacterMap.load(deviceId).get(keyCode,metaState);
	}
	
	/**
	 * Acquires only while wl is null, so repeated calls hold a single bright-screen lock.
	 */
	public void acquireWakeLock()
	{
		if(wl == null)
		{
	        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	        wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "vendetta");
	        wl.acquire();		
		}
	}
	
	/**
	 * In VR this also writes a one-byte marker to voexitstatus, which onCreate deletes, then on
	 * the UI thread opens the VR home screen or finishes when no DaydreamApi is available. Both
	 * branches set shouldFinish so the coming onPause posts nothing.
	 */
	public void releaseWakeLock()
	{
		if(doLogging) Log.v(TAG,"releaseWakeLock");
	    wl.release();
	    if(inVRMode == true) {
	    	try {
	    		FileOutputStream fos = openFileOutput("voexitstatus", MODE_PRIVATE);
	    		fos.write(1);
	    		fos.close();
	    	} catch (Exception e) {

	    	}
	    	final Activity thiz=this;
			this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
				    DaydreamApi api = DaydreamApi.create(thiz);
				    if(api != null) {
				    	if(doLogging)Log.v(TAG,"launching Vr Home Screen.");
				    	api.launchVrHomescreen();
				    	api.close();
				    	shouldFinish=true;
				    }
				    else {
				    	finish();
				    	shouldFinish=true;
				    }
				}
			});
	    }
	}
	
	/**
	 * The three GVR lifecycle forwarders do nothing when gvrLayout is null, which is the case
	 * outside VR or after a failed setup.
	 */
	public void onDestroyGVR() {
		if(gvrLayout != null) {
			gvrLayout.shutdown();
		}
	}
	
	public void onPauseGVR() {
		if(gvrLayout != null) {
			gvrLayout.onPause();
		}
	}
	
	public void onResumeGVR() {
		if(gvrLayout != null) {
            gvrLayout.onResume();
		}
	}
	
	public void launchGVRSettings() {
		// Reads the volatile field once, so the null check and the run use the same value.
		Runnable settingsButtonRunnable = this.settingsButtonRunnable;
		if (settingsButtonRunnable != null) {
		    settingsButtonRunnable.run();
		}

	}
	
	/**
	 * Returns -1 until text-to-speech is ready; from API 21 it uses playSilentUtterance, otherwise
	 * the older playSilence.
	 */
	public int PlaySilence(int durationInMilliseconds, int queueMode) {
		if(this.m_ttsInitialized) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				return ttsSilenceGreater21(durationInMilliseconds, queueMode);
			}
			else {
				return ttsSilenceUnder20(durationInMilliseconds, queueMode);
			}
		}
		else {
			return -1;
		}
	}
	
	/**
	 * Returns -1 until the engine is ready; otherwise returns the engine's queueing result.
	 */
	public int Speak(String utteranceString, int queueMode, float volume) {
		if(this.m_ttsInitialized) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				return ttsGreater21(utteranceString, queueMode, volume);
			}
			else {
				return ttsUnder20(utteranceString, queueMode, volume);
			}
		}
		else {
			return -1;
		}
	}
	
	private int ttsUnder20(String utteranceString, int queueMode, float volume) {
		HashMap<String,String> hashmap = new HashMap<String, String>();

	    // Every utterance reuses the fixed id "MessageId". Volume is added only below 1.0, so full
	    // volume uses the engine default; 0.5 is sent as "0.5".
	    hashmap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
	    if(volume < 1.0)
	    	hashmap.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, Float.toString(volume));

	    return m_tts.speak(utteranceString, queueMode, hashmap);
	}
	
	private int ttsSilenceUnder20(long durationInMilliseconds, int queueMode) {
		HashMap<String,String> hashmap = new HashMap<String, String>();

	    hashmap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");

	    return m_tts.playSilence(durationInMilliseconds, queueMode, hashmap);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private int ttsGreater21(String utteranceString, int queueMode, float volume) {
		// Volume 1.0 or more sends null params; no utterance id is given on this path.
		Bundle params = null;
		if(volume < 1.0) {
			params = new Bundle();
			params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
		}
		
		return m_tts.speak(utteranceString, queueMode, params, null);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private int ttsSilenceGreater21(long durationInMilliseconds, int queueMode) {
	    return m_tts.playSilentUtterance(durationInMilliseconds, queueMode, null);
	}
	
	/**
	 * Set only inside the asynchronous onInit callback, so Speak and the other calls return -1 or
	 * false until the engine reports ready.
	 */
	private boolean m_ttsInitialized=false;
	public void InitTextToSpeech() {
		if(m_ttsInitialized)
		{
			Log.d(TAG, "Attempting to initialize TextToSpeech but it is already initialized.");
		}
		else
		{
			Log.d(TAG, "Initializing TextToSpeech");
	        // create tts objects
	        m_tts = new TextToSpeech(getBaseContext(), new TextToSpeech.OnInitListener() {
	            @Override
				public void onInit(int status) {
	                Log.d(TAG, "TextToSpeech Init status = " + status);

	                if(status == TextToSpeech.SUCCESS) {
	                    int result = m_tts.isLanguageAvailable(Locale.ENGLISH);
	                    // Values below LANG_AVAILABLE mean English is missing or unsupported, so
	                    // the engine is shut down and the flag stays false.
	                    if (result < TextToSpeech.LANG_AVAILABLE) {
	                        Log.d(TAG, "isLanguageAvailable = " + result);
	                        m_tts.shutdown();
	                        m_ttsInitialized = false;
	                    }
	                    else {
	                    	m_ttsInitialized = (status == TextToSpeech.SUCCESS);
	                    	try
	                    	{
	                    		m_tts.setLanguage(Locale.ENGLISH);
	                    		Log.d(TAG, "getMaxSpeechInputLength = " + TextToSpeech.getMaxSpeechInputLength());
	                    	}
	                    	catch(Exception e)
	                    	{
	                    	}
	                    }
	                }
	                else {
                    	// A failed init shuts the engine down and drops the reference.
                    	if(m_tts != null)
                    	{
	                	    m_tts.shutdown();
	                	    m_tts = null;
                    	}
	                    m_ttsInitialized = false;
	                }
	            }
	        });
		}
	}
	
	public void ShutdownTextToSpeech() {
		if(m_ttsInitialized) {
			// Clears the flag before shutdown, so later Speak, IsSpeaking and StopSpeaking calls
			// take their not-ready branches.
			m_ttsInitialized = false;
			m_tts.shutdown();
		}
	}
	
	public boolean IsSpeaking() {
		if(m_ttsInitialized) {
			return m_tts.isSpeaking();
		}
		else {
			return false;
		}
	}
	
	public int StopSpeaking() {
		if(m_ttsInitialized) {
			return m_tts.stop();
		}
		else {
			return -1;
		}
	}

	private void _initializeGVR() {
		try {
			// Order matters: VR mode is enabled, then takeSurface(null) detaches the window
			// surface from NativeActivity, and the new SurfaceView's holder callback is pointed at
			// this activity, so its surface events reach native code instead.
			AndroidCompat.setVrModeEnabled(this, true);
			//set up the main UI
			gvrLayout = new GvrLayout(this);
			getWindow().takeSurface(null);
        
			surfaceView = new SurfaceView(this);
			SurfaceHolder holder = surfaceView.getHolder();
			surfaceView.setFocusable(true);
			surfaceView.setFocusableInTouchMode(true);
			holder.setKeepScreenOn(true);
		
			// NativeActivity is itself a surface holder callback, so surface create, change and
			// destroy events on this view go to its native hooks.
			holder.addCallback(this);
			gvrLayout.setPresentationView(surfaceView);
			this.setContentView(gvrLayout);
			surfaceView.requestFocus();
			
			// Replaces NativeActivity's content-rectangle reporting for the new view. It reports
			// only when position or size changes; for example, the first layout at (0,0) with size
			// 1920x1080 differs from the initial zeros and is sent.
			surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	            @Override
				public void onGlobalLayout() {
	                Log.v(TAG, "received onGlobalLayout");
	                surfaceView.getLocationInWindow(mLocation);
	                int width = surfaceView.getWidth();
	                int height = surfaceView.getHeight();
	                if(mLocation[0] != mLastContentX
	                	|| mLocation[1] != mLastContentY
	                	|| width != mLastContentWidth
	                	|| height != mLastContentHeight
	                ) {
	                	Log.v(TAG, "onGlobalLayout size or position changed.");
	                    mLastContentX = mLocation[0];
	                    mLastContentY = mLocation[1];
	                    mLastContentWidth = width;
	                    mLastContentHeight = height;
	                    if (!mDestroyed) {
	                        onContentRectChangedNative(mLastContentX, mLastContentY, mLastContentWidth, mLastContentHeight);
	                    }
	                }
	            }
		    });
			// Opens or installs the GVR app; launchGVRSettings runs it.
			settingsButtonRunnable = new Runnable() {
				@Override
				public void run() {
					GvrUiLayout.launchOrInstallGvrApp(VONativeActivity.this);
				}
			};

			// Attempt to enable async reprojection.
			if (gvrLayout.setAsyncReprojectionEnabled(true)) {
				// Async reprojection decouples the app framerate from the display framerate,
				// allowing immersive interaction even at the throttled clockrates set by
				// sustained performance mode.
				Log.d(TAG, "Successfully enabled Async Reprojection.");
			} else {
				Log.w(TAG, "Failed to enable Async Reprojection.");
			}
			// Any exception during setup leaves non-VR state: a 0 context and a null layout, so
			// the lifecycle forwarders skip.
			this.nativeGVRContext=gvrLayout.getGvrApi().getNativeGvrContext();
		} catch (Exception e) {
			nativeGVRContext=0;
	    	gvrLayout = null;
		}
	}
	
	/**
	 * Returns the handle captured in _initializeGVR, or 0; it does no setup itself.
	 */
	public long InitializeGVR() {
		return nativeGVRContext;
	}

	private void createOffscreenPresentation() {}

	private void initializePenAPI()
	{
		// With doDigitalPen constant false, the handler is always null.
		if(!doDigitalPen)
		{
			motionEventHandler = null;
		}
	}

    /**
     * Plain View subclass; the two-argument constructor is the one layout inflation uses.
     * findNativeView finds it by class-name substring.
     */
    static class NativeContentView extends View {
        NativeActivity mActivity;
		
        public NativeContentView(Context context) {
            super(context);
        }

        public NativeContentView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }
	
	/**
	 * Copies pen axes into the activity's volatile fields and scales coordinates to the chosen
	 * screen: x=540 on a main screen 1080 pixels wide gives 0.5. HOVER_EXIT resets tilt to 0
	 * before forwarding to offscreenPenEvent.
	 */
	class PenMotionEvent {

		private VONativeActivity owner;
		
		public PenMotionEvent(VONativeActivity thisowner) {
			owner = thisowner;
		}
		public void setOnMotionDataEvents(int screenId, MotionEvent event)
		{
			m_pressure = event.getPressure();
            m_distance = event.getAxisValue(MotionEvent.AXIS_DISTANCE);
            m_orientation = event.getOrientation();
			int action = event.getAction();
			if (action == MotionEvent.ACTION_HOVER_EXIT)
			{
				m_tilt = 0.0f;
			}
			else
				m_tilt = event.getAxisValue(MotionEvent.AXIS_TILT);
			float x = event.getX();
			float y = event.getY();
			float nx;
			float ny;
			if(screenId==1)
			{
				nx=x/offscreenMetrics.widthPixels;
				ny=y/offscreenMetrics.heightPixels;
			} else
			{
				nx=x/mainscreenMetrics.widthPixels;
				ny=y/mainscreenMetrics.heightPixels;					
			}
			m_x = nx;
			m_y = ny;
			m_buttonState = event.getButtonState();
			owner.offscreenPenEvent(event.getDeviceId(), screenId, action, nx, ny, m_distance, m_orientation, m_tilt, m_pressure, m_buttonState);
		}
	}
    
    /**
     * Depth-first search for the first view whose class name contains "NativeContentView"; returns
     * null when no descendant matches.
     */
    private View findNativeView(View view) {
    	if(!view.getClass().getName().contains("NativeContentView")) {
    		if(ViewGroup.class.isAssignableFrom(view.getClass())) {
    			ViewGroup vg = (ViewGroup) view;
    			for(int i = 0; i < vg.getChildCount(); i++) {
    				View found = findNativeView(vg.getChildAt(i));
    				if(found != null)
    					return found;
    			}
    		}
    		view = null;
    	}
    	return view;
    }

    /**
     * Native sinks for the input device events and layout changes above.
     */
    private native void nativeOnInputDeviceAdded(int deviceId);
    private native void nativeOnInputDeviceChanged(int deviceId);
    private native void nativeOnInputDeviceRemoved(int deviceId);
    private native void onContentRectChangedNative(int x, int y, int width, int height);

    public native void offscreenPenEvent(int device,int screen,int action,float x,float y,float distance,float orientation,float tilt, float pressure, int buttonState);

	public boolean hasQualcommDigitalPen() {
		return false;
	}

	private Display findOffscreenDigitalPenDisplay(Context thecontext)
	{
		return null;
	}

	/**
	 * Modal dialog that cannot be cancelled; its OK button only dismisses it.
	 */
	private void horribleError(String title, String text)
	{
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(text).setTitle(title).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id)
            {
            }
      });    
      AlertDialog alert = builder.create();
      alert.show();
	}

	void nativeCrashed()
	{
		// Prints a Java stack trace before starting the watchdog service within this package.
		new RuntimeException("crashed here (native trace should follow after the Java trace)").printStackTrace();
		startService(watchdogIntent.setPackage(getPackageName()));
	}

	public void performHapticFeedback(int type) {
		// type is a HapticFeedbackConstants value; the boolean result is discarded.
		getWindow().getDecorView().performHapticFeedback(type);
	}

	public void startGreenThrottleService() {
		// Creates the object once; onResume and onPause forward to it while it is non-null, and
		// stopGreenThrottleService only drops the reference.
		if(m_gts == null) {
			m_gts = new VOGTS();
		}
	}

	public void stopGreenThrottleService() {
		if(m_gts != null) {
   		   	m_gts = null;
		}
	}

    /**
     * Each device callback logs the id and forwards it unchanged to its native counterpart.
     */
    @Override
    public void onInputDeviceAdded(int deviceId) {
        Log.i(TAG, "onInputDeviceAdded: " + deviceId);
        nativeOnInputDeviceAdded(deviceId);
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
        Log.i(TAG, "onInputDeviceChanged: " + deviceId);
        nativeOnInputDeviceChanged(deviceId);
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        Log.i(TAG, "onInputDeviceRemoved: " + deviceId);
        nativeOnInputDeviceRemoved(deviceId);
    }

	/**
	 * Sign-in results from the game helper are forwarded to gs_google; exceptions, including a
	 * null gs_google, are swallowed.
	 */
	@Override
	public void onSignInFailed() {
		try
		{
			gs_google.onSignInFailed();
		}
		catch(Exception e) {
			
		}
	}

	@Override
	public void onSignInSucceeded() {
		try
		{
			gs_google.onSignInSucceeded();
		}
		catch(Exception e) {
			
		}
	}

	@Override
	public void setAmazonIAPAvailable(boolean valid) {
		amazonIAPRegistered = valid;
	}

    // =============================================================
    // These are helper methods for SharedPreferences.
    // =============================================================

    public String getPrefString(String key, String defaultvalue) {
        // These helpers share the "VendettaOnline" preference file that onResume reads for
        // IAPstate and that receives PermissionResult.
        SharedPreferences prefs = getSharedPreferences("VendettaOnline", Context.MODE_PRIVATE);
        return prefs.getString(key,defaultvalue);
    }
    
    public void setPrefString(String key, String value) {
        SharedPreferences prefs = getSharedPreferences("VendettaOnline", Context.MODE_PRIVATE);
        // Logs the whole preference map before and after the write; commit writes synchronously.
        Log.i(TAG,"before: SharedPreferences = " + prefs.getAll());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
        Log.i(TAG,"after:  SharedPreferences = " + prefs.getAll());
    }
    
    public void removePrefString(String key) {
        SharedPreferences prefs = getSharedPreferences("VendettaOnline", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }
    
    public boolean containsPrefString(String key) {
        SharedPreferences prefs = getSharedPreferences("VendettaOnline", Context.MODE_PRIVATE);
        return prefs.contains(key);
    }

    // =============================================================
    // Install origin checks
    // =============================================================
    public boolean isInstalledFromMarket() {
    	Resources res = this.getResources();
    	boolean ret;
    	try {
    		// A NullPointerException while reading the flag is treated as false;
    		// isInstalledFromAmazonAppStore below follows the same rule.
    		ret = res.getBoolean(R.bool.market_origin);
    	} catch (NullPointerException e) {
    		ret = false;
    	}
    	return ret;
    }

    public boolean isInstalledFromAmazonAppStore() {
    	Resources res = this.getResources();
    	boolean ret;
    	try {
			ret = res.getBoolean(R.bool.amazon_origin);
    	} catch (NullPointerException e) {
    		ret = false;
    	}
		return ret;
	}
    
    public boolean isMobiHandServiceInstalled() {
    	return false;
    }

    public boolean isGoogleIAPSupported() {
    	// The VOUpdater origin flag overrides the IAP helper's own support flags.
    	if(VOUpdater.installedFromAmazonAppstore.booleanValue())
    	{
    		return false;
    	}
        return googleIAP.isSupported;
	}

	public boolean isGoogleIAPSubscriptionSupported() {
		if(VOUpdater.installedFromAmazonAppstore.booleanValue())
    	{
    		return false;
    	}
        return googleIAP.isSubscriptionSupported;
	}

    public boolean isDemoMode() {
        // With no extras at all, the result is false; isDemoLoop follows the same rule for
        // "runDemoLoop".
        Bundle extras = this.getIntent().getExtras();
        if(extras != null) {
            return extras.getBoolean("runDemo",false);
        }
        return false;
    }

    public void setSustainedPerformanceModeGVR(final boolean theMode) {
    	// Only in VR; the change is posted to the UI thread.
    	if(inVRMode == true) {
    		final Activity thisActivity = this;
    		runOnUiThread(new Runnable() {
        		public void run() {
        			AndroidCompat.setSustainedPerformanceMode(thisActivity, theMode);
        		}
        	});
    	}
    }
    
    public boolean isDemoLoop() {
        Bundle extras = this.getIntent().getExtras();
        if(extras != null) {
            return extras.getBoolean("runDemoLoop",false);
        }
        return false;
    }
    
    public boolean isAmazonIAPSupported() {
    	return false;
    }
    
    public boolean hasLibrary(String library) {
        boolean ret = false;
        String [] libsShared = this.getPackageManager().getSystemSharedLibraryNames();
        for(String s : libsShared) {
        	// Substring match, so "foo" matches any shared library name that contains it; the loop
        	// stops at the first match.
        	if(s.contains(library)) {
        		ret = true;
        		break;
        	}
        }
        return ret;
    }
    
    public String getNativeLibraryDirectory() {
    	String nativeLibPath;
    	try {
    		// Looks up the launching component's application info; if it is not found, the path is
    		// built from the package name.
    		nativeLibPath=this.getPackageManager().getActivityInfo(this.getIntent().getComponent(),0).applicationInfo.nativeLibraryDir;    		
    	} catch (PackageManager.NameNotFoundException e) {
    		nativeLibPath="/data/data/" + this.getPackageName() + "/lib";
    	}
    	return nativeLibPath;
    }
    
	int checkPermission(String permission) {
		// Returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1).
		return ActivityCompat.checkSelfPermission(VONativeActivity.this, permission);
	}

	boolean shouldShowPermissionRationale(String permission) {
		return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
	}
	
	/**
	 * Always returns true; the outcome comes later as the PermissionResult preference. In VR, with
	 * a DaydreamApi, the user is first taken out of VR with an intent carrying the code and
	 * permission, which onActivityResult unpacks; without one, the system dialog is requested
	 * directly.
	 */
	boolean requestPermission(final String permission, final int requestCode) {
		if(inVRMode) {
			if(doLogging)Log.v(TAG, "requesting permission " + permission);
			final Activity thiz=this;
			this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
				    DaydreamApi api = DaydreamApi.create(thiz);
				    if(api != null) {
				    	if(doLogging)Log.v(TAG,"leaving VR mode.");
				    	Intent i = new Intent();
				    	i.putExtra("requestCode", requestCode);
				    	i.putExtra("permission", permission);
				    	api.exitFromVr(thiz, EXIT_FROM_VR_REQUEST_CODE, i);
				    	api.close();
				    }
				    else {
				    	ActivityCompat.requestPermissions(thiz, new String [] {permission}, requestCode);
				    }
				}
			});
		}
		else {
			ActivityCompat.requestPermissions(this, new String [] {permission}, requestCode);
		}
		return true;
	}

	private void onPermissionGranted(int requestCode) {
		// The result string puts the outcome before the request code, for example "granted 5",
		// "denied 5" or "canceled 5" for request code 5.
		setPrefString("PermissionResult", "granted " + requestCode);
	}
	private void onPermissionDenied(int requestCode) {
		setPrefString("PermissionResult", "denied " + requestCode);
	}
	private void onPermissionCanceled(int requestCode) {
		setPrefString("PermissionResult", "canceled " + requestCode);
	}
    
    public boolean startSpeechListener() {
    	if(mHasSpeechRecognizer)
    	{
    		// The recognizer is driven on the UI thread; true means the start was posted, not that
    		// listening began. It uses the free-form model with "Latn" as the language extra.
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				Log.i(TAG,"Starting Speech to text.");
    				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,"Latn");
            		mSpeechRecognizer.startListening(intent);
    			}
    		});
    		return true;
    	}		
    	return false;
    }

    public void stopSpeechListener() {
    	if(mHasSpeechRecognizer)
    	{
    		// Stop and cancel are posted the same way and do nothing without a recognizer.
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				Log.i(TAG,"Stopping Speech to text.");
    	    		mSpeechRecognizer.stopListening();
    			}
    		});
    	}		
    }

    public void cancelSpeechListener() {
    	if(mHasSpeechRecognizer)
    	{
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				Log.i(TAG,"Cancelling Speech to text.");
    	    		mSpeechRecognizer.cancel();
    			}
    		});
    	}		
    }

    public boolean STTSupported() {
    	return mHasSpeechRecognizer;
    }

	@Override
	public void onBeginningOfSpeech() {
		Log.i(TAG,"STT onBeginningOfSpeech");
		STTonBeginningOfSpeech();
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
	}

	@Override
	public void onEndOfSpeech() {
		Log.i(TAG,"STT onEndOfSpeech");
		STTonEndOfSpeech();
	}

	@Override
	public void onError(int error) {
		Log.i(TAG,"Received Speech to text error: " + error);
		STTonError(error);
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
		// partial results are only logged
		ArrayList<String> results = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		float [] arrayConfidence = partialResults.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
		Log.i(TAG,"Received Partial Speech to text results:");
		int confIdx = 0;
		// Logs each candidate with its confidence score when the scores array is present.
		for(String result : results) {
			Log.i(TAG,result);
			if (arrayConfidence != null) {
				Log.i(TAG,"confidence: " + arrayConfidence[confIdx]);
			}
			confIdx++;
		}
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
		Log.i(TAG,"STT onReadyForSpeech");
		STTonReadyForSpeech();
	}

	@Override
	public void onResults(Bundle results) {
		// Logs every candidate with its confidence, then passes only the first, top-ranked
		// candidate to native code.
		ArrayList<String> resultData = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		float [] arrayConfidence = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
		Log.i(TAG,"Received Speech to text results:");
		int confIdx = 0;
		for(String result : resultData) {
			Log.i(TAG,result);
			if (arrayConfidence != null) {
				Log.i(TAG,"confidence: " + arrayConfidence[confIdx]);
			}
			confIdx++;
		}
		STTonResults(resultData.get(0));
	}

	@Override
	public void onRmsChanged(float rmsdB) {
		STTonRmsChanged(rmsdB);
	}
	
	private native void STTonResults(String theTextResult);
	private native void STTonBeginningOfSpeech();
	private native void STTonEndOfSpeech();
	private native void STTonError(int errorCode);
	private native void STTonReadyForSpeech();
	private native void STTonRmsChanged(float rmsdB);

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.i(TAG,"received permission result:");
		// Only the first result is checked, matching the single-permission requests made here; an
		// empty result array counts as denied.
		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			onPermissionGranted(requestCode);
		}
		else {
			onPermissionDenied(requestCode);
		}
	}
}
