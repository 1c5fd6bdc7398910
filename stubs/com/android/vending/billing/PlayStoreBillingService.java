// Plain stand-in of the Play Store's in-app billing service (version 3), which can't be had here.
// It sells the skus of its catalogue (sku to price) and owns nothing at first: it answers unpaid.
// Only a test's own call to pay() marks a sku paid; it can't sign for the app's key.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PlayStoreBillingService extends IInAppBillingService.Stub
{
	public static final String ACTION_PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";

	private final Context mContext;
	private final Map<String, String> mCatalogue;
	private final Set<String> mOwned = new LinkedHashSet<String>();

	public PlayStoreBillingService(Context context, Map<String, String> catalogue)
	{
		mContext = context;
		mCatalogue = catalogue;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			if (mCatalogue.containsKey(sku))
				details.add(json("productId", sku, "type", type, "price", mCatalogue.get(sku)));
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String sku : mOwned)
		{
			data.add(json("productId", sku));
			// Empty, unlike the Play Store, which signs each purchase. So none verifies in
			// IabHelper.
			signatures.add("");
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		if (!mCatalogue.containsKey(sku))
			return response(4);
		if (mOwned.contains(sku))
			return response(7);
		Bundle bundle = response(0);
		Intent screen = new Intent(ACTION_PURCHASE_SCREEN).putExtra("sku", sku);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	// What the purchase screen returns once the user pays: the sku is owned from then on
	public Intent pay(String sku)
	{
		mOwned.add(sku);
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json("productId", sku)).putExtra("INAPP_DATA_SIGNATURE", "");
	}

	private static Bundle response(int code)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	private static String json(String... pairs)
	{
		try
		{
			JSONObject o = new JSONObject();
			for (int i = 0; i < pairs.length; i += 2)
				o.put(pairs[i], pairs[i + 1]);
			return o.toString();
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
	}
}
