/*
 * Checks the activity's entry points for the native game under Robolectric: toasts, opening URLs,
 * analytics, and in-app purchases through both the Play Store helper and the Amazon listener. Play
 * Store tests register a billing service with PlaySession.bindPlayStore before launching. They
 * then read the native callbacks back with nativeCalls, which also clears them so each check sees
 * only its own calls. Purchase failures are checked through the alert dialog the activity shows.
 */
package com.dravalor.propinball;

import static com.dravalor.propinball.PlaySession.nativeCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.android.vending.billing.PlayStoreBillingService;
import com.flurry.android.FlurryAgent;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProPinballActivityTest
{
	/**
	 * Kept so a test can drive the rest of the lifecycle, as the purchase test does to check the
	 * unbind.
	 */
	private ActivityController<ProPinballActivity> controller;

	private ProPinballActivity launch()
	{
		controller = Robolectric.buildActivity(ProPinballActivity.class).create().start().resume();
		return controller.get();
	}

	private static void assertDialogShown()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Unable to Complete Purchase", shadowOf(dialog).getTitle());
	}

	@Test
	public void startsAnAnalyticsSession()
	{
		launch();
		assertTrue(FlurryAgent.isSessionActive());
	}

	@Test
	public void showsToast()
	{
		launch();
		ProPinballActivity.showToast("High score saved");
		assertEquals("High score saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void opensTheAppUrlOrElseTheWebUrl()
	{
		ProPinballActivity activity = launch();
		// With activity checking on, starting an intent that nothing resolves throws, which lets
		// the fallback path be tested.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/game"));
		Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=game"));
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, handler());
		// Only the web intent resolves so far, so openUrl falls back to it.
		ProPinballActivity.openUrl("https://example.com/game", "market://details?id=game");
		assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

		// Once the app intent resolves as well, openUrl picks it over the web one.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(app, handler());
		ProPinballActivity.openUrl("https://example.com/game", "market://details?id=game");
		assertEquals(app.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	/**
	 * A ResolveInfo naming any activity is enough for the package manager to resolve the intent.
	 */
	private static ResolveInfo handler()
	{
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "viewer";
		info.activityInfo.name = "viewer.View";
		return info;
	}

	@Test
	public void initIapReportsPricesAndRestoresAndRestoreIapToasts() throws Exception
	{
		PlaySession.bindPlayStore();
		launch();
		ProPinballActivity.initIAP();
		// The service owns nothing at first, so each catalogue sku is restored as false before the
		// restore completes.
		assertEquals(List.of("restoreStoreCallback(iap_standard_version, false)", "restoreStoreCallback(iap_deluxe_version, false)", "restoreStoreCallback(iap_upgrade_to_deluxe, false)",
				"restoreCompleteCallback(true)"), nativeCalls("restoreCompleteCallback(true)"));
		// Prices come from the sku details query and match the catalogue.
		for (Map.Entry<String, String> product : PlaySession.CATALOGUE.entrySet())
			assertEquals(product.getValue(), ProPinballActivity.getPriceIAP(product.getKey()));

		ProPinballActivity.restoreIAP();
		nativeCalls("restoreCompleteCallback(true)");
		assertEquals("All Purchases Restored.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void purchasesGoThroughThePlayStoreAndItsSignatureCheck() throws Exception
	{
		PlayStoreBillingService playStore = PlaySession.bindPlayStore();
		ProPinballActivity activity = launch();
		ProPinballActivity.initIAP();
		nativeCalls("restoreCompleteCallback(true)");

		// cancelled on the purchase screen: no dialog
		ProPinballActivity.buyIAP("iap_deluxe_version");
		Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("iap_deluxe_version", screen.getStringExtra("sku"));
		shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("purchaseCompleteCallback(false)"), nativeCalls("purchaseCompleteCallback(false)"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// paid, but the stand-in can't sign for the app's key: refused
		ProPinballActivity.buyIAP("iap_deluxe_version");
		screen = shadowOf(activity).getNextStartedActivityForResult().intent;
		// pay marks the sku owned even though this refused purchase never reaches the game, which
		// is why the next buy gets code 7.
		shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, playStore.pay("iap_deluxe_version"));
		assertDialogShown();

		// already owned (7): treated as bought
		ProPinballActivity.buyIAP("iap_deluxe_version");
		assertEquals(List.of("purchaseStoreCallback(iap_deluxe_version, true)", "purchaseCompleteCallback(true)"), nativeCalls("purchaseCompleteCallback(true)"));

		// Clears the earlier dialog so the check below sees a new one.
		ShadowAlertDialog.reset();
		ProPinballActivity.buyIAP("iap_unknown");
		// The unknown sku gets code 4 from the service, and the activity shows the dialog.
		assertDialogShown();

		controller.pause().stop().destroy();
		// Destroying the activity unbinds the billing connection exactly once.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void withNoPlayStoreBuyingFailsAndRestoringToastsSo() throws Exception
	{
		// No billing service is registered, so billing setup doesn't succeed.
		launch();
		ProPinballActivity.initIAP();
		// Lets the setup callback run before buying.
		shadowOf(Looper.getMainLooper()).idle();
		ProPinballActivity.buyIAP("iap_deluxe_version");
		assertDialogShown();
		// The game learns of the failed purchase only once the dialog's button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertEquals(List.of("purchaseCompleteCallback(false)"), nativeCalls("purchaseCompleteCallback(false)"));

		ProPinballActivity.restoreIAP();
		assertEquals(List.of("restoreCompleteCallback(false)"), nativeCalls("restoreCompleteCallback(false)"));
		assertEquals("Unable to restore purchases.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void amazonListenerTurnsResponsesIntoPricesAndCallbacks() throws Exception
	{
		ProPinballActivity activity = launch();
		// Responses are fed to the listener directly, built with the Amazon IAP model builders.
		ProPinballActivity.AmazonPurchasingListener listener = activity.new AmazonPurchasingListener();
		UserData user = new UserDataBuilder().setUserId("user").setMarketplace("US").build();

		listener.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId()).setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
				.setUnavailableSkus(Set.of()).setProductData(Map.of("iap_deluxe_version", new ProductBuilder().setSku("iap_deluxe_version").setProductType(ProductType.ENTITLED)
						.setPrice("$4.99").setTitle("Deluxe").setDescription("Deluxe").setSmallIconUrl("icon").build())).build());
		// A successful product data response stores each product's price for getPriceIAP.
		assertEquals("$4.99", ProPinballActivity.getPriceIAP("iap_deluxe_version"));

		listener.onPurchaseResponse(purchase(PurchaseResponse.RequestStatus.SUCCESSFUL, user));
		assertEquals(List.of("purchaseStoreCallback(iap_deluxe_version, true)", "purchaseCompleteCallback(true)"), nativeCalls("purchaseCompleteCallback(true)"));

		ProPinballActivity.buyIAP("iap_standard_version");
		// On already-purchased, the callback names the sku passed to buyIAP, not the receipt's
		// deluxe sku.
		listener.onPurchaseResponse(purchase(PurchaseResponse.RequestStatus.ALREADY_PURCHASED, user));
		assertEquals(List.of("purchaseStoreCallback(iap_standard_version, true)", "purchaseCompleteCallback(true)"), nativeCalls("purchaseCompleteCallback(true)"));

		listener.onPurchaseResponse(purchase(PurchaseResponse.RequestStatus.FAILED, user));
		// A failed purchase reports only the completion, with no store callback.
		assertEquals(List.of("purchaseCompleteCallback(false)"), nativeCalls("purchaseCompleteCallback(false)"));

		listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId()).setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
				.setUserData(user).setReceipts(List.of(receipt())).setHasMore(false).build());
		// Each receipt in the updates restores its sku as true, and then the restore completes.
		assertEquals(List.of("restoreStoreCallback(iap_deluxe_version, true)", "restoreCompleteCallback(true)"), nativeCalls("restoreCompleteCallback(true)"));
	}

	/**
	 * Every response carries the same deluxe receipt, whatever its status.
	 */
	private static PurchaseResponse purchase(PurchaseResponse.RequestStatus status, UserData user)
	{
		return new PurchaseResponseBuilder().setRequestId(new RequestId()).setRequestStatus(status).setUserData(user).setReceipt(receipt()).build();
	}

	private static Receipt receipt()
	{
		return new ReceiptBuilder().setReceiptId("receipt").setSku("iap_deluxe_version").setProductType(ProductType.ENTITLED).setPurchaseDate(new Date()).build();
	}
}
