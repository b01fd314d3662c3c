/*
 * Stand-in for the Play Store's billing service (the Play Store is not rebuilt here), kept in
 * memory. It sells the products its creator names. The buy screen answers unpaid, as a cancel,
 * until a test's own call to setPaid marks the store paid.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInPlayStore extends IInAppBillingService.Stub {
    private final Context mContext;
    private final Map<String, String> mSkuDetails = new LinkedHashMap<>();
    private final Map<String, String> mOwnedByToken = new LinkedHashMap<>();
    private JSONObject mOnBuyScreen;
    private boolean mPaid = false;

    public StandInPlayStore(Context context, String... productIds) throws JSONException {
        mContext = context;
        for (String productId : productIds)
            mSkuDetails.put(productId, new JSONObject().put("productId", productId).put("type", "inapp").toString());
    }

    public void setPaid(boolean paid) {
        mPaid = paid;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
            if (mSkuDetails.containsKey(sku))
                details.add(mSkuDetails.get(sku));
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    /** Puts the product on the buy screen: 4 (item unavailable) for a product it doesn't sell. */
    @Override
    public synchronized Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                                                       String developerPayload, Bundle extraParams) {
        if (!mSkuDetails.containsKey(sku))
            return response(4);
        try {
            mOnBuyScreen = new JSONObject().put("productId", sku).put("purchaseToken", UUID.randomUUID().toString())
                    .put("developerPayload", developerPayload).put("accountId", extraParams.getString("accountId"));
        } catch (JSONException e) {
            return response(6);
        }
        Bundle bundle = response(0);
        Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buyScreen, 0));
        return bundle;
    }

    /** Closes the buy screen with what the activity gets back: a cancel, or the paid purchase. */
    public synchronized ActivityResult closeBuyScreen() throws JSONException {
        if (!mPaid)
            return new ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        mOwnedByToken.put(mOnBuyScreen.getString("purchaseToken"), mOnBuyScreen.toString());
        return new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", mOnBuyScreen.toString()));
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(mOwnedByToken.values()));
        return bundle;
    }

    /** 8 (item not owned) for a token it doesn't hold. */
    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwnedByToken.remove(purchaseToken) != null ? 0 : 8;
    }
}
