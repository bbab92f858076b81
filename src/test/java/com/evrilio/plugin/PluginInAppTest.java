/*
 * Robolectric tests for PluginInApp against the host's billing store, host.store, and the messages
 * the plugin sends to the game. answerPurchaseScreen answers a launched purchase screen and
 * returns false when none was launched, so tests use it both to answer and to assert that no
 * screen opened. The first inventory answer, PurchaseF, arrives after init asynchronously, so
 * tests wait for it with GameMessages.await and clear the messages afterwards, so later finds see
 * only the call under test.
 */
package com.evrilio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.evrilio.host.AppHost;
import com.evrilio.plugin.support.IabBroadcastReceiver;
import com.evrilio.plugin.support.IabHelper;
import com.evrilio.pluginmgr.PluginManager;
import com.evrilio.pluginmgr.ShadowPluginManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginInAppTest {
    private static final String INAPP = "PluginInApp";
    /** Not a usable key: nothing here can sign for the app's key. */
    private static final String INIT = "{\"Base64Key\":\"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA\","
            + "\"InAppCode\":[\"gem_100\",\"gem_500\",\"gem_999\"]}";
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
        GameMessages.clear();
    }

    private static void call(String callFunction, String code) {
        // Code is always sent, even as an empty string for PurchaseAgain.
        PluginManager.ReceiveMessageProcess(INAPP, "{\"CallFunction\":\"" + callFunction + "\",\"Code\":\"" + code + "\"}");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Inits, waits for the first inventory's answer, then forgets the messages. */
    private static void initAndSettle() throws Exception {
        PluginManager.init(INAPP, INIT);
        // Waiting here keeps the first inventory's PurchaseF from being mistaken later for the
        // answer to the call under test.
        assertNotNull(GameMessages.await("PurchaseF"));
        GameMessages.clear();
    }

    @Test
    public void initSendsInitAfterThenPricesThenNothingOwned() throws Exception {
        // An empty Base64Key must stop init before any message is sent.
        PluginManager.init(INAPP, "{\"Base64Key\":\"\"}");
        assertTrue(ShadowPluginManager.messages().isEmpty());

        PluginManager.init(INAPP, INIT);
        // InappInitAfter is already there once init returns, while PriceInfo is still missing
        // until the inventory answers.
        assertNotNull(GameMessages.find("InappInitAfter"));
        assertNull(GameMessages.find("PriceInfo"));
        JSONObject nothingOwned = GameMessages.await("PurchaseF");
        assertEquals(0, nothingOwned.getInt("errorCode"));
        assertEquals("", nothingOwned.getString("strErrorMessage"));

        JSONObject prices = GameMessages.find("PriceInfo");
        assertEquals(0, prices.getInt("errorCode"));
        JSONArray items = prices.getJSONArray("InAppDataInfo");
        // Three codes are asked for but two come back: gem_999 isn't in the store's catalogue,
        // which the later PurchaseF code 4 for it confirms, and getSkuDetails leaves it out.
        assertEquals(2, items.length());
        JSONObject gem100 = items.getJSONObject(0);
        assertEquals("gem_100", gem100.getString("InAppCode"));
        assertEquals("$0.99", gem100.getString("STRPrice"));
        assertEquals("100 Gems", gem100.getString("Title"));
        assertEquals("A pouch of 100 gems", gem100.getString("Desc"));
        assertEquals("gem_100", gem100.getString("Sku"));
        assertEquals("inapp", gem100.getString("Type"));
        assertEquals("USD", gem100.getString("Currency"));
        assertEquals("gem_500", items.getJSONObject(1).getString("InAppCode"));
    }

    @Test
    public void withoutBillingSetupFailsAndPurchaseSendsNothing() throws Exception {
        // With billing unsupported, setup fails and Purchase opens no screen; the one message
        // counted is all the game receives.
        host.store.setBillingSupported(false);
        PluginManager.init(INAPP, INIT);
        call("Purchase", "gem_100");
        idle();
        assertEquals(1, ShadowPluginManager.messages().size());
        assertFalse(host.store.answerPurchaseScreen(host.activity));

        host.store.setBillingSupported(true);
        // Billing supported again but the bind action now can't be bound, so setup fails again;
        // the count stays at one and no screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(PlayStoreBillingService.BIND_ACTION);
        call("Purchase", "gem_100");
        idle();
        assertEquals(1, ShadowPluginManager.messages().size());
        assertFalse(host.store.answerPurchaseScreen(host.activity));
    }

    @Test
    public void aCancelledOrUnknownPurchaseSendsPurchaseF() throws Exception {
        initAndSettle();
        call("Purchase", "gem_100");
        // The store answers unpaid by default, so the plugin sends PurchaseF with IabHelper's
        // user-cancelled code and message.
        assertTrue(host.store.answerPurchaseScreen(host.activity));
        JSONObject cancelled = GameMessages.find("PurchaseF");
        assertEquals(IabHelper.IABHELPER_USER_CANCELLED, cancelled.getInt("errorCode"));
        assertEquals("User canceled.", cancelled.getString("strErrorMessage"));

        GameMessages.clear();
        call("Purchase", "gem_999");
        // gem_999 isn't in the catalogue, so getBuyIntent answers RESULT_ITEM_UNAVAILABLE, 4,
        // which arrives as PurchaseF without any screen being opened.
        assertEquals(4, GameMessages.find("PurchaseF").getInt("errorCode"));
        assertFalse(host.store.answerPurchaseScreen(host.activity));
    }

    @Test
    public void aPaidPurchaseWithoutAValidSignatureIsRefusedAndNeverConsumed() throws Exception {
        initAndSettle();
        // From here the store records the item as owned with an empty signature, which can't pass
        // the check against INIT's key.
        host.store.answerPaid();
        call("Purchase", "gem_100");
        assertTrue(host.store.answerPurchaseScreen(host.activity));
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, GameMessages.find("PurchaseF").getInt("errorCode"));

        GameMessages.clear();
        // PurchaseAgain reads the inventory, finds the owned purchase, and must refuse it for the
        // same reason, so no PurchaseS is ever sent.
        call("PurchaseAgain", "");
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, GameMessages.await("PurchaseF").getInt("errorCode"));
        assertNull(GameMessages.find("PurchaseS"));
    }

    @Test
    public void purchaseBeforeAnyHelperIsReadySetsOneUpAndLaunchesFromIt() throws Exception {
        // No init ran: the first Purchase opens no screen straight away, but after idle a helper
        // has been set up and the screen is open.
        call("Purchase", "gem_100");
        assertFalse(host.store.answerPurchaseScreen(host.activity));
        idle();
        assertTrue(host.store.answerPurchaseScreen(host.activity));
        assertEquals(IabHelper.IABHELPER_USER_CANCELLED, GameMessages.find("PurchaseF").getInt("errorCode"));
    }

    @Test
    public void theBroadcastAndPurchaseAgainQueryTheInventoryOnlyAfterSetup() throws Exception {
        // Before any setup, neither PurchaseAgain nor the IabBroadcastReceiver action may send a
        // message.
        call("PurchaseAgain", "");
        host.activity.sendBroadcast(new Intent(IabBroadcastReceiver.ACTION));
        idle();
        assertTrue(ShadowPluginManager.messages().isEmpty());

        initAndSettle();
        call("PurchaseAgain", "");
        // After setup both answer with the empty inventory, errorCode 0.
        assertEquals(0, GameMessages.await("PurchaseF").getInt("errorCode"));
        GameMessages.clear();
        host.activity.sendBroadcast(new Intent(IabBroadcastReceiver.ACTION));
        assertEquals(0, GameMessages.await("PurchaseF").getInt("errorCode"));
    }

    private static int iabReceivers() {
        // Counts the registered receivers whose filter matches the IabBroadcastReceiver action.
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(IabBroadcastReceiver.ACTION)).size();
    }

    @Test
    public void onDestroyUnregistersTheReceiverAndUnbindsTheStore() throws Exception {
        initAndSettle();
        assertEquals(1, iabReceivers());
        // Destroying the activity must unregister that receiver and unbind the one store
        // connection.
        host.controller.pause().stop().destroy();
        assertEquals(0, iabReceivers());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
