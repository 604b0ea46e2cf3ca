/*
 * Parses one purchase's JSON in the constructor and keeps the raw JSON and the signature unchanged
 * beside the order id, sku and token taken from it. Malformed JSON throws JSONException from the
 * constructor.
 */
package com.brimelio.vendetta.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the billing service reports it (INAPP_PURCHASE_DATA and its signature).
 */
public class Purchase
{
	private final String mItemType;
	private final String mOrderId;
	private final String mSku;
	private final String mToken;
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
	{
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// optString returns an empty string for a missing key, so these fields are never null.
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		// The "token" key is used when present; otherwise the token comes from "purchaseToken".
		mToken = o.optString("token", o.optString("purchaseToken"));
		mSignature = signature;
	}

	public String getItemType() { return mItemType; }
	public String getOrderId() { return mOrderId; }
	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }

	@Override
	public String toString()
	{
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}
