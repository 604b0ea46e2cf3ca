/*
 * Stand-in for the Amazon in-app purchasing SDK (the served versions lack IS_SANDBOX_MODE).
 */
package com.amazon.device.iap.model;

import java.util.UUID;

public class RequestId
{
	private final String mId = UUID.randomUUID().toString();

	@Override
	public String toString() { return mId; }
}
