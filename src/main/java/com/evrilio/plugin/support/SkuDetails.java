/*
 * Reads one product's details object and keeps each field as text, including the price, which is
 * not parsed to a number. Missing fields become empty strings through optString. Only text that is
 * not a JSON object throws JSONException, which IabHelper's inventory query reports as a bad
 * response.
 */
package com.evrilio.plugin.support;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details from the billing service's DETAILS_LIST JSON.
 */
public class SkuDetails {
    private final String mSku;
    private final String mType;
    private final String mPrice;
    private final String mPriceCurrencyCode;
    private final String mTitle;
    private final String mDescription;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject json = new JSONObject(jsonSkuDetails);
        // The product id is the key Inventory files these details under.
        mSku = json.optString("productId");
        mType = json.optString("type");
        mPrice = json.optString("price");
        mPriceCurrencyCode = json.optString("price_currency_code");
        mTitle = json.optString("title");
        mDescription = json.optString("description");
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mType;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }
}
