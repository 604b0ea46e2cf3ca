package com.brimelio.vendetta.util;

/**
 * Thrown by a synchronous billing operation that failed; holds its IabResult.
 */
public class IabException extends Exception
{
	private final IabResult mResult;

	public IabException(int response, String message)
	{
		super(message);
		mResult = new IabResult(response, message);
	}

	public IabResult getResult() { return mResult; }
}
