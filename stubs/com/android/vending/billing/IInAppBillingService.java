/*
 * PlayStandIn answers the billing calls in-process from its products and purchases maps.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for Play's in-app billing service (API 3), a host: the interface that the plug-in calls,
 * and PlayStandIn, which answers it in the same process.
 */
public interface IInAppBillingService
{
	int isBillingSupported(int apiVersion, String packageName, String type);

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle);

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws Exception;

	abstract class Stub extends Binder implements IInAppBillingService
	{
		public static IInAppBillingService asInterface(IBinder binder)
		{
			return (IInAppBillingService) binder;
		}
	}

	// Answers unpaid unless a test puts a purchase in purchases (purchase JSON to signature).
	class PlayStandIn extends Stub
	{
		public final Map<String, String> products = new LinkedHashMap<String, String>();
		public final Map<String, String> purchases = new LinkedHashMap<String, String>();
		private final Context context;

		public PlayStandIn(Context context)
		{
			this.context = context;
		}

		public int isBillingSupported(int apiVersion, String packageName, String type)
		{
			return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
		}

		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
		{
			ArrayList<String> details = new ArrayList<String>();
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
				if (products.containsKey(sku))
					details.add(products.get(sku));
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("DETAILS_LIST", details);
			return bundle;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
		{
			Bundle bundle = new Bundle();
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, new Intent("com.android.vending.billing.PURCHASE"), 0));
			return bundle;
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			// The bundles here carry no RESPONSE_CODE (getInt then reads 0) and no continuation
			// token, unlike Play's service, which sets RESPONSE_CODE in each.
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(purchases.keySet()));
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(purchases.values()));
			return bundle;
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws Exception
		{
			for (String json : purchases.keySet())
				if (new JSONObject(json).getString("purchaseToken").equals(purchaseToken))
				{
					purchases.remove(json);
					return 0;
				}
			return 8; // ITEM_NOT_OWNED
		}
	}
}
