/*
 * Wraps Play's in-app billing service for one app: startSetup binds the service, and every other
 * call goes through the bound mService that onServiceConnected stores. A purchase is split across
 * two calls: launchPurchaseFlow records the request code and listener and opens Play's buy screen,
 * and handleActivityResult later checks the result's signature and reports it to that listener.
 * Inventory and consume calls run on their own threads and post their results to the main looper.
 * Purchases reach listeners or the inventory only after verifyPurchase has run on them.
 */
package com.syrario.market;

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
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Speaks Play's in-app billing API version 3 through the bound IInAppBillingService. Every
 * purchase's signature is checked against the public key before it is reported or stored.
 */
public class IabHelper {
	static final String TAG = "SyraRioIabHelper";
	static final String ITEM_TYPE_INAPP = "inapp";
	// Billing response 0 is OK; the helper's own errors are negative.
	static final int ERROR = -1000;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Background threads post their listener calls through this handler, so query and consume
	 * listeners always run on the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Set by launchPurchaseFlow and read by handleActivityResult, so only the most recent purchase
	 * flow can be matched and reported.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * mService stays null until onServiceConnected runs, so calls made before then end in their
	 * own catch blocks with ERROR.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				try {
					// The code asks for API 3 and type inapp and passes Play's answer through
					// unchanged, so setup counts as successful only when Play answers 0.
					int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
					listener.onIabSetupFinished(new IabResult(response, "Billing v3 support: " + response));
				} catch (Exception e) {
					listener.onIabSetupFinished(new IabResult(ERROR, "Setup failed: " + e));
				}
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When the bind is refused, mServiceConn is cleared so that dispose does not unbind it,
		// and response 3 is reported at once on the caller's thread.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		try {
			// An empty developer payload is sent; a nonzero RESPONSE_CODE stops the flow before
			// any screen opens.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != 0) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Play's answer arrives in act's onActivityResult under requestCode, which must then
			// be passed to handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(ERROR, "Purchase flow failed: " + e), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false for other request codes lets the activity handle its own results.
		if (requestCode != mRequestCode)
			return false;
		// A cancelled screen can return no intent; an empty one makes the reads below give null
		// and the default code 0.
		if (data == null)
			data = new Intent();
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		int response = data.getIntExtra("RESPONSE_CODE", 0);
		if (mDebugLog)
			Log.d(TAG, "Purchase result " + resultCode + ", response " + response + ", data " + purchaseData);

		// Any result code other than RESULT_OK reports this cancel result, and the listener gets a
		// null purchase.
		IabResult result = new IabResult(ERROR, "User canceled.");
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_OK) {
			try {
				// The Purchase is parsed before the signature check, so a failed check still hands
				// the listener the purchase and its sku. If parsing throws, a response of 0 is
				// reported as ERROR and a nonzero response is kept.
				purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
				result = verifyPurchase(purchaseData, dataSignature) ? new IabResult(response, "Purchase response " + response)
						: new IabResult(ERROR, "Signature verification failed for sku " + purchase.getSku());
			} catch (Exception e) {
				result = new IabResult(response == 0 ? ERROR : response, "Problem purchasing item.");
			}
		}
		mPurchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// If a step throws, the listener still gets inv with whatever was added before the
				// failure.
				IabResult result = new IabResult(0, "Inventory refreshed.");
				final Inventory inv = new Inventory();
				try {
					queryPurchases(inv);
					if (querySkuDetails)
						querySkuDetails(inv, moreSkus);
				} catch (Exception e) {
					result = new IabResult(ERROR, "Inventory refresh failed: " + e);
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	// Purchases whose signature fails the check are left out.
	void queryPurchases(Inventory inv) throws Exception {
		String continueToken = null;
		// The first page is requested with a null token, and the loop stops when Play returns no
		// continuation token.
		do {
			Bundle owned = check(mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken));
			ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The data and signature lists are parallel, so index i pairs each purchase with its
			// own signature.
			for (int i = 0; i < purchaseDataList.size(); i++) {
				if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i)))
					inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i)));
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continueToken != null);
	}

	void querySkuDetails(Inventory inv, List<String> moreSkus) throws Exception {
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
		Bundle skuDetails = check(mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus));
		for (String json : skuDetails.getStringArrayList("DETAILS_LIST"))
			inv.addSkuDetails(new SkuDetails(json));
	}

	/**
	 * A bundle without RESPONSE_CODE reads as 0 and passes; any other code becomes an exception,
	 * which the async callers report as ERROR.
	 */
	static Bundle check(Bundle response) throws Exception {
		if (response.getInt("RESPONSE_CODE") != 0)
			throw new Exception("Billing response " + response.getInt("RESPONSE_CODE"));
		return response;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					// The token comes from the purchaseToken field of the purchase JSON.
					int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.mToken);
					result = new IabResult(response, "Consume response " + response + " for sku " + purchase.getSku());
				} catch (Exception e) {
					result = new IabResult(ERROR, "Error consuming sku " + purchase.getSku() + ": " + e);
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	// SHA1withRSA over the purchase JSON, with the X.509 public key given in base64.
	boolean verifyPurchase(String signedData, String signature) {
		// The key is decoded again on each call. Any exception, including bad base64, a bad key or
		// a null signature, gives false and logs the data.
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// getBytes uses the platform's default charset, so the bytes checked are the JSON as
			// encoded on the device.
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.w(TAG, "Purchase signature check failed: " + signedData);
			return false;
		}
	}
}
