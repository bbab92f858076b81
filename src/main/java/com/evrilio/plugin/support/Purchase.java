/*
 * Keeps three fields from the purchase JSON. optString turns a missing field into an empty string
 * rather than an error, so only text that is not a JSON object throws.
 */
package com.evrilio.plugin.support;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it in its purchase JSON. IabHelper builds one only
 * after that JSON is verified against the app's key.
 */
public class Purchase {
    private final String mOrderId;
    private final String mSku;
    private final String mToken;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mOrderId = json.optString("orderId");
        mSku = json.optString("productId");
        // consumeAsync refuses a purchase whose token is empty.
        mToken = json.optString("purchaseToken");
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }
}
