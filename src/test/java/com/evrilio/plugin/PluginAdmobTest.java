/*
 * Robolectric tests that drive the PluginAdmob plugin through PluginManager's string messages and
 * check the effect in three places: the AdViews under the activity's content frame, the lines the
 * ad classes log under the tags AdView and InterstitialAd, and the messages GameMessages reads.
 * Each test starts a fresh AppHost and clears the messages. The tests expect ad loads to finish
 * only once the main looper is idled, so they idle between a request and any check that needs the
 * load done. INIT names the three unit ids that the view lookups and log lines use.
 */
package com.evrilio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.evrilio.host.AppHost;
import com.evrilio.pluginmgr.PluginManager;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginAdmobTest {
    private static final String ADMOB = "PluginAdmob";
    /**
     * Unit ids "middle", "bottom" and "interstitial" reappear in the logged lines, such as "load
     * bottom" for Bottom_Key.
     */
    private static final String INIT = "{\"Param\":{\"Key\":\"middle\",\"Bottom_Key\":\"bottom\",\"Interstitial_key\":\"interstitial\"}}";
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
        GameMessages.clear();
    }

    /**
     * Builds the JSON by concatenation, so callFunction must not contain quotes or backslashes.
     */
    private static void call(String callFunction) {
        PluginManager.ReceiveMessageProcess(ADMOB, "{\"CallFunction\":\"" + callFunction + "\"}");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean interstitialReady() {
        return PluginManager.ReceiveMessageProcessBool(ADMOB, "{\"CallFunction\":\"isInterstitialReady\"}");
    }

    /** How often the stand-ins logged this, such as "load bottom". */
    private static int logged(String tag, String message) {
        // ShadowLog keeps everything logged since the test began, so a unit loaded by init and
        // again by a request counts 2; only exact whole-message matches count.
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) {
                count++;
            }
        }
        return count;
    }

    private AdView adView(String unitId) {
        // Searches from the activity's content frame, so a view removed from the hierarchy is no
        // longer found and the result is null.
        return find((ViewGroup) host.activity.findViewById(android.R.id.content), unitId);
    }

    /**
     * Depth-first: a matching AdView is returned before its siblings' subtrees are searched, and
     * unitId.equals means a view whose unit id is null never matches.
     */
    private static AdView find(ViewGroup group, String unitId) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof AdView && unitId.equals(((AdView) child).getAdUnitId())) {
                return (AdView) child;
            }
            AdView found = child instanceof ViewGroup ? find((ViewGroup) child, unitId) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void initAddsBothHiddenAdViewsAndStartsTheInterstitial() throws Exception {
        // An init with no Param must neither send AdmobInitAfter nor add an AdView with an empty
        // unit id.
        PluginManager.init(ADMOB, "{}");
        assertNull(GameMessages.find("AdmobInitAfter"));
        assertNull(adView(""));

        PluginManager.init(ADMOB, INIT);
        assertNotNull(GameMessages.find("AdmobInitAfter"));
        assertEquals(View.GONE, adView("middle").getVisibility());
        assertEquals(View.GONE, adView("bottom").getVisibility());
        // Init starts exactly one interstitial load, but it reports ready only after idle lets
        // that load finish.
        assertEquals(1, logged("InterstitialAd", "load interstitial"));
        assertFalse(interstitialReady());
        idle();
        assertTrue(interstitialReady());
    }

    @Test
    public void bottomAdShowsOnceLoadedAndStaysHiddenAfterHide() {
        PluginManager.init(ADMOB, INIT);
        // Showing before the bottom ad has loaded leaves it GONE; idle finishes the load and the
        // view then becomes visible.
        call("showBottomAd");
        assertEquals(View.GONE, adView("bottom").getVisibility());
        idle();
        assertEquals(View.VISIBLE, adView("bottom").getVisibility());

        // After hide, a new requestAd and its finished load must not bring the view back; only a
        // fresh showBottomAd does, and at once, since the ad is already loaded.
        call("hideBottomAd");
        call("requestAd");
        idle();
        assertEquals(View.GONE, adView("bottom").getVisibility());
        call("showBottomAd");
        assertEquals(View.VISIBLE, adView("bottom").getVisibility());
    }

    @Test
    public void requestsLoadTheBannerTheMiddleViewAndTheInterstitialAgain() {
        PluginManager.init(ADMOB, INIT);
        call("requestAd");
        call("requestMiddleAd");
        call("preloadInterstitialAd");
        // Each count is 2: one load from init plus one from the matching request call.
        assertEquals(2, logged("AdView", "load bottom"));
        assertEquals(2, logged("AdView", "load middle"));
        assertEquals(2, logged("InterstitialAd", "load interstitial"));
    }

    @Test
    public void aMiddleViewLeftThroughATapIsBuiltAgainOnRequest() {
        PluginManager.init(ADMOB, INIT);
        // The test expects a click on the middle view to destroy it; requestMiddleAd must then
        // build and load it again, the second "load middle".
        adView("middle").performClick();
        assertEquals(1, logged("AdView", "destroy middle"));
        call("requestMiddleAd");
        assertEquals(2, logged("AdView", "load middle"));
    }

    @Test
    public void showInterstitialSendsCloseAfterTheAdClosesOrAtOnceWhenNotLoaded() throws Exception {
        PluginManager.init(ADMOB, INIT);
        idle();
        // After idle the interstitial is loaded, so the first show logs once; the second call
        // finds none loaded, logs no show and starts a second load instead.
        call("showInterstitialAd");
        assertEquals(1, logged("InterstitialAd", "show interstitial"));
        call("showInterstitialAd");
        assertEquals(1, logged("InterstitialAd", "show interstitial"));
        assertEquals(2, logged("InterstitialAd", "load interstitial"));
        assertNull(GameMessages.find("ADMOB_Interstitial_Close"));
        // Neither close is sent before idle; after it both arrive, one for the closed ad and one
        // for the show that had nothing loaded, and the reload after closing makes three loads.
        idle();
        assertEquals(2, GameMessages.count("ADMOB_Interstitial_Close"));
        assertEquals(3, logged("InterstitialAd", "load interstitial"));
    }

    @Test
    public void isInterstitialReadyAnswersAsAMessageAndAsABoolean() throws Exception {
        PluginManager.init(ADMOB, INIT);
        // The message form answers in a message keyed isInterstitialReady with a boolean Value,
        // false before the load finishes and true after idle.
        call("isInterstitialReady");
        assertFalse(GameMessages.find("isInterstitialReady").getBoolean("Value"));
        idle();
        call("isInterstitialReady");
        assertTrue(GameMessages.find("isInterstitialReady").getBoolean("Value"));
        assertTrue(interstitialReady());
        // A call this plugin doesn't know, such as isVideoADReady, answers false through the
        // boolean form.
        assertFalse(PluginManager.ReceiveMessageProcessBool(ADMOB, "{\"CallFunction\":\"isVideoADReady\"}"));
    }

    @Test
    public void theActivitysLifecycleReachesBothViews() {
        PluginManager.init(ADMOB, INIT);
        // The same value PluginFireBaseTest expects from getSDKVersion.
        assertEquals("12451000", PluginManager.getSDKVersion(ADMOB));
        // Held before destroy, because adView can no longer find the view once it leaves the
        // hierarchy; its null parent at the end shows that destroy removed it.
        AdView bottom = adView("bottom");
        // One pause and resume cycle must reach both views exactly once each.
        host.controller.pause().resume();
        for (String unit : new String[]{"middle", "bottom"}) {
            assertEquals(1, logged("AdView", "pause " + unit));
            assertEquals(1, logged("AdView", "resume " + unit));
        }
        host.controller.pause().stop().destroy();
        assertEquals(1, logged("AdView", "destroy middle"));
        assertEquals(1, logged("AdView", "destroy bottom"));
        assertNull(bottom.getParent());
    }
}
