/*
 * Static entry points through which the activity and Unity reach a single InAppBillingController.
 * onCreate must run first to build the controller with a Handler, and onDestroy tears it down and
 * clears it. Most calls first check that the controller exists and its billing setup has finished;
 * if not, they do nothing or return null or false. Initialized is the reverse and proceeds only
 * while setup is not yet done. Caller arrays are copied into lists before being passed on.
 */
package com.melletia.plugin.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.melletia.plugin.billing.util.Inventory;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingHelper
{
	private static InAppBillingController sInAppBliing = null;
	private static Handler mHandler;
	private static Activity sActivity = null;
	
	public static Inventory GetInventory()
	{
		if (isInAppStoreGooglePlayV3Available())
		{
			if (sInAppBliing.isInventoryAvailable())
				return sInAppBliing.getInventory();
		}
		return null;
	}
	
	public static void onCreate(Activity activity)
	{
		// The Handler is created on the thread calling onCreate (the activity's onCreate), so it
		// uses that thread's looper.
		mHandler = new Handler();
		sActivity = activity;
		sInAppBliing = new InAppBillingController(activity, mHandler);
	}
	
	public static void onDestroy()
	{
		if (sInAppBliing != null)
			sInAppBliing.onDestroy();
		sInAppBliing = null;
	}
	
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(isInAppStoreGooglePlayV3Available())
		{
			sInAppBliing.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public static boolean isMyRequestCode(int requestCode)
	{
		if(isInAppStoreGooglePlayV3Available())
		{
			return sInAppBliing.isMyRequestCode(requestCode);
		}
		return false;
	}
	
	public static boolean isInAppStoreGooglePlayV3Available()
	{
		if (sInAppBliing == null)
			return false;
		
		return sInAppBliing.isInAppStoreGooglePlayV3Available();
	}
	
	public static void Initialized(String[] productIds)
	{
		// Runs only while setup is incomplete, so calls made after setup succeeds do not create
		// another helper.
		if(isInAppStoreGooglePlayV3Available() == false)
		{
			List<String> productList = new ArrayList<String>();	
			for(int i=0; i < productIds.length; ++i)
			{
				productList.add(productIds[i]);
		    }
			
			sInAppBliing.Initialized(productList);
		}
	}
	
	public static void FetchProduct(String[] productIds)
	{
		if (isInAppStoreGooglePlayV3Available())
		{
			List<String> productList = new ArrayList<String>();
			// A null array becomes an empty list, so the query covers no extra SKUs.
			if((productIds != null))
			{
				for(int i=0; i < productIds.length; ++i)
				{
					productList.add(productIds[i]);
			    }
			}
			sInAppBliing.fetchInventory(productList);
		}
	}
	
    public static void InitiatePurchase(String productId, String developerPayload, String accoundId)
    {
    	if (isInAppStoreGooglePlayV3Available())
		{
    		sInAppBliing.requestPurchase(productId, developerPayload, accoundId);
		}
    }
    
    public static void consumeProduct(String productId, String purchaseToken)
    {
    	if (isInAppStoreGooglePlayV3Available())
    	{
    		sInAppBliing.consumeProduct(productId, purchaseToken);
    	}
    }
}
