/*
 * Talks to the billing service through a bound interface. startSetup binds the service and fills
 * mService, and every later call relies on that having succeeded. Purchases, inventory queries and
 * consumes share one async slot guarded by mAsyncLock: flagStartAsync claims it and throws if it
 * is taken. The slot is released either when the purchase result arrives or, for background work,
 * in postResult just before the listener is posted to the main thread. disposeWhenFinished defers
 * unbinding until the slot is free, and after that mDisposed suppresses any pending callbacks.
 */
package com.evrilio.plugin.support;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * In-app billing over the Play Store's billing service, API version 3, for in-app products.
 * One async operation runs at a time, and listeners are called on the main thread. Every purchase
 * is verified against the app's Base64 RSA public key (SHA1withRSA over the purchase JSON): an
 * unverified one is a failure.
 */
public class IabHelper {
    /**
     * The service's codes are zero or positive, and the helper's own codes run from -1001 to
     * -1007, so the two sets never clash.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /** The billing service answers at most this many products per details query. */
    private static final int SKU_DETAILS_BATCH = 20;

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

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper so postResult delivers listeners on the main thread even though the
     * queries run on their own threads.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards mAsyncOperation and mDisposeAfterAsync, which both the worker threads and the main
     * thread read and change.
     */
    private final Object mAsyncLock = new Object();
    private boolean mDebugLog = false;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Volatile because dispose can run on a worker thread through flagEndAsync while posted
     * callbacks read this flag on the main thread.
     */
    private volatile boolean mDisposed = false;
    /**
     * Set by disposeWhenFinished while an operation is running; flagEndAsync then performs the
     * dispose.
     */
    private boolean mDisposeAfterAsync = false;
    /** The async operation in progress, or null when there is none. */
    private String mAsyncOperation = null;
    /**
     * Request code of the open purchase screen; handleActivityResult matches incoming results
     * against it.
     */
    private int mRequestCode;
    /** Set while a purchase screen is open. */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context, so the binding is not tied to the Activity that created
        // the helper.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the billing service and checks that it supports in-app products. The listener gets
     * the outcome, at once when the service cannot be bound.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the interface is cleared; the connection object stays, so dispose still
                // unbinds it.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, and the setup listener is
                // then never called.
                if (mDisposed) {
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // asInterface gives null for a null binder, and that case is reported as
                    // billing unavailable instead of throwing.
                    int response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    // Any non-zero code from isBillingSupported becomes the result's response
                    // unchanged, so the listener sees the service's own reason.
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Billing v3 is not supported for in-app products.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                logDebug("Setup finished: " + result.getMessage());
                if (listener != null) {
                    listener.onIabSetupFinished(result);
                }
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When bindService returns false, the listener is told at once on the calling thread. The
        // connection is dropped so dispose does not try to unbind it.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            if (listener != null) {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                        "Billing service unavailable on device."));
            }
        }
    }

    /**
     * Opens the store's purchase screen for result. Its answer comes back through
     * handleActivityResult, which calls the listener.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
            throws IabAsyncInProgressException {
        // Claims the slot before calling the service, so a second purchase started while one is
        // pending throws IabAsyncInProgressException instead of opening another screen.
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            // Needs mService from a successful setup; the last argument is the developer payload,
            // left empty.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                // The slot stays held after the screen opens and is released only in
                // handleActivityResult.
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Both are stored before the screen starts, since handleActivityResult finds the
                // open purchase only through them.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy item " + sku + ".");
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        // On failure the slot is freed and the listener cleared before the listener runs, so the
        // listener may start another operation from inside its callback.
        mPurchaseListener = null;
        flagEndAsync();
        if (listener != null) {
            listener.onIabPurchaseFinished(failure, null);
        }
    }

    /**
     * Reads the purchase screen's answer. Returns false when the result is not the open
     * purchase's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or one arriving when no purchase is open, is left
        // for other plugins, and the slot stays as it was.
        if (mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared and released before the listener runs, so the same result cannot be handled
        // twice and the listener may start the next operation, such as a consume.
        mPurchaseListener = null;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // Cancellation is checked before missing data, so a cancel that comes with no data reports
        // -1005 rather than a bad response.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result.");
        } else {
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (!verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    // A parse failure after a successful verification reports a bad response,
                    // still with a null purchase.
                    purchase = new Purchase(purchaseData);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        logDebug("Purchase finished: " + result.getMessage());
        // The listener is called synchronously, on the thread that delivered the activity result.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * Reads the owned in-app purchases and, when querySkuDetails is set, the details of
     * moreItemSkus. Only in-app products are sold, so moreSubsSkus is not read.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
            List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // The slot is claimed on the calling thread, so a second query fails at once instead of
        // racing on a worker thread.
        flagStartAsync("refresh inventory");
        // The service calls block, so they run on a new thread and the listener is posted back to
        // the main thread.
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(inv);
                    // Product details are read only after the owned-items query succeeds; a
                    // failure there is returned without querying details.
                    if (result.isSuccess() && querySkuDetails) {
                        result = querySkuDetails(inv, moreItemSkus);
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                // inv goes to the listener even on failure and may hold purchases from pages read
                // before the error.
                postResult(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // A purchase with no token fails with -1007 without calling the service. One
                    // example is a purchase parsed from JSON that lacked purchaseToken.
                    if (TextUtils.isEmpty(purchase.getToken())) {
                        result = new IabResult(IABHELPER_MISSING_TOKEN, "Purchase is missing its token: " + purchase.getSku());
                    } else {
                        // The service's response code is passed through unchanged.
                        int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Consumed " + purchase.getSku() : "Error consuming " + purchase.getSku());
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
                }
                final IabResult finalResult = result;
                postResult(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Unbinds the billing service now, or once the async operation in progress ends. No listener
     * is called after that.
     */
    public void disposeWhenFinished() {
        // The check and the flag are both made under the lock that flagEndAsync takes. So either a
        // running operation sees the flag when it ends and disposes, or no operation is running
        // and dispose runs now.
        synchronized (mAsyncLock) {
            if (mAsyncOperation != null) {
                mDisposeAfterAsync = true;
                return;
            }
        }
        // Runs outside the lock, since no operation was running at the check.
        dispose();
    }

    private void dispose() {
        // Set first, so a connection or posted result that arrives during unbinding is ignored.
        mDisposed = true;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
        // Once the purchase listener is dropped, a later purchase result makes
        // handleActivityResult return false.
        mPurchaseListener = null;
    }

    private IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
        // Null asks for the first page; each answer may carry a token for the next page.
        String continueToken = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The two lists are parallel: the signature at index i covers the purchase data at
            // index i.
            if (purchaseDataList == null || signatureList == null) {
                return new IabResult(IABHELPER_BAD_RESPONSE, "Owned items answer lacks its lists.");
            }
            for (int i = 0; i < purchaseDataList.size(); i++) {
                // A single unverified item fails the whole query, and purchases already added stay
                // in inv.
                if (!verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                    return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned item.");
                }
                // Inventory keys purchases by product id, so a later purchase of the same product
                // replaces the earlier one.
                inv.addPurchase(new Purchase(purchaseDataList.get(i)));
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    private IabResult querySkuDetails(Inventory inv, List<String> skus) throws RemoteException, JSONException {
        // Null means no details were asked for. An empty list also succeeds, because the loop
        // below runs zero times.
        if (skus == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "No product details asked for.");
        }
        // Works in batches of at most SKU_DETAILS_BATCH. For 45 products the ranges are 0 to 20,
        // 20 to 40 and 40 to 45, which makes three service calls.
        for (int from = 0; from < skus.size(); from += SKU_DETAILS_BATCH) {
            Bundle query = new Bundle();
            // subList gives a view, so it is copied into a new ArrayList that the Bundle can hold.
            query.putStringArrayList("ITEM_ID_LIST",
                    new ArrayList<String>(skus.subList(from, Math.min(from + SKU_DETAILS_BATCH, skus.size()))));
            Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            int response = getResponseCode(details);
            ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
            if (response != BILLING_RESPONSE_RESULT_OK || detailsList == null) {
                // A non-OK code is passed on as it is, while an OK answer without DETAILS_LIST
                // becomes a bad response. Details from earlier batches stay in inv.
                return new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
                        "Error querying product details.");
            }
            for (String json : detailsList) {
                inv.addSkuDetails(new SkuDetails(json));
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Product details refresh successful.");
    }

    /**
     * True only when the key, the data and the signature are all given and the data's SHA1withRSA
     * signature verifies against the key.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // If any of the key, data or signature is missing, the purchase is refused without
        // attempting verification, and owned items at query time are refused the same way.
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase refused: key, data or signature missing.");
            return false;
        }
        try {
            // The key is decoded and rebuilt for every check. Base64.decode throws
            // IllegalArgumentException on bad input, and that is caught below.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the UTF-8 bytes of the exact JSON text, so the text must reach
            // this point unaltered.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return true;
            }
        } catch (GeneralSecurityException e) {
            Log.w(TAG, "Purchase refused: " + e);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Purchase refused: bad Base64.");
        }
        // Reached when a signature does not verify and after every caught exception.
        return false;
    }

    /** A missing code means success; the service gives it as an int or a long. */
    private static int getResponseCode(Bundle bundle) {
        // Reading the raw object lets both an Integer and a Long pass as a Number; any other type,
        // such as a String, counts as a bad response.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        return code instanceof Number ? ((Number) code).intValue() : IABHELPER_BAD_RESPONSE;
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        synchronized (mAsyncLock) {
            // The message names both operations, for example "Can't start consume: refresh
            // inventory is in progress."
            if (mAsyncOperation != null) {
                throw new IabAsyncInProgressException("Can't start " + operation + ": " + mAsyncOperation + " is in progress.");
            }
            mAsyncOperation = operation;
            logDebug("Starting " + operation);
        }
    }

    private void flagEndAsync() {
        synchronized (mAsyncLock) {
            logDebug("Ending " + mAsyncOperation);
            mAsyncOperation = null;
            // Disposal deferred by disposeWhenFinished happens here, on whichever thread ends the
            // operation.
            if (mDisposeAfterAsync) {
                dispose();
            }
        }
    }

    /** Ends the async operation, then calls back on the main thread unless disposed by then. */
    private void postResult(final Runnable callback) {
        // The slot is freed before posting, so a listener that starts a new operation when it runs
        // finds the slot free.
        flagEndAsync();
        mMainHandler.post(new Runnable() {
            public void run() {
                // mDisposed is read when the runnable runs, not when it was posted, so a dispose
                // in between drops the callback.
                if (!mDisposed) {
                    callback.run();
                }
            }
        });
    }

    private void logDebug(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }
}
