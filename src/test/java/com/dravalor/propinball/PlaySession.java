/*
 * Drives the activity through the calls the native game makes and prints what comes back instead
 * of asserting. bindPlayStore registers a billing service object for the bind intent before the
 * activity starts. nativeCalls then pumps the main looper until the expected callback appears in
 * the log. Each step waits for the callback that ends it before the next step begins.
 */
package com.dravalor.propinball;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.dravalor.propinball.ProPinballActivity.PRODUCT_ID;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

// The start, run by `mvn test -Dtest=PlaySession`: the activity under Robolectric, with the Play Store
// stand-in bound; it does what the native game does and prints what comes back.
@RunWith(RobolectricTestRunner.class)
public class PlaySession
{
	/**
	 * Maps each sku to its price; the billing service sells only these skus and reports these
	 * prices.
	 */
	static final Map<String, String> CATALOGUE = Map.of("iap_standard_version", "$2.99", "iap_deluxe_version", "$4.99", "iap_upgrade_to_deluxe", "$1.99");

	static PlayStoreBillingService bindPlayStore()
	{
		Application app = RuntimeEnvironment.getApplication();
		PlayStoreBillingService playStore = new PlayStoreBillingService(app, CATALOGUE);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Matches the action and package that IabHelper binds with, so its bindService connects to
		// this object.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "PlayStoreBillingService"), playStore);
		return playStore;
	}

	// Runs the main looper until the native game has been called with `last`; returns its calls since the last time
	static List<String> nativeCalls(String last) throws InterruptedException
	{
		List<String> calls = new ArrayList<String>();
		// At most 500 passes of 10 ms, about five seconds; if `last` never arrives, the calls seen
		// so far are returned anyway.
		for (int i = 0; i < 500 && !calls.contains(last); i++)
		{
			// The sleep gives the inventory thread time to post its result before the looper is
			// idled.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			// Rebuilt from the whole log on each pass, so the list holds every call since the
			// previous clear.
			calls.clear();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("propinball"))
				calls.add(item.msg);
		}
		// Clearing the log means the next call sees only newer calls.
		ShadowLog.clear();
		return calls;
	}

	@Test
	public void play() throws Exception
	{
		bindPlayStore();
		// bindPlayStore runs first so the binding is in place by the time billing setup binds.
		ActivityController<ProPinballActivity> game = Robolectric.buildActivity(ProPinballActivity.class).create().start().resume();
		System.out.println("== initIAP()");
		ProPinballActivity.initIAP();
		System.out.println("native: " + nativeCalls("restoreCompleteCallback(true)"));
		for (PRODUCT_ID id : PRODUCT_ID.values())
			System.out.println("getPriceIAP(" + id + ") = " + ProPinballActivity.getPriceIAP(id.toString()));

		System.out.println("== buyIAP(iap_deluxe_version), cancelled on the purchase screen");
		ProPinballActivity.buyIAP("iap_deluxe_version");
		IntentForResult screen = shadowOf(game.get()).getNextStartedActivityForResult();
		System.out.println("purchase screen: " + screen.intent + " sku=" + screen.intent.getStringExtra("sku"));
		// Feeds the activity a cancelled result with no data for that screen.
		shadowOf(game.get()).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
		System.out.println("native: " + nativeCalls("purchaseCompleteCallback(false)"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("dialog: " + (dialog == null ? "none" : shadowOf(dialog).getTitle()));

		System.out.println("== restoreIAP()");
		ProPinballActivity.restoreIAP();
		System.out.println("native: " + nativeCalls("restoreCompleteCallback(true)"));
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

		System.out.println("== showToast, openUrl");
		ProPinballActivity.showToast("High score saved");
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		ProPinballActivity.openUrl("https://play.google.com/store/apps/details?id=com.dravalor.propinball", "market://details?id=com.dravalor.propinball");
		System.out.println("opened: " + shadowOf(game.get()).getNextStartedActivity().getData());
		game.stop().destroy();
		System.out.println("== stopped and destroyed");
	}
}
