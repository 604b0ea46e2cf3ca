/*
 * Connects the Amazon in-app purchasing SDK to the app's own server and to a shared-preferences
 * store that the rest of the app reads. The constructor registers this listener and sends
 * user-data and product-data requests. The user-data reply starts a purchase-updates query, whose
 * receipts decide the "ActiveSubscription" preference. buy starts a purchase and records the
 * account name under the request id, so onPurchaseResponse can find it and pass the receipt to
 * consultServerAsync. That method retries a web call on a background thread, then marks
 * fulfillment. Progress is published through the "IAPstate" preference.
 */
package com.brimelio.vendetta;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

class AmazonIAP2Listener implements PurchasingListener {
	private static final String TAG = "AmazonIAP2Listener";
	/**
	 * The host object; every preference helper casts it to Activity, so whatever is passed in must
	 * be an Activity as well as a VOActivityInterface.
	 */
	private VOActivityInterface theMainApp;
	private VOWeb web;
	/**
	 * In-memory copy of request id to account name, written by buy, used by onPurchaseResponse
	 * when the stored preference is missing.
	 */
	private HashMap<String, String> pendingTransactionUsernames;

	public AmazonIAP2Listener(VOActivityInterface mainApp) {
		Log.v(TAG, "constructor");
		this.theMainApp = mainApp;
		pendingTransactionUsernames = new HashMap<String, String>();
		
		Log.v(TAG, "onSdkAvailable sandbox:" + PurchasingService.IS_SANDBOX_MODE);
		theMainApp.setAmazonIAPAvailable(true);
		web = new VOWeb();
		// Registration comes before the getUserData and getProductData calls so that their
		// asynchronous replies are delivered to this object's callbacks.
		PurchasingService.registerListener(((Activity) theMainApp).getApplicationContext(), this);
        // getUserData only returns a RequestId here; the user data arrives later in
        // onUserDataResponse, which is what starts the subscription check.
        Log.v(TAG, "onSdkAvailable initiateGetUserIdRequest returned:" + PurchasingService.getUserData().toString());
        final Set<String> skus = new HashSet<String>();
        skus.add("com.brimelio.vendetta.crystal_0");
        skus.add("com.brimelio.vendetta.crystal_1");
        skus.add("com.brimelio.vendetta.crystal_2");
        skus.add("com.brimelio.vendetta.crystal_3");
        skus.add("com.brimelio.vendetta.crystal_4");
        skus.add("com.brimelio.vendetta.crystal_5");
        skus.add("com.brimelio.vendetta.l1");
        skus.add("com.brimelio.vendetta.l6");
        skus.add("com.brimelio.vendetta.l1s");
        skus.add("com.brimelio.vendetta.l6s");
        skus.add("l1s");
        skus.add("l6s");
        skus.add("com.brimelio.vendetta.m1");
        skus.add("com.brimelio.vendetta.m3");
        skus.add("com.brimelio.vendetta.m6");
        skus.add("com.brimelio.vendetta.m1s");
        skus.add("com.brimelio.vendetta.m3s");
        skus.add("com.brimelio.vendetta.m6s");
        skus.add("com.brimelio.vendetta.m12s");
        skus.add("com.brimelio.vendetta.ls");
        skus.add("com.brimelio.vendetta.ms");
        // The product-data reply is only logged; buy builds its own SKU from a prefix, so this set
        // does not limit what can be purchased.
        PurchasingService.getProductData(skus);
	}
	
