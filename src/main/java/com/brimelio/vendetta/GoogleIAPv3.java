package com.brimelio.vendetta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.brimelio.vendetta.util.IabException;
import com.brimelio.vendetta.util.IabHelper;
import com.brimelio.vendetta.util.IabResult;
import com.brimelio.vendetta.util.Inventory;
import com.brimelio.vendetta.util.Purchase;

import java.util.List;
import java.util.regex.Pattern;

public class GoogleIAPv3 {
	static final int RC_REQUEST = 10001;
	private static final String TAG = "GoogleIAPv3";
	private IabHelper mBillingService;
	private Activity mActivity;
	private Handler mHandler;
	IabHelper mHelper;
	public boolean isSupported = false;
	public boolean isSubscriptionSupported = false;
	String base64EncodedPublicKey = "";

	private String getPref(String key) {
    	SharedPreferences settings = mActivity.getSharedPreferences("VendettaOnline", Context.MODE_PRIVATE);
    	String result = settings.getString(key, "unknown");
		return result;
	}

	private void removePref(String key) {
		SharedPreferences settings = mActivity.getSharedPreferences("VendettaOnline", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
        Log.v(TAG, "removePref("+key+")");
		editor.remove(key);
		editor.commit();
	}

	private void setPref(String key, String value) {
		SharedPreferences settings = mActivity.getSharedPreferences("VendettaOnline", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
        Log.v(TAG, "setPref("+key+","+value+")");
		editor.putString(key, value);
		editor.commit();
	}

	public void buy(String accountID, String packageName, boolean history) {		
	    Log.d(TAG, "buy(): username = " + accountID + ", package = " + packageName);

	    if (accountID == null || packageName == null || isSupported == false) {
		    AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        	alertDialog.setMessage("Cannot access Google Market!");
    		// this is just to get this to look and act like a real dialog
        	alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) { return; } 
		    	});
        	alertDialog.show();
	        SharedPreferences settings = mActivity.getSharedPreferences("VendettaOnline", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
		    editor.putString("IAPstate", "failed");
		    editor.commit();
		    return;
	    }

        boolean isSubscription = !accountID.matches("^" + packageName + ";[0-9]+;.+");
        if (isSubscription && !packageName.matches(".*_subs")) {
            isSubscription = false;
        }
	
	    //Reset the state of purchase in progress
        SharedPreferences settings = mActivity.getSharedPreferences("VendettaOnline", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
	    editor.putString("IAPstate", "pending");
	    editor.commit();
	
	    if (isSubscription) {
		    // launch the purchase UI flow.
		    // We will be notified of completion via mPurchaseFinishedListener
		    mHelper.launchPurchaseFlow(mActivity, packageName, "subs", RC_REQUEST,
		        mPurchaseFinishedListener, accountID, history);
	    } else {
		    // launch the purchase UI flow.
		    // We will be notified of completion via mPurchaseFinishedListener
		    mHelper.launchPurchaseFlow(mActivity, packageName, RC_REQUEST, mPurchaseFinishedListener, accountID, history);
	    }
	
	}

	// Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                if (result.getResponse() == -1005) {
                    setPref("IAPstate", "cancelled");
                } else { 
                    setPref("IAPstate", "failed");
                }
                return;
            }

	        final Handler handler = new Handler();
	        Thread t = new Thread( new Runnable() {
                public void run() {

                    String   sku = purchase.getSku();

                    // verify with auth. server
                    VOWeb web = new VOWeb();
                    Bundle nvp = new Bundle();
                    String ret = null;

                    Log.d(TAG, "signedData = " + purchase.getOriginalJson());

		            nvp.putString("signedData", purchase.getOriginalJson());
                    nvp.putString("signature", purchase.getSignature());

                    for(int i=0; i<30; i++) {
				        ret = web.call("googleIAP", nvp, mActivity);
				        Log.d(TAG, "rpc call returned: " + ret);

				        if (!ret.equals("error")) break; // either OK or BAD or whatever, any non-Error response

				        // Error response, wait a while and retry
				        try {
					        Thread.sleep(i*500+5000); // waits for 5.0s, 5.5s, ..., 19.5s
				        } catch(InterruptedException e) {}
                    }
		
	                if (ret.equals("ok")) {
                        Log.d(TAG, "Purchase successful.");
	
			            // Only consume consumables
			            if (purchase.getItemType().equals("inapp")) {
			                Log.d(TAG, "Purchase is consumable.");
                            handler.post(new Runnable() {
                                public void run() {
                                    // if we were disposed of in the meantime, quit.
                                    if (mHelper == null) return;
                                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                                }
                            });
			            } else setPref("IAPstate", "finished");
		
		            } else {
		                Log.d(TAG, "Purchase signature verification FAILED for sku " + sku);
		                complain("Error purchasing. Authenticity verification failed.");
		                setPref("IAPstate", "failed");

				        // If verified as BAD, delete from SharedPrefs
				        if (!ret.equals("error")) removePref(purchase.getOrderId());
		            }
		
	            }});
            t.start();
        }
    };
	
	// Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
                
            final List<Purchase> purchases = inventory.getAllPurchases();
            if (!purchases.isEmpty()) {
	            // we own some:
	            // spawn a thread to check these
	            Thread t = new Thread(new Runnable() {
		            public void run() {
			            for (Purchase p : purchases) {
		                    // verify with auth. server
				            VOWeb web = new VOWeb();
				            Bundle nvp = new Bundle();
				            String ret = null;

				            Log.d(TAG, "signedData = " + p.getOriginalJson());

				            nvp.putString("signedData", p.getOriginalJson());
				            nvp.putString("signature", p.getSignature());
				            ret = web.call("googleIAP", nvp, mActivity);
                            Log.d(TAG, "rpc call returned: " + ret);

				            // Any non-error response: delete from SharedPrefs
				            if (!ret.equals("error")) removePref(p.getOrderId());

                            // Only consume consumables, and only if it was a successful purchase
                            if (ret.equals("ok")) {
				                Log.d(TAG, "Purchase verification successful.");
					            if (p.getItemType().equals("inapp")) {
			                        Log.d(TAG, "Purchase is consumable.");
					                IabHelper helper = mHelper; // null once disposed of
					                try { if (helper != null) helper.consume(p); // synchronous consume, already on a worker thread
			                        } catch (IabException e) {}
                                }
			                }
		                }
	                }});
                t.start();
            }
            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    // Callback when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
       public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
            }
            else {
                complain("Error while consuming: " + result);
            }
            setPref("IAPstate", "finished");
            
            Log.d(TAG, "End consumption flow.");
        }
    };

    // Callback for when multiple consumption is complete; nothing to do
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
       public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
        }
    };

	void complain(String message) {
	    Log.e(TAG, "**** Google IAP Error: " + message);
	}
	
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG, "handleActivityResult");
        if (mHelper == null) return false;
        
        // Pass on the activity result to the helper for handling
        return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

    protected void onStart() {}
    protected void onStop() {}
    
    protected void onDestroy() {
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    public void onCreate(Activity activity) {
		mActivity = activity;
		
	    Log.d(TAG, "Creating IAB helper.");
	    mHelper = new IabHelper(mActivity, base64EncodedPublicKey);

	    // enable debug logging (for a production application, you should set this to false).
	    mHelper.enableDebugLogging(true);

	    // Start setup. This is asynchronous and the specified listener
	    // will be called once setup completes.
	    Log.d(TAG, "Starting setup.");
	    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	        public void onIabSetupFinished(IabResult result) {
	    	    Log.d(TAG, "Setup finished.");

	            if (!result.isSuccess()) {
	                // There was a problem setting up the helper, or it's not available.
	            	complain("Problem setting up in-app billing: " + result);
	            	return;
	            }

	            // Have we been disposed of in the meantime? If so, quit.
	            if (mHelper == null) return;

	            // IAB is fully set up. Now, let's get an inventory of stuff we own.
		        isSubscriptionSupported = mHelper.subscriptionsSupported();
		        isSupported = true;		        
                Log.d(TAG, "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
	        }
	    });
	}
}
