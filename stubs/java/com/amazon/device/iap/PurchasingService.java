/*
 * Stand-in for the Amazon in-app purchasing service (billing, not rebuilt; the served SDK lacks
 * IS_SANDBOX_MODE). It answers unpaid: every request gets a new RequestId and its response is
 * delivered to the registered listener on the main thread. User data carries an id kept for this
 * install; every asked SKU is unavailable; a purchase FAILS; purchase updates hold no receipts.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PurchasingService
{
	private static final String TAG = "PurchasingService";
	/**
	 * Fixed to true in this stub, while the SDK works out at run time whether the app is running
	 * in sandbox mode.
	 */
	public static final boolean IS_SANDBOX_MODE = true;
	private static Context sContext;
	private static PurchasingListener sListener;

	public static void registerListener(Context context, PurchasingListener listener)
	{
		sContext = context;
		sListener = listener;
	}

	/**
	 * The user id is made here once per install and kept in shared preferences, and the
	 * marketplace is always US, where the SDK reports the signed-in account.
	 */
	private static UserData userData()
	{
		SharedPreferences prefs = sContext.getSharedPreferences("PurchasingService", Context.MODE_PRIVATE);
		String userId = prefs.getString("userId", null);
		if (userId == null) {
			userId = "amzn1.account." + UUID.randomUUID();
			prefs.edit().putString("userId", userId).commit();
		}
		return new UserData(userId, "US");
	}

	private static void deliver(Runnable response)
	{
		new Handler(Looper.getMainLooper()).post(response);
	}

	public static RequestId getUserData()
	{
		final RequestId id = new RequestId();
		final UserData user = userData();
		deliver(new Runnable() { public void run() {
			sListener.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, user));
		}});
		return id;
	}

	public static RequestId getProductData(Set<String> skus)
	{
		final RequestId id = new RequestId();
		final Set<String> unavailable = new HashSet<String>(skus);
		deliver(new Runnable() { public void run() {
			sListener.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL,
					Collections.<String, Product>emptyMap(), unavailable));
		}});
		return id;
	}

	public static RequestId purchase(String sku)
	{
		final RequestId id = new RequestId();
		final UserData user = userData();
		deliver(new Runnable() { public void run() {
			// This always answers FAILED with no receipt, while the SDK would open the store's
			// purchase flow.
			sListener.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, user, null));
		}});
		return id;
	}

	public static RequestId getPurchaseUpdates(boolean reset)
	{
		final RequestId id = new RequestId();
		final UserData user = userData();
		deliver(new Runnable() { public void run() {
			sListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
					user, Collections.<Receipt>emptyList(), false));
		}});
		return id;
	}

	public static void notifyFulfillment(String receiptId, FulfillmentResult result)
	{
		Log.i(TAG, "notifyFulfillment " + receiptId + " " + result);
	}
}
