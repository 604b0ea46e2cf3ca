/*
 * Stand-in for the Amazon in-app purchasing SDK (the served versions lack IS_SANDBOX_MODE).
 */
package com.amazon.device.iap.model;

import java.util.Date;

public class Receipt
{
	private final String mReceiptId;
	private final String mSku;
	private final ProductType mProductType;
	private final Date mPurchaseDate;
	private final Date mCancelDate;

	public Receipt(String receiptId, String sku, ProductType productType, Date purchaseDate, Date cancelDate)
	{
		mReceiptId = receiptId;
		mSku = sku;
		mProductType = productType;
		mPurchaseDate = purchaseDate;
		mCancelDate = cancelDate;
	}

	public String getReceiptId() { return mReceiptId; }
	public String getSku() { return mSku; }
	public ProductType getProductType() { return mProductType; }
	public Date getPurchaseDate() { return mPurchaseDate; }
	public Date getCancelDate() { return mCancelDate; }
	public boolean isCanceled() { return mCancelDate != null; }
}
