/*
 * Stand-in for the Amazon in-app purchasing SDK (the served versions lack IS_SANDBOX_MODE).
 */
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

public class ProductDataResponse
{
	public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

	/**
	 * The request id is stored, but unlike the SDK class this stub has no getRequestId to read it
	 * back.
	 */
	private final RequestId mRequestId;
	private final RequestStatus mStatus;
	private final Map<String, Product> mProductData;
	private final Set<String> mUnavailableSkus;

	public ProductDataResponse(RequestId requestId, RequestStatus status, Map<String, Product> productData, Set<String> unavailableSkus)
	{
		mRequestId = requestId;
		mStatus = status;
		mProductData = productData;
		mUnavailableSkus = unavailableSkus;
	}

	public RequestStatus getRequestStatus() { return mStatus; }
	public Map<String, Product> getProductData() { return mProductData; }
	public Set<String> getUnavailableSkus() { return mUnavailableSkus; }
}
