/*
 * Stand-in for the Amazon in-app purchasing SDK (the served versions lack IS_SANDBOX_MODE).
 */
package com.amazon.device.iap.model;

public class UserData
{
	private final String mUserId;
	private final String mMarketplace;

	public UserData(String userId, String marketplace)
	{
		mUserId = userId;
		mMarketplace = marketplace;
	}

	public String getUserId() { return mUserId; }

	@Override
	public String toString() { return "UserData(" + mUserId + ", " + mMarketplace + ")"; }
}
