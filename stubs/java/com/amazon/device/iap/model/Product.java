/*
 * Stand-in for the Amazon in-app purchasing SDK (the served versions lack IS_SANDBOX_MODE).
 */
package com.amazon.device.iap.model;

public class Product
{
	private final String mSku;
	private final ProductType mType;

	public Product(String sku, ProductType type)
	{
		mSku = sku;
		mType = type;
	}

	@Override
	public String toString() { return mSku + " (" + mType + ")"; }
}
