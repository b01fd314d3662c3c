package com.melletia.plugin.billing.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells its listener when the Play Store says that the purchases have changed.
 */
public class IabBroadcastReceiver extends BroadcastReceiver
{
	public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

	public interface IabBroadcastListener
	{
		void receivedBroadcast();
	}

	private final IabBroadcastListener mListener;

	public IabBroadcastReceiver(IabBroadcastListener listener)
	{
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		mListener.receivedBroadcast();
	}
}
