/*
 * Collects SKU details and owned purchases in two insertion-ordered maps keyed by product id, and
 * builds JSON arrays from them for callers.
 */
package com.melletia.plugin.billing.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The products' details and the purchases owned, each by SKU, as the Play Store gave them.
 */
public class Inventory
{
	private final Map<String, JSONObject> mSkuDetailsMap = new LinkedHashMap<String, JSONObject>();
	private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	void addSkuDetails(JSONObject skuDetails)
	{
		mSkuDetailsMap.put(skuDetails.optString("productId"), skuDetails);
	}

	public void addPurchase(Purchase purchase)
	{
		// A repeated SKU replaces the value but keeps its original place in the order.
		mPurchaseMap.put(purchase.getSku(), purchase);
	}

	public void erasePurchase(String sku)
	{
		mPurchaseMap.remove(sku);
	}

	Set<String> getAllOwnedSkus()
	{
		// A live view, not a copy, so later changes to the map show through it.
		return mPurchaseMap.keySet();
	}

	/**
	 * The SKUs whose details are held.
	 */
	public String[] getAllSkus()
	{
		return mSkuDetailsMap.keySet().toArray(new String[0]);
	}

	public JSONArray getAllSkusDetailJson()
	{
		// The stored details objects, in the order they were added.
		return new JSONArray(mSkuDetailsMap.values());
	}

	public JSONArray getAllPurchaseJson()
	{
		JSONArray purchases = new JSONArray();
		for (Purchase purchase : mPurchaseMap.values())
			purchases.put(purchase.getJsonObject());
		return purchases;
	}
}
