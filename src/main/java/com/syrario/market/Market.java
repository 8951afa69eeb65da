/*
 * Runs in-app billing for Unity through a shared IabHelper and reports results to the Unity object
 * StoreManagerGoogle. Static methods called from Unity keep all state in static fields; Init
 * starts setup, whose callback fetches inventory, and Purchase starts this class as a short-lived
 * activity whose onCreate launches the purchase flow and whose onActivityResult hands the result
 * back to the helper. Listener callbacks update the cached inventory, notify Unity, and consume
 * owned consumables one at a time, each consume callback starting the next. Consumables are
 * reported as purchased only after consumption succeeds; other products are reported as soon as
 * the purchase finishes.
 */
package com.syrario.market;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.syrario.UnityBridge;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Market extends Activity {
	// The helper object
	private static IabHelper mHelper;

	static final String TAG = "SyraRioMarket";

	// wether the setup has completed. If Unity sends queries before setup has
	// completed, they are ignored
	private static boolean startupComplete = false;

	// wether we are currently busy querying inventory
	private static boolean isQueryingInventory = false;

	// wether we currently have inventory
	private static boolean hasInventory = false;

	// The current inventory
	private static Inventory inventory = new Inventory();

	// The secure data for validating signatures
	private static String base64EncodedLicenseKey;
	/**
	 * Read by IsConsumable; it stays null until Init has run.
	 */
	private static String[] consumableProductIDs;
	private static String[] allProductIDs;

	// call this to clean things up
	public static void Dispose() {
		mHelper.dispose();
	}

	/**
	 * Skips the query before setup finishes, while one is already running, or while the purchase
	 * activity is open; the query itself is posted to the Unity activity's UI thread.
	 */
	public static void GetInventory() {
		if (!startupComplete) {
			return;
		}

		if (isQueryingInventory) {
			return;
		}

		if (currentActivity != null) {
			return;
		}

		isQueryingInventory = true;
		Runnable runnable = new Runnable() {

			@Override
			public void run() {

				// Every configured SKU is passed for the product detail lookup.
				List<String> moreSkus = new ArrayList<String>();
				for (String s : allProductIDs) {
					moreSkus.add(s);
				}

				Log.d(TAG, "Querying inventory, get skudata: " + !hasInventory);
				try {
					// Product details are requested only until the first successful query sets
					// hasInventory; later refreshes fetch purchases alone.
					mHelper.queryInventoryAsync(!hasInventory, moreSkus, mGotInventoryListener);
				} catch (Exception e) {
					// Without this reset a failed start would leave the flag set and block all
					// later queries, since otherwise only the listener clears it.
					isQueryingInventory = false;
				}

			}
		};

		UnityPlayer.currentActivity.runOnUiThread(runnable);
	}

	// call once to init
	public static void Init(String base64EncodedLicenseKey, String[] consumableProductIDs, String[] allProductIDs,
			boolean debugLogging) {
		Market.base64EncodedLicenseKey = base64EncodedLicenseKey;
		Market.consumableProductIDs = consumableProductIDs;
		Market.allProductIDs = allProductIDs;

		Log.d(TAG, "All SKUs:");
		// Both arrays are iterated here, so neither may be null when Init is called.
		for (String s : Market.allProductIDs) {
			Log.d(TAG, "\t" + s);
		}

		Log.d(TAG, "Comsumable SKUs:");
		for (String s : Market.consumableProductIDs) {
			Log.d(TAG, "\t" + s);
		}

		// Create the helper, passing it our context and the public key.
		Activity context = UnityPlayer.currentActivity;
		mHelper = new IabHelper(context, base64EncodedLicenseKey);
		mHelper.enableDebugLogging(debugLogging);

		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");
				// Set whether or not setup succeeded, so GetInventory is no longer skipped after
				// this point.
				startupComplete = true;
				try {
					JSONObject parameters = new JSONObject();
					parameters.put("supported", result.isSuccess());
					UnityBridge.Send("StoreManagerGoogle", "ExternalOnBillingSupported", parameters);
				} catch (JSONException ex) {
				}

				if (!result.isSuccess()) {
					Log.d(TAG, "Setup FAILED.");
					return;
				}

				GetInventory();
			}
		});

	}

	// on consume finished listener
	private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");

				// Removing the consumed purchase keeps ConsumeOutstanding from picking it again,
				// so the chain ends once no consumable purchases remain.
				inventory.erasePurchase(purchase.getSku());

				InventoryUpdated();
				PurchaseSuccess(purchase);

				ConsumeOutstanding();

			} else {
				// On failure the purchase stays cached and a fresh inventory query starts, whose
				// listener will try consuming again.
				Log.d(TAG, "Error while consuming: " + result);
				InventoryUpdated();
				PurchaseFailed(purchase, "Consumption error");
				GetInventory();
			}
			Log.d(TAG, "End consumption flow.");
		}
	};

	// called on complete purchase
	private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				Log.d(TAG, "Error purchasing: " + result.getMessage());
				PurchaseFailed(purchase, result.getMessage());
				return;
			} else {
				Log.d(TAG, "Purchase successful.");

				// The purchase is cached before the consume step because Consume only acts on SKUs
				// found in the inventory.
				inventory.addPurchase(purchase);
				if (!IsConsumable(purchase.getSku())) {
					InventoryUpdated();
					// tell unity we purchased something
					PurchaseSuccess(purchase);
				}

				ConsumeOutstanding();
				return;
			}
		}
	};

	/**
	 * Non-null while the purchase proxy activity is open; GetInventory and Purchase both back off
	 * while it is set.
	 */
	private static Market currentActivity;
	static final int RC_REQUEST = 10001;

	// called on complete get inventory
	private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			Log.d(TAG, "Query inventory finished.");

			isQueryingInventory = false;

			// Is it a failure?
			if (result.isFailure()) {
				Log.d(TAG, "Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			// Replaces the whole cache, dropping any purchases added locally since the query
			// started.
			inventory = inv;
			hasInventory = true;
			InventoryUpdated();

			ConsumeOutstanding();
		}
	};

	// consume the first outstanding consumable purchase
	private static void ConsumeOutstanding() {
		// Only the first consumable found is consumed; the consume listener calls back here to
		// handle the rest one by one.
		for (Purchase purchase : inventory.getAllPurchases()) {
			if (IsConsumable(purchase.getSku())) {
				Log.d(TAG, "Existing purchase found..consuming");
				Consume(purchase.getSku());
				return;
			}
		}
	}

	private static void Consume(String sku) {
		Log.d(TAG, "Comsume: " + sku);
		if (inventory.hasPurchase(sku)) {
			try {
				mHelper.consumeAsync(inventory.getPurchase(sku), mConsumeFinishedListener);
			} catch (Exception e) {

			}
		} else {
			Log.d(TAG, "Cannot comsume, we dont own it");
		}
	}

	private static void InventoryUpdated() {
		try {
			JSONObject parameters = new JSONObject();
			parameters.put("purchases", inventory.getJSONPurchases());
			parameters.put("products", inventory.getJSONSKUInfo());
			UnityBridge.Send("StoreManagerGoogle", "ExternalOnInventoryResponse", parameters);
		} catch (JSONException ex) {
		}
	}

	private static void PurchaseSuccess(Purchase purchase) {
		try {
			JSONObject parameters = new JSONObject();
			parameters.put("purchase", purchase.toJson());
			UnityBridge.Send("StoreManagerGoogle", "ExternalOnPurchaseSuccess", parameters);
		} catch (JSONException ex) {
		}
	}

	private static void PurchaseFailed(Purchase purchase, String errorMessage) {
		try {
			JSONObject parameters = new JSONObject();
			parameters.put("error", errorMessage);
			// A failed purchase can arrive without a purchase object, in which case only the error
			// is sent.
			if (purchase != null)
				parameters.put("purchase", purchase.toJson());
			UnityBridge.Send("StoreManagerGoogle", "ExternalOnPurchaseFailed", parameters);
		} catch (JSONException ex) {
		}
	}

	private static boolean IsConsumable(String sku) {
		boolean bIsConsumable = false;
		// Linear scan; for example, with consumables a and b, the SKU b matches on the second pass
		// and the method returns true.
		for (String s : consumableProductIDs) {
			if (s.equals(sku)) {
				bIsConsumable = true;
				break;
			}
		}
		return bIsConsumable;
	}

	// called to start purchase flow
	public static boolean Purchase(String s) {
		Log.d(TAG, "Purchase: " + s);

		// Returns false only when there is no inventory and no query running, after starting one;
		// every other branch returns true, even when the purchase is refused.
		if (hasInventory || isQueryingInventory) {

			if (currentActivity != null) {
				Log.d(TAG, "Activity busy, can't purchase");
				return true;
			}

			// Check the cache. If this is consumable and already purchased, we
			// are good
			if (inventory.hasPurchase(s)) {
				Log.d(TAG, "Already purchased.");
				// An owned consumable is consumed now rather than bought again; the consume
				// listener then reports it to Unity.
				if (IsConsumable(s)) {
					Consume(s);
				} else {
					Log.d(TAG, "Attempt to purchase a non-consumable that is already owned");
					PurchaseFailed(inventory.getPurchase(s), "Already owned");
				}
				return true;
			}

			Log.d(TAG, "Purchasing...");

			// The billing flow needs an activity to return results to, so this class is started as
			// a proxy carrying the SKU in the productId extra.
			Intent intent = new Intent(UnityPlayer.currentActivity, Market.class);
			intent.putExtra("productId", s);
			UnityPlayer.currentActivity.startActivity(intent);
		} else {
			Log.d(TAG, "We dont have inventory and we are not currently querying it");
			GetInventory();
			return false;
		}

		return true;
	}

	void EndActivity() {
		finish();
		// Clearing this lets GetInventory and Purchase run again.
		currentActivity = null;

		// repoll inventory
		if (!hasInventory && !isQueryingInventory) {
			GetInventory();
		}
	}

	public void LanchPurchaseFlow(String productId) {
		// RC_REQUEST tags the request so that handleActivityResult can recognize its result.
		mHelper.launchPurchaseFlow(this, productId, RC_REQUEST, mPurchaseFinishedListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}

		// Runs whether or not the helper handled the result, so the proxy closes after every flow.
		EndActivity();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the checks so that the early EndActivity calls clear it again.
		currentActivity = this;

		Log.d(TAG, "Proxy state");

		if (mHelper == null) {
			Log.e(TAG, "No helper");
			EndActivity();
			return;
		}

		// try to lanch purchase flow
		if (!getIntent().hasExtra("productId")) {
			Log.e(TAG, "No product ID");
			EndActivity();
			return;
		}

		LanchPurchaseFlow(getIntent().getStringExtra("productId"));
	}
}
