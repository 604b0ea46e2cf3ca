/*
 * Binds to the in-app billing service with startSetup. Setup reports success to its listener only
 * after onServiceConnected has confirmed API version 3 support for in-app items and recorded
 * whether subscriptions are supported. Every other call goes through mService, so setup must have
 * succeeded first. A purchase takes two steps: launchPurchaseFlow gets a buy intent and stores the
 * request code, item type and listener, and the host activity must then pass its onActivityResult
 * to handleActivityResult. queryInventoryAsync and consumeAsync make their service calls on a new
 * thread and post the listener callback to the main looper. dispose unbinds and drops the service
 * and any pending purchase listener.
 */
package com.brimelio.vendetta.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's billing service (API version 3): setup, inventory, purchase flow and
 * consumption. Signatures are verified by the game server, not here.
 */
public class IabHelper
{
	private static final String TAG = "IabHelper";
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * The negative codes are made by this helper itself, so callers can tell them apart from codes
	 * the service returns.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	private final Context mContext;
	/**
	 * Bound to the main looper, so listener callbacks from the worker threads in
	 * queryInventoryAsync and consumeAsync run on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Written by onServiceConnected and read by the inventory thread to decide whether
	 * subscriptions are queried.
	 */
	private boolean mSubscriptionsSupported = false;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * mRequestCode, mPurchasingItemType and mPurchaseListener describe the one purchase in flight.
	 * A second launchPurchaseFlow overwrites them, so only the latest purchase can be matched in
	 * handleActivityResult.
	 */
	private int mRequestCode;
	private String mPurchasingItemType;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
	public interface OnConsumeMultiFinishedListener { void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results); }

	public IabHelper(Context ctx, String base64PublicKey)
	{
		// Keeps the application context, so the service binding and the worker threads do not hold
		// on to the calling activity.
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	private void logDebug(String msg)
	{
		if (mDebugLog) Log.d(TAG, msg);
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// If the binder does not yield a service interface, setup reports billing
				// unavailable and mService stays null.
				if (mService == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
					return;
				}
				String packageName = mContext.getPackageName();
				try {
					// Support for in-app items at API version 3 is required; failing this check
					// ends setup with the service's own response code.
					int response = mService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
					// Subscriptions are optional: a non-OK answer only turns off the subscription
					// query in queryInventoryAsync.
					mSubscriptionsSupported = mService.isBillingSupported(3, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
					return;
				}
				logDebug("Billing set up, subscriptions supported: " + mSubscriptionsSupported);
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Cleared so that dispose does not try to unbind a connection that was never bound.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose()
	{
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		// Dropping the listener makes a late activity result for the old purchase return false
		// from handleActivityResult.
		mPurchaseListener = null;
	}

	public boolean subscriptionsSupported()
	{
		return mSubscriptionsSupported;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData, boolean noHistory)
	{
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData, noHistory);
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData, boolean noHistory)
	{
		logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
		try {
			// extraData goes to the service with the buy request. A missing RESPONSE_CODE in the
			// returned bundle counts as OK (see getResponseCode).
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			mPurchasingItemType = itemType;
			// The same value is passed as both the flags mask and the flag values. noHistory=true
			// adds FLAG_ACTIVITY_NO_HISTORY, while 0 and 0 leave the intent's flags unchanged.
			int flags = noHistory ? Intent.FLAG_ACTIVITY_NO_HISTORY : 0;
			// The outcome comes back through the host activity's onActivityResult with this
			// requestCode, and that must be forwarded to handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), flags, flags, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning false tells the host that the result is not a pending purchase and that it
		// should handle the result itself.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Clearing the listener before calling it means each purchase is reported once, even if
		// the same result is delivered twice.
		mPurchaseListener = null;

		int responseCode = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			Purchase purchase;
			try {
				// A missing purchase-data extra makes the JSONObject constructor throw
				// NullPointerException, and malformed JSON throws JSONException; both are reported
				// as IABHELPER_BAD_RESPONSE.
				purchase = new Purchase(mPurchasingItemType, data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA), data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
			} catch (JSONException | NullPointerException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			// For example, RESULT_OK with response code 7 reaches this branch and reports 7.
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
		}
		return true;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				try {
					int response = queryPurchases(inv, ITEM_TYPE_INAPP);
					// Subscriptions are queried only after in-app items succeed and only if setup
					// found them supported; the first failing code is kept.
					if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
						response = queryPurchases(inv, ITEM_TYPE_SUBS);
					}
					if (response != BILLING_RESPONSE_RESULT_OK) {
						result = new IabResult(response, "Error refreshing inventory (querying owned items).");
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult finalResult = result;
				// The callback is posted even on failure. In that case inv can hold the purchases
				// collected before the error.
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	private int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException
	{
		String continueToken = null;
		// Pages through owned items. The first call passes a null token, and each later call
		// passes the continuation token from the previous bundle.
		do {
			Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), itemType, continueToken);
			int response = getResponseCode(ownedItems);
			if (response != BILLING_RESPONSE_RESULT_OK) return response;
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// Without both lists the page cannot be read. Purchases already added from earlier
			// pages stay in inv.
			if (purchaseDataList == null || signatureList == null) return IABHELPER_BAD_RESPONSE;
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				// The two lists are paired by index: purchase data i goes with signature i.
				inv.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
			}
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (continueToken != null && !continueToken.isEmpty());
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Blocks on a remote call, so consumeAsync runs it on a worker thread. Failures are thrown as
	 * IabException carrying the response code.
	 */
	public void consume(Purchase itemInfo) throws IabException
	{
		try {
			int response = mService.consumePurchase(3, mContext.getPackageName(), itemInfo.getToken());
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new IabException(response, "Error consuming sku " + itemInfo.getSku());
			}
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + itemInfo);
		}
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					consume(purchase);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
				} catch (IabException e) {
					// Uses the IabResult the exception carries, which holds either the service's
					// code or IABHELPER_REMOTE_EXCEPTION.
					result = e.getResult();
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	private static int getResponseCode(Bundle b)
	{
		// A null bundle or a missing RESPONSE_CODE gives OK. Any Number, such as an Integer or a
		// Long, is narrowed with intValue, and any other type gives IABHELPER_BAD_RESPONSE.
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		if (o == null) return BILLING_RESPONSE_RESULT_OK;
		if (o instanceof Number) return ((Number) o).intValue();
		return IABHELPER_BAD_RESPONSE;
	}
}
