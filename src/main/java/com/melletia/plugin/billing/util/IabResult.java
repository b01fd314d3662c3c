package com.melletia.plugin.billing.util;

/**
 * A billing call's outcome: the Play Store's response code, where 0 is success.
 */
public class IabResult
{
	private final int mResponse;

	public IabResult(int response)
	{
		mResponse = response;
	}

	public int getResponse()
	{
		return mResponse;
	}

	public boolean isSuccess()
	{
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}
}
