/*
 * Caches store product details and owned purchases, each keyed by SKU, and turns them into JSON
 * arrays for Unity. The package-private constructor and add methods let only same-package code
 * fill it; adding a second entry with the same SKU replaces the first.
 */
package com.syrario.market;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Inventory {
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	Inventory() {
		super();
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
	void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}

	public void erasePurchase(String sku)
	{
		// Removing a SKU that is not present does nothing.
		if (mPurchaseMap.containsKey(sku))
			mPurchaseMap.remove(sku);
	}
	
	List<String> getAllOwnedSkus() {
		return new ArrayList<String>(mPurchaseMap.keySet());
	}

	/**
	 * Keeps only purchases whose item type matches exactly; an empty list comes back when none
	 * match.
	 */
	List<String> getAllOwnedSkus(String itemType) {
		List<String> result = new ArrayList<String>();
		for (Purchase p : mPurchaseMap.values()) {
			if (p.getItemType().equals(itemType)) result.add(p.getSku());
		}
		return result;
	}

	List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}

	
	/**
	 * Array order follows HashMap iteration, so it is not guaranteed to be stable.
	 */
	public JSONArray getJSONPurchases() throws JSONException
	{
		JSONArray array = new JSONArray();
		for (Purchase p : mPurchaseMap.values())
		{
			array.put(p.toJson());
		}
		return array;
	}
	
	public JSONArray getJSONSKUInfo() throws JSONException
	{
		JSONArray array = new JSONArray();
		for (SkuDetails p : mSkuMap.values())
		{
			JSONObject json = new JSONObject();
			json.put("id", p.getSku());
			json.put("title", p.getTitle());
			json.put("description", p.getDescription());
			json.put("price_amount_micros", p.getPriceAmountMicros());
			json.put("currencyCode", p.getPriceCurrencyCode());
			json.put("price", p.getPrice());
			// Both price and formattedPrice carry the same getPrice value.
			json.put("formattedPrice", p.getPrice());
			array.put(json);
		}
		return array;
	}
	
	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public boolean hasDetails(String sku) {
		return mSkuMap.containsKey(sku);
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

}
