/*
 * Drives Market with a PlayStandIn bound to Play's billing intent and reads the results as Unity
 * messages. Market keeps its state in static fields, so setUp resets them by reflection before
 * each test. init waits for the first inventory response. Because no purchase can pass the
 * signature check, purchased bypasses IabHelper and calls Market's purchase listener directly, as
 * a verified purchase would.
 */
package com.syrario.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService.PlayStandIn;
import com.syrario.Host;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {
	static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

	Activity activity;
	PlayStandIn play;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		play = new PlayStandIn(activity);
		// With only productId and micros given, the other detail fields reach Unity as empty
		// strings, as the first test shows.
		play.products.put("gems", "{\"productId\":\"gems\",\"price_amount_micros\":990000}");
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BIND).setPackage("com.android.vending"), new ComponentName("com.android.vending", "Billing"), play);
		// Without these resets, a test would start with an earlier test's setup, inventory or
		// activity.
		for (String flag : new String[] { "startupComplete", "isQueryingInventory", "hasInventory" })
			field(flag).set(null, false);
		field("inventory").set(null, new Inventory());
		field("currentActivity").set(null, null);
	}

	static Field field(String name) throws Exception {
		Field f = Market.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static String purchaseJson(String sku) {
		return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}";
	}

	// The key is made up: no purchase can pass the signature check with it.
	static void init() throws Exception {
		Market.Init("bm8gcmVhbCBrZXk=", new String[] { "gems" }, new String[] { "gems", "sword" }, true);
		// Blocks until setup has finished and the first inventory has been sent.
		Host.await("ExternalOnInventoryResponse");
	}

	// Hands a purchase to Market's own listener, as IabHelper does once the signature check passed.
	static void purchased(String sku) throws Exception {
		// Clearing the log makes get(0) and await see only messages caused by this purchase.
		ShadowLog.clear();
		((IabHelper.OnIabPurchaseFinishedListener) field("mPurchaseFinishedListener").get(null))
				.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase("inapp", purchaseJson(sku), "signature"));
	}

	@Test
	public void setupQueriesInventoryWithoutForgedPurchases() throws Exception {
		// Play lists this purchase, but its signature fails the check, so the inventory shows no
		// purchases.
		play.purchases.put(purchaseJson("sword"), "forged");
		init();
		assertEquals("StoreManagerGoogle.ExternalOnBillingSupported {\"supported\":true}", Host.unity().get(0));
		assertTrue(Host.unity().get(1).contains("{\"purchases\":[],\"products\":[{\"id\":\"gems\",\"title\":\"\",\"description\":\"\",\"price_amount_micros\":990000"));
	}

	@Test
	public void setupFailsWhenTheServiceCannotBeBound() throws Exception {
		// bindService now returns false, so setup fails at once with response 3 and Unity gets a
		// single unsupported message.
		shadowOf(activity.getApplication()).declareActionUnbindable(BIND);
		Market.Init("", new String[0], new String[0], false);
		assertEquals("StoreManagerGoogle.ExternalOnBillingSupported {\"supported\":false}", Host.await("Supported"));
		assertEquals(1, Host.unity().size());
	}

	@Test
	public void purchaseFlowReportsCancelAndForgedSignature() throws Exception {
		// Before Init, Purchase returns false.
		assertFalse(Market.Purchase("sword"));
		init();
		Market market = Host.purchase(activity, "sword", Activity.RESULT_CANCELED, null);
		assertTrue(Host.await("Failed").endsWith("{\"error\":\"User canceled.\"}"));
		// Market's activity finishes once the result has been reported.
		assertTrue(market.isFinishing());

		ShadowLog.clear();
		Host.purchase(activity, "sword", Activity.RESULT_OK, new Intent()
				.putExtra("INAPP_PURCHASE_DATA", purchaseJson("sword")).putExtra("INAPP_DATA_SIGNATURE", "Zm9yZ2Vk"));
		assertTrue(Host.await("Failed").endsWith("{\"error\":\"Signature verification failed for sku sword\",\"purchase\":"
				+ purchaseJson("sword") + "}"));
	}

	@Test
	public void nonConsumableSucceedsThenIsAlreadyOwned() throws Exception {
		init();
		// Sword is not in the consumables list, so it stays in the inventory and a later Purchase
		// returns true but reports Already owned.
		purchased("sword");
		assertTrue(Host.await("Success").endsWith(purchaseJson("sword") + "}"));
		assertTrue(Market.Purchase("sword"));
		assertTrue(Host.await("Failed").endsWith("{\"error\":\"Already owned\",\"purchase\":" + purchaseJson("sword") + "}"));
	}

	@Test
	public void consumableIsConsumedThenSucceeds() throws Exception {
		init();
		// Play must list the purchase so that consumePurchase finds token-gems and returns 0.
		play.purchases.put(purchaseJson("gems"), "signature");
		purchased("gems");
		Host.await("Success");
		assertTrue(play.purchases.isEmpty());
		// After the consume, Unity first gets an inventory with no purchases and then the success.
		assertTrue(Host.unity().get(0).contains("ExternalOnInventoryResponse {\"purchases\":[]"));
		assertTrue(Host.unity().get(1).endsWith(purchaseJson("gems") + "}"));
	}

	@Test
	public void refusedConsumeIsAConsumptionError() throws Exception {
		init();
		// Play does not list gems here, so consumePurchase returns 8 and Market reports a
		// consumption error.
		purchased("gems");
		assertTrue(Host.await("Failed").contains("\"error\":\"Consumption error\""));
	}

	@Test
	public void disposeUnbindsTheService() throws Exception {
		init();
		Market.Dispose();
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
	}
}
