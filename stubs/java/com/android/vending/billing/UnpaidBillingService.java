/*
 * Stand-in for the Play Store's billing service (billing, not rebuilt), answering unpaid: inapp
 * and subs are supported, nothing is owned, a buy request is answered "billing unavailable" (3)
 * and consuming a token that is not owned is refused (8).
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class UnpaidBillingService extends IInAppBillingService.Stub
{
	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 3);
		return b;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return b;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return 8;
	}
}
