/*
 * Stand-in for the Play Store's billing service (the store can't be had here): a Binder that
 * implements IInAppBillingService, API version 3, over an in-memory product catalogue that the
 * host fills and the purchases the user owns. Its purchase screen answers unpaid (cancelled); only
 * a test's own call to answerPaid makes it answer paid, and even then it cannot sign the purchase,
 * so the app's check refuses it.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Application mApplication;
    private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<String, JSONObject>();
    /** The user's purchases by sku. */
    private final Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>();
    private boolean mBillingSupported = true;
    private boolean mAnswersPaid = false;
    private int mOrderCount = 0;

    private PlayStoreBillingService(Application application) {
        mApplication = application;
    }

    /** Makes this store the service that binding the billing action reaches. */
    public static PlayStoreBillingService install(Application application) {
        PlayStoreBillingService store = new PlayStoreBillingService(application);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND_ACTION).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        return store;
    }

    public synchronized void addProduct(String sku, String price, String title, String description, String currency)
            throws JSONException {
        JSONObject details = new JSONObject();
        details.put("productId", sku);
        details.put("type", "inapp");
        details.put("price", price);
        details.put("price_currency_code", currency);
        details.put("title", title);
        details.put("description", description);
        mCatalogue.put(sku, details);
    }

    public synchronized void setBillingSupported(boolean supported) {
        mBillingSupported = supported;
    }

    /** For a test's own call only: the purchase screen answers paid from now on. */
    public synchronized void answerPaid() {
        mAnswersPaid = true;
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        // The real Play Store service also supports subscriptions and later API versions; this
        // stub answers BILLING_UNAVAILABLE for any type but inapp and any version but 3.
        return mBillingSupported && apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mCatalogue.containsKey(sku)) {
                details.add(mCatalogue.get(sku).toString());
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!mCatalogue.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        } else if (mOwned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
        } else {
            Intent screen = new Intent(PURCHASE_SCREEN).putExtra("sku", sku).putExtra("packageName", packageName);
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mApplication, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> purchases = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, JSONObject> owned : mOwned.entrySet()) {
            skus.add(owned.getKey());
            purchases.add(owned.getValue().toString());
            // Signatures are always empty here, whereas the Play Store signs each purchase's data
            // with the key pair whose public half the app holds, so the app's signature check
            // fails.
            signatures.add("");
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Iterator<JSONObject> owned = mOwned.values().iterator(); owned.hasNext(); ) {
            if (owned.next().optString("purchaseToken").equals(purchaseToken)) {
                owned.remove();
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    /**
     * Answers the purchase screen that the activity opened, through its onActivityResult: returns
     * false when none is open. A paid answer makes the item owned, with no signature.
     */
    public boolean answerPurchaseScreen(Activity activity) throws JSONException {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        if (screen == null || !PURCHASE_SCREEN.equals(screen.intent.getAction())) {
            return false;
        }
        Intent data = new Intent();
        int resultCode = Activity.RESULT_CANCELED;
        synchronized (this) {
            if (!mAnswersPaid) {
                data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            } else {
                // The purchase data leaves out developerPayload, which the real service echoes
                // back from getBuyIntent, and carries the same empty signature.
                JSONObject purchase = new JSONObject();
                purchase.put("orderId", "GPA.0000-" + (++mOrderCount));
                purchase.put("packageName", screen.intent.getStringExtra("packageName"));
                purchase.put("productId", screen.intent.getStringExtra("sku"));
                purchase.put("purchaseTime", System.currentTimeMillis());
                purchase.put("purchaseState", 0);
                purchase.put("purchaseToken", UUID.randomUUID().toString());
                mOwned.put(screen.intent.getStringExtra("sku"), purchase);
                data.putExtra("RESPONSE_CODE", RESULT_OK);
                data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
                data.putExtra("INAPP_DATA_SIGNATURE", "");
                resultCode = Activity.RESULT_OK;
            }
        }
        shadowOf(activity).callOnActivityResult(screen.requestCode, resultCode, data);
        return true;
    }
}
