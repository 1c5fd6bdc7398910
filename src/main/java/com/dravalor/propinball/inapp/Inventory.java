package com.dravalor.propinball.inapp;

import java.util.HashMap;
import java.util.Map;

// The owned purchases and the product details that an inventory query found
public class Inventory
{
	/**
	 * Filled by IabHelper in this package. The getters give null for a sku that is not present.
	 */
	final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}
}
