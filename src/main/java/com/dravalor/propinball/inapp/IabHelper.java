/*
 * Binds to the Play Store billing service, checks that it supports version 3 in-app items, and
 * then runs purchases and inventory queries through it. startSetup must end in a success result
 * before the other calls work, since only then is mService set; dispose unbinds and clears it. A
 * purchase runs in two halves: launchPurchaseFlow starts the store's screen and stores the request
 * code and listener, and handleActivityResult, fed from the activity's result, matches them and
 * reports the outcome. A purchase, whether just bought or found by a query, is handed on only
 * after its signature checks out against the key given to the constructor.
 */
package com.dravalor.propinball.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

// Speaks to the Play Store's in-app billing service, version 3
public class IabHelper
{
	/**
	 * Codes the service returns; 0 is success, and 3 is also what setup reports when billing can't
	 * be had.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Negative codes belong to this helper and mark failures on its side rather than answers from
	 * the service.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	/**
	 * Every service call passes version 3 and the inapp item type, and setup fails unless the
	 * service accepts both.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String TAG = "IabHelper";
	/**
	 * One shared result for each case with no usable service: a bind that can't start, a null
	 * binder, or a query before setup succeeded.
	 */
	private static final IabResult BILLING_UNAVAILABLE = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Tied to the main looper, so inventory results posted through it reach listeners on the UI
	 * thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	// Set once the service is bound and supports billing v3
	private IInAppBillingService mService;
	/**
	 * Kept so dispose can unbind the same connection; null when nothing was bound.
	 */
	private ServiceConnection mServiceConn;
	/**
	 * Together with mPurchaseListener, this describes the one purchase in flight; a newer launch
	 * overwrites both.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey)
	{
		// The application context outlives any activity, and binding and unbinding must use the
		// same context.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	private void logDebug(String msg)
	{
		if (mDebugLog)
			Log.d(TAG, msg);
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// asInterface returns null for a null binder, which leaves the result at
				// BILLING_UNAVAILABLE.
				IInAppBillingService billing = IInAppBillingService.Stub.asInterface(service);
				IabResult result = BILLING_UNAVAILABLE;
				if (billing != null)
				{
					try
					{
						int response = billing.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
						// Any code but 0 fails setup; for example, a service answering 3 for this
						// version leaves mService null.
						result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support.");
					}
					catch (Exception e)
					{
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
					}
				}
				// mService is set only on success, so later calls see null whenever setup failed.
				if (result.isSuccess())
					mService = billing;
				logDebug("Setup finished: " + result);
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				logDebug("Billing service disconnected.");
				// Later inventory queries then return BILLING_UNAVAILABLE until a new setup
				// connects.
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// If the bind can't start, onServiceConnected never runs, so the listener is told here
		// instead; clearing the connection keeps dispose from unbinding something that was never
		// bound.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE))
		{
			mServiceConn = null;
			listener.onIabSetupFinished(BILLING_UNAVAILABLE);
		}
	}

	public void dispose()
	{
		logDebug("Disposing.");
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
	{
		logDebug("Launching purchase flow for " + sku);
		try
		{
			// Without a successful setup mService is null, and the exception this throws is caught
			// below and reported as a failed launch.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			// Codes such as 7 for an item already owned or 4 for an unknown one go straight back
			// to the listener, and no purchase screen is shown.
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Saved before the screen starts so handleActivityResult can match the result that
			// comes back under this request code.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (Exception e)
		{
			// Cleared because it may already have been set before the launch threw, so a later
			// result for this code is not reported a second time.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to launch the purchase flow: " + e), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results for other request codes, or ones that arrive with no purchase in flight, are
		// left for the caller to handle.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before reporting, so each launched purchase is reported at most once.
		mPurchaseListener = null;

		// A missing RESPONSE_CODE extra counts as 0; a missing Intent gives the helper's
		// unknown-response code.
		int response = data == null ? IABHELPER_UNKNOWN_PURCHASE_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		Purchase purchase = null;
		IabResult result;
		// Cancelling takes precedence over any code in the data, so a cancelled result with null
		// data still reads as user-cancelled. In the last branch a response of 0 can only come
		// with an unexpected resultCode, so it is reported as -1006.
		if (resultCode == Activity.RESULT_CANCELED)
			result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled.");
		else if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK)
		{
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			purchase = verifiedPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
			// Success needs RESULT_OK, response 0 and a verified signature; a failed check reports
			// -1003 and no purchase.
			result = purchase != null ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success") : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed: " + purchaseData);
		}
		else
			result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_UNKNOWN_PURCHASE_RESPONSE : response, "Problem purchasing item.");
		logDebug("Purchase finished: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	// Queries off the UI thread; the listener gets the result on the UI thread
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The Inventory goes to the listener even on failure, holding whatever was filled
				// in before the failing step.
				final Inventory inv = new Inventory();
				IabResult result;
				try
				{
					result = queryInventory(inv, querySkuDetails, moreSkus);
				}
				catch (Exception e)
				{
					// Any exception, including a failed JSON parse of sku details, becomes a
					// remote-exception result instead of escaping the thread.
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error querying inventory: " + e);
				}
				final IabResult finalResult = result;
				logDebug("Inventory query finished: " + result);
				// Posting to mHandler moves the callback onto the UI thread.
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}, "IabHelper inventory").start();
	}

	private IabResult queryInventory(Inventory inv, boolean querySkuDetails, List<String> moreSkus) throws Exception
	{
		// Read once, so a disconnect that clears mService during the query doesn't affect the
		// calls below.
		IInAppBillingService service = mService;
		if (service == null)
			return BILLING_UNAVAILABLE;

		Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = owned.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK)
			return new IabResult(response, "Error querying owned items.");
		// The two lists run in parallel: the signature at index i belongs to the purchase data at
		// index i.
		List<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		for (int i = 0; i < purchaseData.size(); i++)
		{
			Purchase purchase = verifiedPurchase(purchaseData.get(i), signatures.get(i));
			// Purchases whose signatures fail are dropped without failing the query.
			if (purchase != null)
				inv.mPurchaseMap.put(purchase.getSku(), purchase);
		}

		if (querySkuDetails)
		{
			Bundle query = new Bundle();
			// The service reads the skus to look up from ITEM_ID_LIST, and the copy turns the
			// given List into the ArrayList a Bundle needs.
			query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
			Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
			response = details.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK)
				return new IabResult(response, "Error querying sku details.");
			for (String json : details.getStringArrayList("DETAILS_LIST"))
			{
				SkuDetails skuDetails = new SkuDetails(json);
				// Keyed by productId, so a sku listed twice keeps only its last details.
				inv.mSkuMap.put(skuDetails.mSku, skuDetails);
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	// The purchase, when its signature verifies with the app's public key (Base64 X.509 RSA, SHA1withRSA); else null
	private Purchase verifiedPurchase(String purchaseData, String signature)
	{
		try
		{
			// The key is decoded on every call; a bad key, signature or purchase JSON throws and
			// ends in the null below.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(purchaseData.getBytes("UTF-8"));
			if (verifier.verify(Base64.decode(signature, Base64.DEFAULT)))
				return new Purchase(purchaseData);
			logDebug("Signature does not verify: " + purchaseData);
		}
		catch (Exception e)
		{
			logDebug("Signature verification failed: " + e);
		}
		return null;
	}
}