	@Override
	public void onProductDataResponse(ProductDataResponse response) {
        // Nothing from the reply is stored; the available and unavailable SKUs appear in the log
        // only.
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        Log.d(TAG, "onProductDataResponse: RequestStatus (" + status + ")");

        switch(status) {
            case SUCCESSFUL:
                Log.d(TAG, "onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");

                final Set<String> unavailableSkus = response.getUnavailableSkus();
                Log.d(TAG, "onProductDataResponse: " + unavailableSkus.size() + " unavailable skus");
                for (final String s : unavailableSkus) {
                    Log.d(TAG, "    " + s);
                }

                final Map<String, Product> productData = response.getProductData();
                Log.d(TAG, "onProductDataResponse: " + productData.size() + " available skus");
                for (final Product p : productData.values()) {
                    Log.d(TAG, "    " + p);
                }

                break;
            case FAILED:
            case NOT_SUPPORTED:
                Log.d(TAG, "onProductDataResponse: failed, should retry request");
                break;
        }		
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
        Log.v(TAG, "onPurchaseResponse status:" + status.name());
        switch (status) {
        	case ALREADY_PURCHASED:
        		Log.e(TAG, "RequestStatus ALREADY_PURCHASED");
        		setIAPState("already_entitled");
        		break;
            case SUCCESSFUL:
                // The request id string is the same key buy used for both setPref and
                // pendingTransactionUsernames.
                final String reqId = response.getRequestId().toString();
                
                // getPref returns "xx" for a missing key, so "xx" means the preference was not
                // found and the in-memory map is tried next; if both miss, voUsername is null
                // below.
                String voUsername = getPref(reqId);
                // The request-id entry is dropped at once; consultServerAsync stores the account
                // name again under the receipt id, which is the key onPurchaseUpdatesResponse
                // looks up.
                removePref(reqId);
        		if (voUsername.equals("xx")) {
        			voUsername = pendingTransactionUsernames.get(reqId);
        		}
                
                if (voUsername == null) {
                	Log.e(TAG, "onPurchaseResponse couldn't find voUsername for reqId:"+reqId);
                	setIAPState("failed");
                	return;
                }
                Receipt r = response.getReceipt();
                // setSub is true here, so a subscription verified by the server also sets
                // ActiveSubscription to "amazon".
                consultServerAsync(r.getReceiptId(), response.getUserData().getUserId(), voUsername, r.getSku(), r.getProductType(), true, (Activity) theMainApp);
                break;
            // Any other status, such as a failure, just marks the purchase state failed.
            default:
            	Log.v(TAG, "RequestStatus not successful:"+status);
            	setIAPState("failed");
            	break;
        }
		
		
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        Log.v(TAG, "onPurchaseUpdatesResponse recieved: Response -" + response);
        Log.v(TAG, "PurchaseUpdatesRequestStatus:" + response.getRequestStatus());
        Log.v(TAG, "RequestID:" + response.getRequestId());

        // Tracks the uncanceled subscription receipt with the latest purchase date;
        // currentSubscriptionPeriods holds every uncanceled subscription receipt that shares that
        // date.
        Receipt firstStartIPeriodReceipt = null;
        
        LinkedList<Receipt> currentSubscriptionPeriods = new LinkedList<Receipt>();
        
        // sort the receipts for processing
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                for (final Receipt receipt : response.getReceipts()) {
                	Log.v(TAG, "onPurchaseUpdatesResponse sku:"+receipt.getSku());
                	
                	// consult web server if needed
                	String receiptId = receipt.getReceiptId();
                    
                	// A stored account name under a receipt id means an earlier server check ended
                	// in "error", so it is retried with setSub false; this method decides the
                	// subscription state itself.
                	String voUsername = getPref(receiptId);
                    if (!voUsername.equals("xx")) {
                    	consultServerAsync(receiptId, response.getUserData().getUserId(), voUsername, receipt.getSku(), receipt.getProductType(), false, (Activity) theMainApp);
                    }
                    
                	// Consumable receipts match no case; they only get the server retry above.
                	switch (receipt.getProductType()) {
						case ENTITLED:
							Log.e(TAG, "receipt.getProductType got unexpected val: ENTITLED");
							break;
						case SUBSCRIPTION:
							Date startDate = receipt.getPurchaseDate();
	                		Log.v(TAG, "onPurchaseUpdatesResponse startDate:"+startDate+" endDate:"+receipt.getCancelDate());
	                		// Canceled receipts are marked fulfilled and skipped, so they never
	                		// enter the current group.
	                		if (receipt.isCanceled()) {
	                			PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
	                			continue;
	                		}
	                		
	                		// Example with purchase times 5, 5, 3: the first sets the latest to 5
	                		// with list [A], the equal second appends to give [A,B], and the
	                		// earlier third is ignored. A later time would clear the list and
	                		// start it again.
	                		if (firstStartIPeriodReceipt == null || startDate.after(firstStartIPeriodReceipt.getPurchaseDate())) {
	                			firstStartIPeriodReceipt = receipt;
	                			currentSubscriptionPeriods.clear();
	                			currentSubscriptionPeriods.add(firstStartIPeriodReceipt);
	                		} else if (startDate.equals(firstStartIPeriodReceipt.getPurchaseDate())) {
	                			currentSubscriptionPeriods.add(receipt);
	                		}
	                		
							break;
					}
                }
                
                // If any receipt in the latest group has a cancel date, the user counts as not
                // subscribed; that receipt is marked fulfilled and the loop stops at the first one
                // found.
                if (firstStartIPeriodReceipt != null) {
                	boolean isUserActiveSubscriber = true;
                	for (Receipt r: currentSubscriptionPeriods) {
                		Log.v(TAG, "looping over currentSubscriptionPeriods endDate:"+r.getCancelDate());
                		if (r.getCancelDate() != null) {
                			isUserActiveSubscriber = false;
                			PurchasingService.notifyFulfillment(r.getReceiptId(), FulfillmentResult.FULFILLED);
                			break;
                		}
                	}
                	if (isUserActiveSubscriber) {
                		setPref("ActiveSubscription", "amazon");
                	} else {
                		setPref("ActiveSubscription", "no");
                	}
                	
                } else {
            		setPref("ActiveSubscription", "no");
            	}
                
                // The next page arrives in another call to this method, which sets
                // ActiveSubscription again from that page's receipts.
                if (response.hasMore()) {
                    PurchasingService.getPurchaseUpdates(false);
                }
                break;
            // Unsupported and failed replies get distinct values, so readers of the preference can
            // tell them apart from "no".
            case NOT_SUPPORTED:
            	setPref("ActiveSubscription", "not_supported");
                break;
            case FAILED:
            	setPref("ActiveSubscription", "fail");
                break;
            default:
                break;
        }
	}
	
	@Override
	public void onUserDataResponse(UserDataResponse response) {
        Log.v(TAG, "onUserDataResponse recieved: Response -" + response);
        Log.v(TAG, "RequestId:" + response.getRequestId());
        Log.v(TAG, "RequestStatus:" + response.getRequestStatus());
        if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
            final String userId = response.getUserData().getUserId();
        	Log.v(TAG, "userId = "+userId);
            // On a new user id, AmazonIAPOffset is set to "false", so the check below passes
            // reset=false. For the same user the stored value is kept; anything other than
            // "false", including a missing key read as "xx", gives true.
            String lastUserId = getPref("LastAmazonUserId");
        	if ((userId.equals(lastUserId))) {
        		Log.v(TAG, "found offset");
        	} else {
        		setPref("LastAmazonUserId", userId);
    			setPref("AmazonIAPOffset", "false");
        	}
        	checkCurrentSubscriptionState();
        } else {
        	Log.e(TAG, "onUserDataResponse got non-successful status:"+response.getRequestStatus());
        }
	}	
	
	/**
	 * token is the receipt id. The account name is stored under it before the call, so a receipt
	 * left unconfirmed is found and retried by onPurchaseUpdatesResponse.
	 */
	private void consultServerAsync(final String token, final String amazonUserId, final String username, final String sku, final ProductType pt, final boolean setSub, final Activity mActivity) {
    	setPref(token, username);
        final Bundle bundle = new Bundle();
        bundle.putString("token", token);
        bundle.putString("auid", amazonUserId);
        bundle.putString("vouid", username);
        bundle.putString("sku", sku);
        bundle.putString("version", "2");
        
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                Log.v(TAG, "AmazonIAP2Listener web.call");
                
                String result = null;
                // Only the answer "error" retries, up to 30 attempts. The wait after attempt i is
                // 5000+i*500 ms, from 5 s up to 19.5 s, adding up to 367.5 s of sleep if every
                // attempt fails.
                for (int i = 0; i < 30; i++) {
	                result = web.call("amazonIAP", bundle, mActivity);
	                Log.d(TAG, "rpc call returned: " + result);
	                if (!result.equals("error")) {
	                	break;
	                }
	                try {
						Thread.sleep(5000+i*500);
					} catch (InterruptedException e) {
						// An interrupt is ignored and the next attempt runs anyway.
						;
					}
                }
                

                // On "ok" the stored record is removed and consumables are marked fulfilled;
                // subscriptions are marked active only when the caller passed setSub.
                if (result.equals("ok")) {
                	Log.v(TAG, "vweb says 'ok'");
                	setIAPState("finished");
                	removePref(token);
                	if (pt == ProductType.CONSUMABLE) {
                		PurchasingService.notifyFulfillment(token, FulfillmentResult.FULFILLED);
                	} else if (setSub && pt == ProductType.SUBSCRIPTION) {
                		setPref("ActiveSubscription", "amazon");
                	}
                } else if (result.equals("error")) {
                	Log.v(TAG, "vweb says:"+result);
                	setIAPState("failed");
                	final Activity mainActivity = (Activity) theMainApp;

                	((Activity) theMainApp).runOnUiThread(new Runnable() {
                        public void run() {
                	    	Toast toast = Toast.makeText(mainActivity, "Purchase cannot be verified, please retry by restarting.", Toast.LENGTH_LONG);
                	    	toast.show();
                        }
                    });
                	
                } else {
                	Log.v(TAG, "vweb says:"+result);
                	setIAPState("failed");
                	removePref(token);
                	if (pt == ProductType.CONSUMABLE) {
                		PurchasingService.notifyFulfillment(token, FulfillmentResult.FULFILLED);
                	}
                }
            }
        });

        thread.start();
	}
	
	public void checkCurrentSubscriptionState() {
		// A missing AmazonIAPOffset reads as "xx", which gives revoke=true; only the exact value
		// "false" gives false.
		boolean revoke = !getPref("AmazonIAPOffset").equals("false");
		PurchasingService.getPurchaseUpdates(revoke);
	}
	
	/**
	 * sku is given without its prefix, e.g. "m1" becomes "com.brimelio.vendetta.m1". The account
	 * name is stored under the returned request id for onPurchaseResponse to read.
	 */
	public void buy(String voUsername, String sku) {
		Log.v(TAG, "buy("+voUsername+","+sku+")");
		setIAPState("pending");
		RequestId requestId = PurchasingService.purchase("com.brimelio.vendetta."+sku);
		Log.v(TAG, "reqId = "+requestId.toString());
		setPref(requestId.toString(), voUsername);
		pendingTransactionUsernames.put(requestId.toString(), voUsername);
	}
	
	private void setIAPState(String s) {
		setPref("IAPstate", s);
	}
	
	/**
	 * All preferences live in one private file; "xx" is the default that callers test for to
	 * detect a missing key.
	 */
	private String getPref(String prefName) {
		SharedPreferences settings;
		settings = ((Activity) theMainApp).getSharedPreferences("VendettaOnline", Context.MODE_PRIVATE);
        return settings.getString(prefName, "xx");
	}
	
	private void removePref(String prefName)
	{
	    SharedPreferences         settings;
	    SharedPreferences.Editor  editor;

	    settings = ((Activity) theMainApp).getSharedPreferences("VendettaOnline", Context.MODE_PRIVATE);
	    editor = settings.edit();
	    Log.v(TAG, "removePref("+prefName+")");
	    editor.remove(prefName);
	    // commit writes synchronously, so the change is on disk before this method returns.
	    editor.commit();
	}
	
	private void setPref(String prefName, String prefValue)
	{
	    SharedPreferences         settings;
	    SharedPreferences.Editor  editor;

	    settings = ((Activity) theMainApp).getSharedPreferences("VendettaOnline", Context.MODE_PRIVATE);
	    editor = settings.edit();
	    Log.v(TAG, "setPref("+prefName+","+prefValue+")");
	    editor.putString(prefName, prefValue);
	    editor.commit();
	}
}
