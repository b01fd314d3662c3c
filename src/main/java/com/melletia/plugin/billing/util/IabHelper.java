/*
 * Wraps the Play Store's in-app billing service for setup, inventory queries, purchases and
 * consumes. startSetup has to bind first, because the later calls all go through mService, which
 * the connection sets and which a disconnect or dispose clears. The purchase flow keeps its
 * request code and listener in fields until handleActivityResult matches and clears them. Each
 * outcome reaches its listener as an IabResult holding the service's response code, and a thrown
 * exception is reported as BILLING_RESPONSE_RESULT_ERROR.
 */
package com.melletia.plugin.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.melletia.plugin.base.Logger;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Talks to Google Play's in-app billing service (version 3). Queries and consumes run off the UI
 * thread; every listener is called through the handler.
 */
public class IabHelper
{
	/**
	 * Response codes as the service returns them; only 0 counts as success, and any other code is
	 * passed on unchanged.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	/**
	 * Every service call here asks about the "inapp" item type only.
	 */
	private static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Key under which both the service's reply bundles and the purchase result intent carry the
	 * response code.
	 */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	// The service takes at most this many SKUs in one details query.
	private static final int SKU_DETAILS_BATCH = 20;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final Handler mHandler;
	private final String mPackageName;
	private boolean mDebugLog = false;
	/**
	 * True only after the bound service has answered 0 to the in-app support check; dispose sets
	 * it back to false.
	 */
	private boolean mSetupDone = false;
	/**
	 * Set when the connection comes up; a disconnect or dispose sets it back to null.
	 */
	private IInAppBillingService mService = null;
	private ServiceConnection mServiceConn = null;
	/**
	 * Request code and listener of the purchase in progress; handleActivityResult acts only while
	 * the listener is non-null.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public IabHelper(Context context, Handler handler)
	{
		mContext = context;
		mHandler = handler;
		// Package name sent with every service call.
		mPackageName = context.getPackageName();
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	private void logDebug(String msg)
	{
		if (mDebugLog)
			Logger.d("IabHelper", msg);
	}

	public boolean isSetupDone()
	{
		return mSetupDone;
	}

	/**
	 * Binds to the Play Store's billing service. With no such service, setup fails with
	 * BILLING_UNAVAILABLE; with one that doesn't sell in-app products, with its response.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// Asks whether API version 3 supports in-app items for this package; any
					// exception here counts as billing unavailable (3).
					response = mService.isBillingSupported(3, mPackageName, ITEM_TYPE_INAPP);
				} catch (Exception e) {
					response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				}
				logDebug("setup: " + response);
				// The listener gets the response code either way, but only 0 marks setup done.
				mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
				// Called straight from the connection callback, not posted through mHandler.
				listener.onIabSetupFinished(new IabResult(response));
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				mService = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// setPackage limits the bind to the Play Store's package; queryIntentServices checks that
		// such a service exists before bindService is tried.
		serviceIntent.setPackage("com.android.vending");
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
				|| !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Cleared so that dispose does not try to unbind a connection that never bound.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
		}
	}

	public void dispose()
	{
		// After this, handleActivityResult returns false for a late result because the purchase
		// listener is null.
		mSetupDone = false;
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(List<String> moreSkus, QueryInventoryFinishedListener listener)
	{
		queryInventoryAsync(true, moreSkus, listener);
	}

	/**
	 * Off the UI thread: the purchases owned and, when querySkuDetails, the details of the owned
	 * SKUs and of moreSkus.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
									final QueryInventoryFinishedListener listener)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The worker thread fills the inventory, then posts the inventory to the listener;
				// the result is not read on the worker thread after the post.
				final Inventory inventory = new Inventory();
				int response;
				try {
					response = queryPurchases(inventory);
					// Details are queried only after the purchases come back OK. The first non-OK
					// code becomes the result, and the inventory can still hold what was read
					// before it.
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
						response = querySkuDetails(inventory, moreSkus);
				} catch (Exception e) {
					logDebug("queryInventory: " + e);
					// Any exception, including malformed purchase or details JSON, becomes error
					// 6.
					response = BILLING_RESPONSE_RESULT_ERROR;
				}
				final IabResult result = new IabResult(response);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}).start();
	}

	private int queryPurchases(Inventory inventory) throws Exception
	{
		// A null token asks for the first page. Each reply's continuation token asks for the next,
		// and a null or empty token ends the loop; with two pages the loop makes two calls and
		// then returns 0.
		String continuationToken = null;
		do {
			Bundle owned = mService.getPurchases(3, mPackageName, ITEM_TYPE_INAPP, continuationToken);
			int response = owned.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return response;
			// Purchases are keyed by SKU in the inventory, so a later purchase of the same SKU
			// replaces an earlier one.
			for (String purchaseData : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST"))
				inventory.addPurchase(new Purchase(purchaseData));
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continuationToken != null && !continuationToken.isEmpty());
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(Inventory inventory, List<String> moreSkus) throws Exception
	{
		// The set drops duplicates and keeps owned SKUs first: owned [gem] with moreSkus [coin,
		// gem] gives [gem, coin].
		Set<String> skus = new LinkedHashSet<String>(inventory.getAllOwnedSkus());
		if (moreSkus != null)
			skus.addAll(moreSkus);
		List<String> skuList = new ArrayList<String>(skus);
		// Batches of 20: 45 SKUs are sent as 0–19, 20–39 and 40–44, and an empty list sends
		// nothing and returns 0.
		for (int start = 0; start < skuList.size(); start += SKU_DETAILS_BATCH) {
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST",
					new ArrayList<String>(skuList.subList(start, Math.min(start + SKU_DETAILS_BATCH, skuList.size()))));
			Bundle details = mService.getSkuDetails(3, mPackageName, ITEM_TYPE_INAPP, query);
			int response = details.getInt(RESPONSE_CODE);
			// A failed batch stops the loop, and details from earlier batches stay in the
			// inventory.
			if (response != BILLING_RESPONSE_RESULT_OK)
				return response;
			for (String skuDetails : details.getStringArrayList("DETAILS_LIST"))
				inventory.addSkuDetails(new JSONObject(skuDetails));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Asks the service for the buy screen of the SKU, handing on extraData, and starts it for
	 * result. The result comes back through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, String developerPayload,
								   Bundle extraData, OnIabPurchaseFinishedListener listener)
	{
		int response;
		try {
			// Uses API version 6, which accepts the extraData bundle.
			Bundle buyIntentBundle = mService.getBuyIntentExtraParams(6, mPackageName, sku, ITEM_TYPE_INAPP,
					developerPayload, extraData);
			response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Stored before the buy screen starts so that handleActivityResult can match its
				// result.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (Exception e) {
			logDebug("launchPurchaseFlow: " + e);
			response = BILLING_RESPONSE_RESULT_ERROR;
		}
		// A failure is reported at once on the caller's thread, with no purchase.
		listener.onIabPurchaseFinished(new IabResult(response), null);
	}

	/**
	 * Returns false for another request code. A purchase comes only with RESULT_OK and response 0.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so a result is reported once.
		mPurchaseListener = null;

		// A missing intent or missing code reads as 0, which leaves resultCode to decide.
		int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			try {
				// Unparseable purchase data, or a null intent whose read throws, turns the result
				// into 6.
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
			} catch (Exception e) {
				response = BILLING_RESPONSE_RESULT_ERROR;
			}
		} else if (response == BILLING_RESPONSE_RESULT_OK) {
			// A non-OK resultCode with response 0 becomes user canceled (1); a non-zero response
			// is kept as it is.
			response = BILLING_RESPONSE_RESULT_USER_CANCELED;
		}
		logDebug("purchase: " + response);
		listener.onIabPurchaseFinished(new IabResult(response), purchase);
		return true;
	}

	/**
	 * Off the UI thread; the listener gets a Purchase for the SKU and the service's response.
	 */
	public void consumeAsync(final String sku, final String purchaseToken, final OnConsumeFinishedListener listener)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				int response;
				Purchase purchase = null;
				try {
					// The Purchase holds only productId and purchaseToken, not the store's full
					// data, and the listener gets it even when the consume fails.
					purchase = new Purchase(new JSONObject().put("productId", sku).put("purchaseToken", purchaseToken).toString());
					response = mService.consumePurchase(3, mPackageName, purchaseToken);
				} catch (Exception e) {
					logDebug("consume: " + e);
					response = BILLING_RESPONSE_RESULT_ERROR;
				}
				// Final copy so that the posted runnable can capture it.
				final Purchase consumed = purchase;
				final IabResult result = new IabResult(response);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(consumed, result);
					}
				});
			}
		}).start();
	}
}
