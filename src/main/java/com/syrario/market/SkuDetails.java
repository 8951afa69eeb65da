/*
 * Parses one entry of the service's DETAILS_LIST once, in the constructor, which throws
 * JSONException on malformed JSON; optString leaves missing fields as empty strings.
 */
package com.syrario.market;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, parsed from the JSON that the billing service returns.
 */
public class SkuDetails {
	String mSku;
	String mTitle;
	String mDescription;
	String mPrice;
	long mPriceAmountMicros;
	String mPriceCurrencyCode;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
		mPrice = o.optString("price");
		// A missing price_amount_micros gives 0. Micros are millionths of a unit: 990000 is 0.99
		// of price_currency_code.
		mPriceAmountMicros = o.optLong("price_amount_micros");
		mPriceCurrencyCode = o.optString("price_currency_code");
	}

	public String getSku() {
		return mSku;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getPrice() {
		return mPrice;
	}

	public long getPriceAmountMicros() {
		return mPriceAmountMicros;
	}

	public String getPriceCurrencyCode() {
		return mPriceCurrencyCode;
	}
}
