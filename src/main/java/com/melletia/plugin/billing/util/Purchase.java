package com.melletia.plugin.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, as the Play Store's purchase JSON describes it.
 */
public class Purchase
{
	private final JSONObject mJsonObject;

	public Purchase(String jsonPurchaseInfo) throws JSONException
	{
		mJsonObject = new JSONObject(jsonPurchaseInfo);
	}

	public String getSku()
	{
		return mJsonObject.optString("productId");
	}

	public JSONObject getJsonObject()
	{
		return mJsonObject;
	}
}
