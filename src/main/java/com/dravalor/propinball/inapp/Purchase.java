package com.dravalor.propinball.inapp;

import org.json.JSONException;
import org.json.JSONObject;

// An in-app purchase, from the purchase data JSON of the billing service
public class Purchase
{
	private final String mSku;

	public Purchase(String jsonPurchaseInfo) throws JSONException
	{
		// A missing productId throws. In verifiedPurchase that makes the purchase null.
		mSku = new JSONObject(jsonPurchaseInfo).getString("productId");
	}

	public String getSku()
	{
		return mSku;
	}
}
