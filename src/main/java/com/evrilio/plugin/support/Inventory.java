/*
 * Filled by IabHelper's query threads through the package-private add methods and then handed to
 * the listener, so code outside the package can only read it. Both maps are keyed by product id,
 * and a lookup for an unknown id gives null or false.
 */
package com.evrilio.plugin.support;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: the verified purchases the user owns and, when asked for, the
 * details of products.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        // A later purchase with the same product id replaces the earlier one.
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
