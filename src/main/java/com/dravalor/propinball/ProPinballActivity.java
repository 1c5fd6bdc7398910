/*
 * Connects the native cocos2d-x game to an in-app store and to analytics. Native code calls the
 * static entry points, which reach the single live activity through the static me field and
 * usually move the work onto the UI thread. The chosen store sets the path: for GOOGLE an
 * IabHelper is created in onCreate, set up by initIAP, then queried for prices and owned items;
 * for AMAZON a registered PurchasingListener receives product data, purchase and restore
 * responses. Results go back to native code only through the four native callbacks, each posted to
 * the GL thread by a wrapper. mInAppItems (sku to price) and mCurrentPurchaseItem are shared
 * between the request methods and the asynchronous response handlers.
 */
package com.dravalor.propinball;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.dravalor.propinball.inapp.IabHelper;
import com.dravalor.propinball.inapp.IabResult;
import com.dravalor.propinball.inapp.Inventory;
import com.dravalor.propinball.inapp.Purchase;
import com.dravalor.propinball.inapp.SkuDetails;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ProPinballActivity extends Cocos2dxActivity
{
	/**
	 * Picks the billing backend: only GOOGLE and AMAZON have billing code, PROJECTX only logs that
	 * IAP is off, and KICKSTARTER reaches the default branches, which do nothing or just log.
	 */
	private static enum STORE
	{
		GOOGLE, AMAZON, PROJECTX, KICKSTARTER
	}

	/**
	 * Every constant is queried, priced and restored; getSkuName lowercases the name and adds
	 * SKU_PREFIX, so IAP_DELUXE_VERSION becomes SKU_PREFIX followed by iap_deluxe_version.
	 */
	public static enum PRODUCT_ID
	{
		IAP_STANDARD_VERSION, IAP_DELUXE_VERSION, IAP_UPGRADE_TO_DELUXE
	}

	/**
	 * Assigned in the static block after the native library loads; store takes its value from this
	 * field.
	 */
	private static final STORE DEFAULT_STORE;

	// (ARBITRARY) request code for the purchase flow
	private static final int IAB_REQUEST_CODE = 10001;

	/**
	 * Passed to the IabHelper constructor in onCreateIAP for the Google store.
	 */
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	/**
	 * One analytics key per store; getFlurryAPIKey picks one from DEFAULT_STORE.
	 */
	private static final String PROJECT_X_FLURRY_API_KEY = "YOUR_PROJECT_X_FLURRY_API_KEY";
	private static final String GOOGLE_FLURRY_API_KEY = "YOUR_GOOGLE_FLURRY_API_KEY";
	private static final String KICKSTARTER_FLURRY_API_KEY = "YOUR_KICKSTARTER_FLURRY_API_KEY";

	/**
	 * Keys off DEFAULT_STORE rather than the store field; AMAZON has no key of its own, so it
	 * reaches the default branch, logs an error and gets the Google key.
	 */
	private static String getFlurryAPIKey()
	{
		String api = null;
		switch (DEFAULT_STORE)
		{
		case GOOGLE:
			api = GOOGLE_FLURRY_API_KEY;
			break;
		case KICKSTARTER:
			api = KICKSTARTER_FLURRY_API_KEY;
			break;
		case PROJECTX:
			api = PROJECT_X_FLURRY_API_KEY;
			break;
		default:
			Log.e("Flurry", "Don't have Flurry API key, using Google");
			api = GOOGLE_FLURRY_API_KEY;
		}
		return api;
	}

	/**
	 * Static entry points such as showToast, openUrl and initIAP go through this reference, so
	 * they need onCreate to have run first.
	 */
	private static ProPinballActivity me = null;

	/**
	 * Runs once when the class is first used, before any native method can be called. Static
	 * initialisers run in source order, so the store field below is assigned after this block and
	 * sees GOOGLE.
	 */
	static
	{
		System.loadLibrary("propinball");
		DEFAULT_STORE = STORE.GOOGLE;
	}

	// Default in-app store
	private static STORE store = DEFAULT_STORE;

	/**
	 * Added by getSkuName and removed by getItemName; getItemName strips every occurrence, so the
	 * prefix must not appear elsewhere inside a sku.
	 */
	private static String SKU_PREFIX = "";
	/**
	 * Item id as passed to buyIAP, not the sku; set by _buyIAP and cleared when a purchase
	 * response is handled. It is the fallback item for "already owned" results and stops the
	 * Amazon restore from calling getPurchaseUpdates while it is set.
	 */
	private String mCurrentPurchaseItem = null;
	/**
	 * Sku to display price; filled by the Google inventory listener or the Amazon product data
	 * response and read by _getPriceIAP. A Google product with no details is stored with an empty
	 * price.
	 */
	private Map<String, String> mInAppItems = new HashMap<String, String>();
	private IabHelper mIabHelper = null;
	/**
	 * Becomes true only in the setup callback on success; _buyIAP shows the error dialog while it
	 * is false, and setupIabHelper skips setup once it is true.
	 */
	private boolean mIabHelperSetup = false;
	/**
	 * Blocks a second inventory query while one is pending; the listener clears it first.
	 */
	private boolean mCheckingInventory = false;
	/**
	 * Saved per restore because the completion callback runs later from an asynchronous response:
	 * true for the user-triggered restoreIAP, false for the silent restore started by _initIAP on
	 * Amazon.
	 */
	private boolean mShowResultToast;

	/**
	 * IAP_LOGGING also switches IabHelper debug logging on in onCreateIAP.
	 */
	private static class DEBUG_VARS
	{
		public static boolean IAP_LOGGING = true;

		public static void log(String msg)
		{
			Log.i("DEBUG", msg);
		}

		public static void logIAP(String msg)
		{
			if (IAP_LOGGING)
				log("InApp:" + msg);
		}
	}

	/**
	 * Tries appUrl first, for example a URI handled by an installed app; if starting that intent
	 * throws any exception, the same action is retried with webUrl so a browser can open it.
	 */
	public static void openUrl(String webUrl, String appUrl)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
			me.startActivity(intent);
		}
		catch (Exception e)
		{
			// Try opening using the browser instead
			me.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set before onCreateIAP and before native code calls any static entry point.
		me = this;
		onCreateIAP();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Analytics session starts here and is reset in onStop, matching the visible lifetime of
		// the activity.
		FlurryManager.init(this, getFlurryAPIKey());
		onStartIAP();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryManager.reset(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		onResumeIAP();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Disposes the billing helper; see onDestroyIAP for how pending results are then dropped.
		onDestroyIAP();
	}

	/**
	 * Safe to call from any thread because the toast is posted to the UI thread; it uses the long
	 * duration.
	 */
	public static void showToast(final String message)
	{
		me.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(me, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	// ----------------------------------------------------------------------------------------------------
	// ----------------------------------------------------------------------------------------------------
	// ----------------------------------------------------------------------------------------------------
	// IAP STUFF
	// ----------------------------------------------------------------------------------------------------
	// ----------------------------------------------------------------------------------------------------
	// ----------------------------------------------------------------------------------------------------

	public static native void purchaseStoreCallback(String item, boolean success);

	/**
	 * All four are implemented in the native library and are only called from the call* wrappers
	 * below.
	 */
	public static native void purchaseCompleteCallback(boolean success);

	public static native void restoreStoreCallback(String item, boolean success);

	public static native void restoreCompleteCallback(boolean success);

	/**
	 * Each wrapper queues the native call on the cocos2d GL thread, so results from the UI thread
	 * or the billing listeners reach native code on its own thread.
	 */
	private void callPurchaseStoreCallback(final String item, final boolean success)
	{
		runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				purchaseStoreCallback(item, success);
			}
		});
	}

	private void callPurchaseCompleteCallback(final boolean success)
	{
		runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				purchaseCompleteCallback(success);
			}
		});
	}

	private void callRestoreStoreCallback(final String item, final boolean success)
	{
		runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				restoreStoreCallback(item, success);
			}
		});
	}

	/**
	 * The toast, if any, is shown before the native call is queued, and only for a user-triggered
	 * restore.
	 */
	private void callRestoreCompleteCallback(final boolean success)
	{
		if (mShowResultToast)
		{
			showToast(success ? "All Purchases Restored." : "Unable to restore purchases.");
		}
		runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				restoreCompleteCallback(success);
			}
		});
	}

	/**
	 * Runs once per activity creation. For Google the helper is built but not started; startSetup
	 * only runs later through initIAP. For Amazon the listener is registered with the application
	 * context before any request is sent.
	 */
	private void onCreateIAP()
	{
		// Don't do anything if we're using stand-alone version of game (e.g.
		// ProjectX, KickStarter)
		switch (store)
		{
		case GOOGLE:
			DEBUG_VARS.logIAP("onCreate: Google: Creating IabHelper");
			mIabHelper = new IabHelper(this, BASE64_PUBLIC_KEY);
			// A new helper starts unconfigured, so setupIabHelper will run setup again for it.
			mIabHelperSetup = false;
			mIabHelper.enableDebugLogging(DEBUG_VARS.IAP_LOGGING);
			break;
		case PROJECTX:
			DEBUG_VARS.logIAP("onCreate: PROJECTX: IAP disabled");
			break;
		case AMAZON:
			AmazonPurchasingListener purchasingListener = new AmazonPurchasingListener();
			DEBUG_VARS.logIAP("onCreate: Amazon: registering PurchasingListener");
			PurchasingService.registerListener(this.getApplicationContext(), purchasingListener);
			break;
		default:
			Log.w("IAP:", "No store: In app purchases will be disabled");
		}
	}

	private void onStartIAP()
	{
	}

	private void onStopIAP()
	{
	}

	private void onRestartIAP()
	{
	}

	private void onDestroyIAP()
	{
		// very important:
		if (mIabHelper != null)
			mIabHelper.dispose();
		// Nulling marks disposal: mGotInventoryListener, purchaseGoogleFinished and
		// onActivityResult all check for null and then drop late results.
		mIabHelper = null;
	}

	private void onResumeIAP()
	{
	}

	private void onPauseIAP()
	{
	}

	/**
	 * Locale.US keeps lowercasing independent of the device locale; for example
	 * IAP_STANDARD_VERSION becomes SKU_PREFIX plus iap_standard_version.
	 */
	private static String getSkuName(String itemId)
	{
		String skuName = "";
		skuName += SKU_PREFIX;
		skuName += itemId.toLowerCase(Locale.US);
		return skuName;
	}

	private static String getSkuName(PRODUCT_ID skuId)
	{
		return getSkuName(skuId.toString());
	}

	/**
	 * Reverses getSkuName by removing SKU_PREFIX and lowercasing, so native callbacks get the item
	 * form of a store sku.
	 */
	private static String getItemName(String skuName)
	{
		String itemName = skuName.replace(SKU_PREFIX, "").toLowerCase(Locale.US);
		DEBUG_VARS.logIAP("getItemName(" + skuName + ")=" + itemName);
		return itemName;
	}

	/**
	 * Linear search that rebuilds each sku and compares exactly; an unknown sku throws
	 * RuntimeException instead of returning null.
	 */
	private PRODUCT_ID getSkuId(String sku)
	{
		for (PRODUCT_ID skuId : PRODUCT_ID.values())
		{
			if (sku.equals(getSkuName(skuId)))
			{
				return skuId;
			}
		}
		throw new RuntimeException("Unrecognised sku:" + sku);
	}

	// -----------------------------------------------------------------------------------
	// InApp:
	// -----------------------------------------------------------------------------------

	private void _initIAP()
	{
		DEBUG_VARS.logIAP("initIAP(): " + PRODUCT_ID.values() + " skus");

		// Google: setupIabHelper queries the inventory once setup succeeds, which loads prices and
		// restores purchases. Amazon: requests product data for every sku, then starts a silent
		// restore; both answers arrive on AmazonPurchasingListener.
		switch (store)
		{
		case GOOGLE:
			setupIabHelper();
			break;
		case AMAZON:
			Set<String> skuSet = new HashSet<String>();
			for (PRODUCT_ID skuId : PRODUCT_ID.values())
			{
				skuSet.add(getSkuName(skuId));
				DEBUG_VARS.logIAP("onStart: sku: " + getSkuName(skuId));
			}
			RequestId request = PurchasingService.getProductData(skuSet);
			DEBUG_VARS.logIAP("getProductData() == " + request.toString());
			_restoreIAP(false);
			break;
		default:
		}
	}

	/**
	 * Native entry point; runs _initIAP on the UI thread and returns before any store work has
	 * started.
	 */
	public static void initIAP()
	{
		me.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				me._initIAP();
			}
		});
	}

	/**
	 * Google routes to checkInventory, with results in mGotInventoryListener. Amazon asks for user
	 * data, then calls getPurchaseUpdates(true) to get the full receipt history from the start;
	 * onPurchaseUpdatesResponse pages through the rest with getPurchaseUpdates(false).
	 */
	private void _restoreIAP(boolean showResultToast)
	{
		DEBUG_VARS.logIAP("restoreIAP()");
		mShowResultToast = showResultToast;
		switch (store)
		{
		case GOOGLE:
			DEBUG_VARS.logIAP("restoreIAP(): call checkInventory");
			checkInventory();
			break;
		case AMAZON:
			DEBUG_VARS.logIAP("restoreIAP(): call getUserData");
			PurchasingService.getUserData();
			if (null == mCurrentPurchaseItem)
			{
				DEBUG_VARS.logIAP("restoreIAP: getPurchaseUpdates");
				try
				{
					PurchasingService.getPurchaseUpdates(true);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			break;
		default:
		}
	}

	public static void restoreIAP()
	{
		me.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				me._restoreIAP(true);
			}
		});
	}

	/**
	 * Takes the item id, for example IAP_UPGRADE_TO_DELUXE, and runs the purchase on the UI
	 * thread.
	 */
	public static void buyIAP(final String itemId)
	{
		me.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				me._buyIAP(itemId);
			}
		});
	}

	private void _buyIAP(String itemId)
	{
		String sku = getSkuName(itemId);
		DEBUG_VARS.logIAP("buyIAP(" + itemId + ")");

		if (null != mCurrentPurchaseItem)
		{
			DEBUG_VARS.logIAP("Purchase already in progress (or not cleared from last time), may be ignored");
		}
		// Replaces any earlier value even while a purchase is pending; the "already owned" paths
		// read this value.
		mCurrentPurchaseItem = itemId;
		switch (store)
		{
		case GOOGLE:
			if (mIabHelperSetup)
			{
				// The result comes back through onActivityResult, where handleActivityResult uses
				// IAB_REQUEST_CODE to recognise its own request and then calls this listener.
				mIabHelper.launchPurchaseFlow(this, sku, IAB_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener()
				{
					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase info)
					{
						purchaseGoogleFinished(result, info);
					}
				});
			}
			else
			{
				// Setup has not finished or has failed; the dialog reports purchase failure to
				// native code once dismissed.
				showPurchaseErrorDialog();
			}
			break;
		case AMAZON:
			// Send request for purchase
			RequestId requestId = PurchasingService.purchase(sku);
			DEBUG_VARS.logIAP("buyIAP:" + sku + " requestID=" + requestId);
			// TODO: check purchase request was ok
			break;
		default:
		}
	}

	/**
	 * Unlike the other entry points, this one runs on the caller's thread. It returns null for a
	 * sku not yet in mInAppItems, that is, before the inventory or product data has arrived.
	 */
	public static String getPriceIAP(String itemId)
	{
		return me._getPriceIAP(itemId);
	}

	private String _getPriceIAP(String itemId)
	{
		String sku = getSkuName(itemId);
		DEBUG_VARS.logIAP("getPriceIAP(" + itemId + ") mInAppItems[" + mInAppItems.size() + "] ->" + mInAppItems.get(sku));

		for (Map.Entry<String, String> entry : mInAppItems.entrySet())
		{
			DEBUG_VARS.logIAP("mInAppItems<" + entry.getKey() + "," + entry.getValue() + ">");
		}

		return mInAppItems.get(sku);
	}

	// ----------------------------------------------------------------------------------------------------
	// GOOGLE IAP STUFF
	// ----------------------------------------------------------------------------------------------------

	private void setupIabHelper()
	{
		// Does nothing once setup has succeeded. A failed setup leaves the flag false, so a later
		// call runs startSetup again.
		if (!mIabHelperSetup)
		{
			DEBUG_VARS.logIAP("Starting IabHelper setup.");
			mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
				public void onIabSetupFinished(IabResult result)
				{
					DEBUG_VARS.logIAP("IabHelper setup finished.");

					if (!result.isSuccess())
					{
						// Oh noes, there was a problem.
						DEBUG_VARS.logIAP("Problem setting up in-app billing: " + result);
					}
					else
					{
						mIabHelperSetup = true;

						// IAB is fully set up. Now, let's get an inventory of stuff we own.
						checkInventory();
					}
				}
			});
		}
	}

	/**
	 * Completion handler for checkInventory. On success, for every product it stores a price and
	 * sends one restore callback, then one restore-complete callback. On failure it sends only
	 * restore-complete(false). If the helper has been disposed, nothing is reported.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			// Cleared before the disposal check so a later checkInventory can start again either
			// way.
			mCheckingInventory = false;
			DEBUG_VARS.logIAP("Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mIabHelper != null)
			{
				boolean error = false;

				// Is it a failure?
				if (result.isFailure())
				{
					// handle error
					DEBUG_VARS.logIAP("Failed to query inventory: " + result);
					error = true;
				}
				else
				{
					// Get sku details
					for (PRODUCT_ID skuId : PRODUCT_ID.values())
					{
						String price = "";
						String sku = getSkuName(skuId);
						SkuDetails skuDetails = inventory.getSkuDetails(sku);
						if (skuDetails != null)
							price = skuDetails.getPrice();
						else
							DEBUG_VARS.logIAP("Unable to get sku details, using default price");
						mInAppItems.put(sku, price);

						// Restore purchases
						boolean restoreSuccess = false;
						Purchase premiumPurchase = inventory.getPurchase(sku);
						// Every product gets a callback, so native code also hears false for items
						// that are not owned.
						restoreSuccess = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
						callRestoreStoreCallback(getItemName(sku), restoreSuccess);
					}
				}
				callRestoreCompleteCallback(!error);
				DEBUG_VARS.logIAP("Initial inventory query finished.");
			}
		}
	};

	/**
	 * Asks queryInventoryAsync for sku details (true) as well as purchases, for every PRODUCT_ID
	 * sku, so prices and ownership arrive in one response.
	 */
	public void checkInventory()
	{
		DEBUG_VARS.logIAP("checkInventory()");
		if (!mCheckingInventory)
		{
			// Wait until mIabHelper is ready
			while (null == mIabHelper)
			{
				try
				{
					Thread.sleep(500);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			DEBUG_VARS.logIAP("checkInventory: IabHelper=" + mIabHelper);
			mCheckingInventory = true;
			List<String> skuList = new ArrayList<String>();
			for (PRODUCT_ID skuId : PRODUCT_ID.values())
			{
				skuList.add(getSkuName(skuId));
				DEBUG_VARS.logIAP("checkInventory: sku: " + getSkuName(skuId));
			}
			DEBUG_VARS.logIAP("checkInventory: queryInventoryAsync(" + mGotInventoryListener + ")");
			mIabHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
		}
		DEBUG_VARS.logIAP("checkInventory() done");
	}

	/**
	 * Returns true, so every purchase found passes the check in both the inventory and purchase
	 * paths.
	 */
	boolean verifyDeveloperPayload(Purchase p)
	{
		// We're not using developer payload currently
		return true;
	}

	/**
	 * Success comes either from a normal purchase, using the sku from the purchase, or from
	 * failure code 7, using the pending item. Success sends a store callback plus complete(true);
	 * a user cancel sends complete(false) without a dialog; any other failure shows the dialog,
	 * which sends complete(false) when dismissed. The pending item is cleared in every case.
	 */
	private void purchaseGoogleFinished(IabResult result, Purchase purchase)
	{
		DEBUG_VARS.logIAP("Purchase finished: " + result + ", purchase: " + purchase);

		// if we were disposed of in the meantime, quit.
		if (mIabHelper == null)
			return;

		boolean purchaseSuccess = false;
		String item = "";
		if (result.isFailure())
		{
			// 7: item already owned
			if (result.getResponse() == 7)
			{
				DEBUG_VARS.logIAP("Already owned, treating as successful purchase");
				purchaseSuccess = true;
				// Rebuilt from the pending item id so getItemName below can turn it back; for
				// example, IAP_DELUXE_VERSION becomes a sku and is reported as iap_deluxe_version.
				item = getSkuName(mCurrentPurchaseItem);
			}
			else
			{
				DEBUG_VARS.logIAP("Error purchasing: " + result);
			}
		}
		else if (!verifyDeveloperPayload(purchase))
		{
			DEBUG_VARS.logIAP("Error purchasing. Authenticity verification failed.");
		}
		else
		{
			DEBUG_VARS.logIAP("Purchase successful.");
			item = purchase.getSku();
			purchaseSuccess = true;
		}

		if (purchaseSuccess)
		{
			callPurchaseStoreCallback(getItemName(item), purchaseSuccess);
			callPurchaseCompleteCallback(true);
		}
		// Just report failure rather than presenting dialog if user cancelled
		else if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED)
		{
			callPurchaseCompleteCallback(false);
		}
		else
		{
			// handle error
			showPurchaseErrorDialog();
		}

		// Maybe try to do this later on if it fails?
		mCurrentPurchaseItem = null;
	}

	/**
	 * Used only on the Google paths. Both the OK button and cancelling the dialog send
	 * complete(false), so the game hears about the failure however the dialog closes.
	 */
	private void showPurchaseErrorDialog()
	{
		String title = "Unable to Complete Purchase";
		String message = "Please make sure you have the latest Google Play Store app installed, are signed in with the correct account and have a connection to the Internet";
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setTitle(title);
		bld.setMessage(message);

		bld.setNeutralButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				callPurchaseCompleteCallback(false);
			}
		});

		bld.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				callPurchaseCompleteCallback(false);
			}
		});

		AlertDialog err = bld.create();
		err.show();
	}

	/**
	 * Google purchase results return through here; if the helper is gone or does not claim the
	 * request code, the result passes to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Pass on the activity result to the helper for handling
		if (mIabHelper == null || !mIabHelper.handleActivityResult(requestCode, resultCode, data))
		{
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// ----------------------------------------------------------------------------------------------------
	// AMAZON IAP STUFF
	// ----------------------------------------------------------------------------------------------------

	public class AmazonPurchasingListener implements PurchasingListener
	{
		/**
		 * Only logs; the user id and marketplace are not stored.
		 */
		@Override
		public void onUserDataResponse(UserDataResponse response)
		{
			DEBUG_VARS.logIAP("onGetUserDataResponse: requestId (" + response.getRequestId() + ") userIdRequestStatus: " + response.getRequestStatus() + ")");

			UserDataResponse.RequestStatus status = response.getRequestStatus();
			switch (status)
			{
			case SUCCESSFUL:
				DEBUG_VARS.logIAP("onUserDataResponse: get user id (" + response.getUserData().getUserId() + ", marketplace (" + response.getUserData().getMarketplace() + ") ");
				break;
			case FAILED:
			case NOT_SUPPORTED:
				DEBUG_VARS.logIAP("onUserDataResponse failed, status code is " + status);
				break;
			}
		}

		@Override
		public void onProductDataResponse(ProductDataResponse response)
		{
			// On success it copies each returned product's price into mInAppItems under its own
			// sku; unavailable skus are only counted. On failure the map is left as it was, so
			// getPriceIAP keeps returning null for those skus.
			final ProductDataResponse.RequestStatus status = response.getRequestStatus();
			DEBUG_VARS.logIAP("onProductDataResponse: RequestStatus (" + status + ")");

			switch (status)
			{
			case SUCCESSFUL:
				DEBUG_VARS.logIAP("onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");

				final Set<String> unavailableSkus = response.getUnavailableSkus();
				DEBUG_VARS.logIAP("onProductDataResponse: " + unavailableSkus.size() + " unavailable skus");

				// Since we're here item data has become available, add everything to mInAppItems
				Map<String, Product> items = response.getProductData();
				for (String key : items.keySet())
				{
					Product product = items.get(key);
					DEBUG_VARS.logIAP(String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", product.getTitle(), product.getProductType(), product.getSku(), product.getPrice(), product.getDescription()));
					mInAppItems.put(product.getSku(), product.getPrice());
				}

				break;
			case FAILED:
			case NOT_SUPPORTED:
				DEBUG_VARS.logIAP("onProductDataResponse: failed, should retry request");
				break;
			}
		}

		@Override
		public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
		{
			// Each receipt is reported as owned unless it is canceled. While hasMore is true the
			// next page is requested, and restore-complete(true) is sent only after the last page;
			// NOT_SUPPORTED and FAILED send restore-complete(false).
			PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
			DEBUG_VARS.logIAP("onPurchaseUpdatesResponse() requestId: (" + response.getRequestId() + ") userId: (" + response.getUserData().getUserId() + ") status: (" + status + ") receipts: ("
					+ response.getReceipts().size() + ")");
			switch (status)
			{
			case SUCCESSFUL:
				DEBUG_VARS.logIAP("u" + response.getReceipts().size());
				for (Receipt receipt : response.getReceipts())
				{
					DEBUG_VARS.logIAP("call_restore_store_callback(" + getItemName(receipt.getSku()) + ", " + String.valueOf(!receipt.isCanceled()) + ")");
					callRestoreStoreCallback(getItemName(receipt.getSku()), !receipt.isCanceled());
				}
				if (response.hasMore())
				{
					DEBUG_VARS.logIAP("onPurchaseUpdatesResponse() getting more purchases");
					PurchasingService.getPurchaseUpdates(false);
				}
				else
				{
					callRestoreCompleteCallback(true);
				}
				break;
			case NOT_SUPPORTED:
				DEBUG_VARS.logIAP("onPurchaseUpdatesResponse() NOT_SUPPORTED");
				callRestoreCompleteCallback(false);
				break;
			case FAILED:
				DEBUG_VARS.logIAP("onPurchaseUpdatesResponse() FAILED");
				callRestoreCompleteCallback(false);
				break;
			default:
				break;
			}
		}

		@Override
		public void onPurchaseResponse(PurchaseResponse response)
		{
			// SUCCESSFUL reports the receipt's sku, owned unless canceled. ALREADY_PURCHASED
			// reports mCurrentPurchaseItem as given to buyIAP, without getItemName, so
			// buyIAP("IAP_DELUXE_VERSION") yields IAP_DELUXE_VERSION here but iap_deluxe_version
			// through a receipt. The other statuses report no item.
			final String requestId = response.getRequestId().toString();
			final String userId = response.getUserData().getUserId();
			final PurchaseResponse.RequestStatus status = response.getRequestStatus();
			DEBUG_VARS.logIAP("onPurchaseResponse() requestId: (" + requestId + ") userId: (" + userId + ") status: (" + status + ")");

			boolean purchaseOK = false;
			switch (status)
			{
			case SUCCESSFUL:
				final Receipt receipt = response.getReceipt();
				if (receipt != null)
				{
					final ProductType itemType = receipt.getProductType();
					final String sku = receipt.getSku();
					final Date purchaseDate = receipt.getPurchaseDate();
					final Date cancelDate = receipt.getCancelDate();

					DEBUG_VARS.logIAP("Success: " + itemType.name() + " reciept=" + sku + " purchaseDate=" + purchaseDate + " cancelDate=" + cancelDate);
					callPurchaseStoreCallback(getItemName(sku), !receipt.isCanceled());
				}
				// Set even when the receipt is null, so completion reports success without any
				// store callback.
				purchaseOK = true;
				break;
			case ALREADY_PURCHASED:
				DEBUG_VARS.logIAP("Already owned, treating as successful purchase");
				callPurchaseStoreCallback(mCurrentPurchaseItem, true);
				purchaseOK = true;
				break;
			case INVALID_SKU:
				/*
				 * Developer notified user of purchase failure onProductDataResponse should have disabled the purchase button.
				 */
				DEBUG_VARS.logIAP("onPurchaseResponse: INVALID_SKU onProductDataResponse should have disabled buy button already.");
				break;
			case FAILED:
				/*
				 * Developer notified user of purchase failure
				 */
				DEBUG_VARS.logIAP("onPurchaseResponse: FAILED");
				break;
			case NOT_SUPPORTED:
				/*
				 * Purchase failed because this command is NOT_SUPPORTED on this platform You should NOT be seeing this case for Android/Kindle purchases.
				 */
				DEBUG_VARS.logIAP("onPurchaseResponse: NOT_SUPPORTED");
				break;
			}
			// Logs only the first letter of the status name.
			DEBUG_VARS.logIAP(String.valueOf(status.name().subSequence(0, 1)));

			// Every status ends with exactly one completion callback and a cleared pending item.
			callPurchaseCompleteCallback(purchaseOK);

			mCurrentPurchaseItem = null;
		}
	}
}
