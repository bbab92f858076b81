/*
 * Drives an in-app billing helper and reports each outcome to native code as a JSON string passed
 * to PluginManager.nativeOnMessageResult, keyed by CallFunctionKey. init reads the key and product
 * codes, then starts helper setup. If setup succeeds, it registers a broadcast receiver and
 * queries the inventory. The inventory callback posts a PriceInfo message and consumes the first
 * configured item the user owns. Purchase launches the purchase flow, and a successful purchase is
 * consumed after a one-second delay. A successful consume reports PurchaseS; every failure path
 * reports PurchaseF through sendErrorMessage. The callbacks share mHelper, mPurchaseLogin,
 * mRequestedCode and inappCodelist.
 */
package com.evrilio.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.evrilio.plugin.support.IabBroadcastReceiver;
import com.evrilio.plugin.support.IabHelper;
import com.evrilio.plugin.support.IabResult;
import com.evrilio.plugin.support.Inventory;
import com.evrilio.plugin.support.Purchase;
import com.evrilio.plugin.support.SkuDetails;
import com.evrilio.pluginmgr.PluginManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginInApp implements PluginListener, IabBroadcastReceiver.IabBroadcastListener {
    /**
     * Passed to the helper's enableDebugLogging each time a helper is built.
     */
    boolean isDebug = false;
    Context _context;

    public IabHelper mHelper = null;
    IabBroadcastReceiver mBroadcastReceiver;

    /**
     * Request code handed to launchPurchaseFlow, so the matching result comes back through
     * onActivityResult.
     */
    final static int RC_REQUEST = 10003;
    /**
     * Becomes true only after a helper setup succeeds; it gates onActivityResult, the direct path
     * in Purchase, and PurchaseAgain.
     */
    boolean mPurchaseLogin = false;
    /**
     * Set in the lazy-setup path of Purchase and cleared after a successful consume.
     */
    String mPurchaseCode = "";
    /**
     * Code from the latest Purchase call, echoed as PurchaseCode in the PurchaseS message and then
     * reset to "".
     */
    String mRequestedCode = "";
    /**
     * Set only by the setup started in init; once true, every successful inventory query posts
     * PriceInfo.
     */
    boolean mPurchasePrice = false;
    /**
     * Null until init fills it; the inventory callback walks it for prices and owned items.
     */
    List<String> inappCodelist = null;
    /**
     * Kept so that Purchase can build a new helper when none is ready.
     */
    String base64Key = "";

    public PluginInApp(Context c) {
        _context = c;
    }

    /**
     * Only stores the context; the JSON overload calls it first.
     */
    public void init(Context context) {
        _context = context;
    }


    @Override
    public void init(Context context, String strJson) {
        init(context);
        try {
            JSONObject json = new JSONObject(strJson);
            base64Key = json.optString("Base64Key");
            mHelper = new IabHelper(context, base64Key);

            if (mHelper != null) {
                mHelper.enableDebugLogging(isDebug);
            }
            inappCodelist=new ArrayList<String>();
            // If InAppCode is missing, array is null and length() throws; the general catch below
            // logs it, so setup never starts and InappInitAfter is not sent.
            JSONArray array=json.optJSONArray("InAppCode");
            for(int i=0;i<array.length();i++)
            {
                inappCodelist.add(array.getString(i));
            }

            // Setup runs asynchronously; a failed setup leaves mPurchaseLogin false and reports
            // nothing.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        mPurchasePrice = true;
                        mPurchaseLogin = true;
                        // The receiver calls back into receivedBroadcast, which queries the
                        // inventory again.
                        mBroadcastReceiver = new IabBroadcastReceiver(PluginInApp.this);
                        _context.registerReceiver(mBroadcastReceiver, new IntentFilter(IabBroadcastReceiver.ACTION));
                        try {
                            // Asks for details of the configured codes, so the inventory callback
                            // can read prices.
                            mHelper.queryInventoryAsync(true, inappCodelist, null, mGotInventoryListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            // If another async operation is running, the query is skipped and only
                            // logged.
                            e.printStackTrace();
                        }
                    }
                }
            });
            Log.d("Inapp", "Init Inapp Android");
            // Sent as soon as setup has started, not when it finishes, so the message does not
            // mean setup succeeded.
            JSONObject json_send = new JSONObject();
            try{
                json_send.put("CallFunctionKey","InappInitAfter");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            PluginManager.nativeOnMessageResult(json_send.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {


    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {
        // The receiver exists only after a successful setup, which is why the null check guards
        // the unregister call.
        if (mBroadcastReceiver != null) {
            _context.unregisterReceiver(mBroadcastReceiver);
        }
        Log.d("PluginInapp", "Destroying helper.");
        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            // Clearing the helper makes later calls that check for null skip their billing work.
            mHelper = null;
        }
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result = false;
        try {
            // Before login, or when the helper throws, the result stays false, which reports the
            // activity result as not handled.
            if (mHelper != null && mPurchaseLogin) {
                result = mHelper.handleActivityResult(requestCode, resultCode, data);
            }

        }catch (Exception e){

        }
        return result;
    }

    @Override
    public String getSDKVersion() {
        return null;
    }

    @Override
    public void ReceiveMessageProcess(String strData) {
        try {
            JSONObject json = new JSONObject(strData);
            String callFunc = json.optString("CallFunction");
            if (callFunc != null) {

                // Any other CallFunction value is ignored.
                if (callFunc.equals("Purchase")) {
                    String code = json.optString("Code");
                    Purchase(code);
                } else if (callFunc.equals("PurchaseAgain")) {
                    PurchaseAgain();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    @Override
    public void ReceiveMessageFastProcess(byte[] data) {

    }

    @Override
    public boolean ReceiveMessageProcessBool(String strData) {
        return false;
    }

    @Override
    public String ReceiveMessageProcessString(String strData) {
        return null;
    }

    @Override
    public int ReceiveMessageProcessInt(String strData) {
        return 0;
    }

    @Override
    public String getName() {
        return null;
    }

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            // Is it a failure?
            if (result.isFailure()) {
                // Reports PurchaseF with the helper's response code and message, and skips prices
                // and consumption.
                sendErrorMessage(result.getResponse(), result.getMessage());
                return;
            }

            // Report price info for the configured items
            if (mPurchasePrice) {
                JSONObject json_send = new JSONObject();
                try {
                    json_send.put("CallFunctionKey", "PriceInfo");
                    json_send.put("errorCode", 0);
                    JSONArray json_array = new JSONArray();
                    for (int i = 0; i < inappCodelist.size(); i++) {
                        SkuDetails detail = inv.getSkuDetails(inappCodelist.get(i));
                        if (detail != null) {
                            JSONObject json_data = new JSONObject();
                            json_data.put("InAppCode", inappCodelist.get(i));
                            json_data.put("STRPrice", detail.getPrice());
                            json_data.put("Title", detail.getTitle());
                            json_data.put("Desc", detail.getDescription());
                            json_data.put("Sku", detail.getSku());
                            json_data.put("Type", detail.getType());
                            json_data.put("Currency", detail.getPriceCurrencyCode());
                            json_array.put(json_data);
                        }
                    }

                    json_send.put("InAppDataInfo", json_array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PluginManager.nativeOnMessageResult(json_send.toString());
            }

            // consume the first owned item, if any
            for (int i = 0; i < inappCodelist.size(); i++) {
                if (inv.hasPurchase(inappCodelist.get(i))) {
                    try {
                        mHelper.consumeAsync(inv.getPurchase(inappCodelist.get(i)), mConsumeFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                    return;
                }

            }
            // Reached when no configured item is owned, and sends PurchaseF with errorCode 0 and
            // an empty message.
            sendErrorMessage(0, "");

        }

    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result, final Purchase info) {
            // Is it a failure?
            if (result.isFailure()) {
                // A cancelled or failed purchase reports PurchaseF, and nothing is consumed.
                sendErrorMessage(result.getResponse(), result.getMessage());
                return;
            }
            // Waits one second on a new thread, then runs consumeAsync on the UI thread; the cast
            // requires the context to be an Activity.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }

                    ((Activity) _context).runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                mHelper.consumeAsync(info, mConsumeFinishedListener);
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
            }).start();
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // mRequestedCode is "" when the consume came from an inventory query with no Purchase
        // since the last success; a failure sends PurchaseF with errorCode 1.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
                JSONObject json_send = new JSONObject();
                try {
                    json_send.put("CallFunctionKey", "PurchaseS");
                    json_send.put("errorCode", 0);
                    json_send.put("PurchaseCode", mRequestedCode);
                    json_send.put("Sku", purchase.getSku());
                    json_send.put("OrderID", purchase.getOrderId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PluginManager.nativeOnMessageResult(json_send.toString());
                mPurchaseCode = "";
                mRequestedCode = "";
            } else {
                sendErrorMessage(1, "Failed");
            }
        }
    };

    /**
     * With a ready helper, it launches the flow directly; otherwise it builds a new helper from
     * base64Key and launches after setup succeeds. That path neither registers the receiver nor
     * sets mPurchasePrice.
     */
    public void Purchase(final String code) {
        mRequestedCode = code;
        if (mHelper != null && mPurchaseLogin) {
            try {
                mHelper.launchPurchaseFlow((Activity) _context, code, RC_REQUEST, mPurchaseFinishedListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mHelper = new IabHelper(_context, base64Key);
            if (mHelper != null) {
                mHelper.enableDebugLogging(isDebug);
            }
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        mPurchaseCode = code;
                        mPurchaseLogin = true;
                        try {
                            mHelper.launchPurchaseFlow((Activity) _context, code, RC_REQUEST, mPurchaseFinishedListener);
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs the inventory callback again, which may post PriceInfo and consume one owned item; it
     * does nothing before login.
     */
    public void PurchaseAgain() {
        try {
            if (mHelper != null && mPurchaseLogin) {
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Every failure message has this shape: PurchaseF with errorCode and strErrorMessage.
     */
    public void sendErrorMessage(int code, String message) {
        JSONObject json_send = new JSONObject();
        try {
            json_send.put("CallFunctionKey", "PurchaseF");
            json_send.put("errorCode", code);
            json_send.put("strErrorMessage", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PluginManager.nativeOnMessageResult(json_send.toString());
    }

    /**
     * Listener method called by IabBroadcastReceiver; any exception, including a null helper after
     * onDestroy, is logged through complain.
     */
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        Log.d("PluginInApp", "Received broadcast notification. Querying inventory.");
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (Exception e) {
            complain("Error querying inventory. Another async operation in progress.");
        }
    }

    // logs an error message
    void complain(String message) {
        Log.e("PluginInApp", "**** PluginInApp Error: " + message);
    }
}
