/*
 * Wraps an IabHelper to run Google Play in-app billing for Unity, reporting each outcome as a JSON
 * message through OvenUnityBridge. Initialized must run first: it creates the helper and starts
 * asynchronous setup, and only a successful setup registers the broadcast receiver and queries the
 * inventory. setupInventory, fetchInventory, requestPurchase, consumeProduct and receivedBroadcast
 * all use mHelper directly. The query, purchase and consume listeners share mInventory: each
 * successful query replaces it, and finished purchase and consume flows add or erase entries.
 */
package com.melletia.plugin.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import com.melletia.plugin.OvenUnityBridge;
import com.melletia.plugin.billing.util.IabBroadcastReceiver;
import com.melletia.plugin.billing.util.IabHelper;
import com.melletia.plugin.billing.util.IabResult;
import com.melletia.plugin.billing.util.Inventory;
import com.melletia.plugin.billing.util.Purchase;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingController implements IabBroadcastReceiver.IabBroadcastListener
{
	
	private final Activity mActivity;
	private Handler mHandler;
	private IabHelper mHelper = null;
	private IabBroadcastReceiver mBroadcastReceiver = null;
    // The inventory we are going to create for in app item lazy load
    private Inventory mInventory = null;
    
    //(arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    
    private List<String> mProductIdsForLazyLoad = null;
    
    /**
     * Only RC_REQUEST, the code handed to launchPurchaseFlow, counts as a billing request.
     */
    public boolean isMyRequestCode(int requestCode){
    	
    	if(RC_REQUEST == requestCode){
    		return true;
    	}
    	
    	return false;
    }
	
	public InAppBillingController(final Activity activity, Handler handler)
	{
		mActivity = activity;
		mHandler = handler;
		// Starts with an empty inventory so getInventory and the listeners have an object before
		// the first query completes.
		mInventory = new Inventory();
	}
	
	public Inventory getInventory()
	{
		return this.mInventory;
	}
	
	/**
	 * True only after Initialized has created the helper and its setup has finished; onDestroy
	 * nulls mHelper, making this false again.
	 */
	public boolean isInAppStoreGooglePlayV3Available()
	{
		if (mHelper == null)
			return false;
		return mHelper.isSetupDone();
	}

	public boolean isInventoryAvailable()
	{
		return mInventory != null;
	}
	
	/**
	 * Needs mHelper set; InAppBillingHelper checks availability before forwarding here.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		
		// Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
        }
	}
	
	/**
	 * Builds {"success":..., "result":...} from the IabResult and sends it to the named Unity
	 * callback; a JSONException is ignored and the message is still sent.
	 */
	private void SendMessageOnUiThreadWithJson(String callbackFunction, boolean success, int result)
	{
		JSONObject obj = new JSONObject();
		try {
			obj.put("success", success);
			obj.put("result", result);
		} catch (JSONException e) {
		}
		OvenUnityBridge.SendMessageOnUiThread(callbackFunction, obj.toString());
	}
	
	/**
	 * Same payload plus an "extra" object, which is added only when one is given.
	 */
	private void SendMessageOnUiThreadWithJson(String callbackFunction, boolean success, int result, JSONObject extra)
	{
		JSONObject obj = new JSONObject();
		try {
			obj.put("success", success);
			obj.put("result", result);
			if(extra != null)
				obj.put("extra", extra);
		} catch (JSONException e) {
		}
		OvenUnityBridge.SendMessageOnUiThread(callbackFunction, obj.toString());
	}
	
	/**
	 * String variant: used to return the consumed product id as "extra".
	 */
	private void SendMessageOnUiThreadWithJson(String callbackFunction, boolean success, int result, String extra)
	{
		JSONObject obj = new JSONObject();
		try {
			obj.put("success", success);
			obj.put("result", result);
			obj.put("extra", extra);
		} catch (JSONException e) {
		}
		OvenUnityBridge.SendMessageOnUiThread(callbackFunction, obj.toString());
	}
	
	/**
	 * The product list is kept in a field because the setup callback runs later and queries these
	 * SKUs.
	 */
	public void Initialized(List<String> productIds)
	{
		// Create the helper, passing it our activity and handler
		mProductIdsForLazyLoad = productIds;
		mHelper = new IabHelper(mActivity, mHandler);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(false);

		// Start setup. This is asynchronous and the specified listener will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {

				// On failure, Unity gets "OnIAPInitialized" with success false and the response
				// code, and no receiver or inventory query follows.
				if (!result.isSuccess()) {
					SendMessageOnUiThreadWithJson("OnIAPInitialized", result.isSuccess(), result.getResponse());
					return;
				}

				// The receiver calls receivedBroadcast when the store announces changes; it is
				// registered only after setup succeeds, so mHelper is ready by then.
				mBroadcastReceiver = new IabBroadcastReceiver(InAppBillingController.this);
				mActivity.registerReceiver(mBroadcastReceiver, new IntentFilter(IabBroadcastReceiver.ACTION));
				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				setupInventory(mProductIdsForLazyLoad);
			}
		});
	}
	
	 /**
	  * Releases the helper and receiver only if they were created; nulling mHelper turns
	  * isInAppStoreGooglePlayV3Available false.
	  */
	 public void onDestroy()
	 {
	        if (mHelper != null) {
	        	mHelper.dispose();
	        }
	        if (mBroadcastReceiver != null) {
	        	mActivity.unregisterReceiver(mBroadcastReceiver);
	        }

        mHelper = null;
    }
	
	/**
	 * Answered by mGotInventoryListener, so Unity receives the result as "OnIAPInitialized".
	 */
	public void setupInventory(List<String> moreSkus)
	{

		mHelper.queryInventoryAsync(moreSkus, mGotInventoryListener);
	}

	/**
	 * Same kind of query as setupInventory, but answered by mPurchseInventoryListener as
	 * "OnFetchProduct".
	 */
	public void fetchInventory(List<String> moreSkus)
	{
		mHelper.queryInventoryAsync(true, moreSkus, mPurchseInventoryListener);
	}

	/**
	 * The account id travels in an extras Bundle; the outcome comes back through onActivityResult
	 * with RC_REQUEST and ends in mPurchaseFinishedListener.
	 */
	public void requestPurchase(String productId, String developerPayload, String accountId)
	{
		Bundle extraData = new Bundle();
		extraData.putString("accountId", accountId);

		mHelper.launchPurchaseFlow(mActivity, productId, RC_REQUEST,
                developerPayload, extraData, mPurchaseFinishedListener);
	}

	/**
	 * Answered by mConsumeFinishedListener as "OnPurchaseConsumeProduct".
	 */
	public void consumeProduct(String productId, String purchaseToken)
	{

		mHelper.consumeAsync(productId, purchaseToken,  mConsumeFinishedListener);
	}

	 
	 /*
	 * QueryInventoryFinishedListener
	 * 
	 * Reports the queried inventory to Unity as "OnIAPInitialized".
	 *
	 */
	public IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
            new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Is it a failure?
            if (result.isFailure()) {
	        	// A failed query keeps the previous inventory and creates an empty one only if
	        	// none exists, so Unity still receives whatever is known.
	        	if (mInventory == null)
	        	{	
	        		mInventory = new Inventory();
	        	}
            }
            else
            {
            	mInventory = inventory;
            }
            // Any exception while building the payload is swallowed, leaving whichever keys were
            // already set.
            JSONObject jsonobject = null;
            try
            {
                jsonobject = new JSONObject();
                jsonobject.put("skusDetails", mInventory.getAllSkusDetailJson());
                jsonobject.put("purchases", mInventory.getAllPurchaseJson());
            }
            catch(Exception e)
            {
                
            }
            SendMessageOnUiThreadWithJson("OnIAPInitialized", result.isSuccess(), result.getResponse(), jsonobject);
        }
    };
    
    /**
     * Mirrors mGotInventoryListener but reports to Unity as "OnFetchProduct"; fetchInventory uses
     * it, and the activity's onResume triggers that.
     */
    IabHelper.QueryInventoryFinishedListener mPurchseInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
	        	if (mInventory == null)
	        	{	
	        		mInventory = new Inventory();
	        	}
            }
            else
            {
            	mInventory = inventory;
            }

            JSONObject jsonobject = null;
            try
            {
                jsonobject = new JSONObject();
                jsonobject.put("skusDetails", mInventory.getAllSkusDetailJson());
                jsonobject.put("purchases", mInventory.getAllPurchaseJson());
            }
            catch(Exception e)
            {

            }
            SendMessageOnUiThreadWithJson("OnFetchProduct", result.isSuccess(), result.getResponse(), jsonobject);
        }
    };
    
    
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener 
    = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, 
        		Purchase purchase) 
        {
            // A returned purchase is added to mInventory and sent as "extra" whatever the result
            // says; without one, Unity gets only the success flag and response code.
            if (purchase != null) {
            	mInventory.addPurchase(purchase);
            	SendMessageOnUiThreadWithJson("OnPurchaseFinished", result.isSuccess(), result.getResponse(), purchase.getJsonObject());
            }
            else
            {
            	SendMessageOnUiThreadWithJson("OnPurchaseFinished", result.isSuccess(), result.getResponse());
            }
        }
    };
    
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {

                	// Erases the purchase by SKU whether or not the consume succeeded, then
                	// reports that SKU to Unity as the "extra" string.
                	final String productId = purchase.getSku();
                	mInventory.erasePurchase(productId);

					result.getResponse();
					SendMessageOnUiThreadWithJson("OnPurchaseConsumeProduct", result.isSuccess(), result.getResponse(), productId);
                }
            };

	/**
	 * Passes null as the SKU list, and the re-query reports through mGotInventoryListener as
	 * "OnIAPInitialized".
	 */
	@Override
	public void receivedBroadcast()
	{
		// received a broadcast notification that the inventory of item has changed
        // (Like purchases updated)
        mHelper.queryInventoryAsync(null, mGotInventoryListener);
		
	}
   
}
