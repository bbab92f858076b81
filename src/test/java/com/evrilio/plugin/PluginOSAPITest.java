/*
 * Robolectric tests for PluginOSAPI, which answers device and OS requests: version, country and id
 * reports, loading and choice dialogs, intents to other apps, cache removal, the screen-on flag,
 * network state, uptime and network time. Each test shapes the device through Robolectric shadows
 * of telephony, connectivity, the package manager or the clock, sends a CallFunction message, then
 * checks the value a ReceiveMessageProcess variant returns, the messages GameMessages reads, or
 * what the activity started or showed. The UTC tests wait for asynchronous answers, with await or
 * a fixed sleep.
 */
package com.evrilio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.evrilio.host.AppHost;
import com.evrilio.pluginmgr.PluginManager;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class PluginOSAPITest {
    private static final String OS = "PluginOSAPI";
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
        GameMessages.clear();
    }

    private static void call(String callFunction, String param) {
        // Param is spliced in raw, so it must already be a JSON value such as "{}".
        PluginManager.ReceiveMessageProcess(OS, "{\"CallFunction\":\"" + callFunction + "\",\"Param\":" + param + "}");
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) host.activity.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static void tap(AlertDialog dialog, int button) {
        // Idling after the click runs the dialog's button handling posted to the main looper, so
        // the messages it sends can be found right after.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        // Pops the next started intent, so each call consumes one; it is null when nothing was
        // started.
        return shadowOf(host.activity).getNextStartedActivity();
    }

    @Test
    public void initSendsAppVersionCountryCodeAndAndroidId() throws Exception {
        // The SIM gives "KR" and the network "JP"; the plugin must lower-case both and keep them
        // apart as Code and RealCode.
        shadowOf(telephony()).setSimCountryIso("KR");
        shadowOf(telephony()).setNetworkCountryIso("JP");
        PluginManager.init(OS, "{}");

        JSONObject version = GameMessages.find("AppVersion");
        assertEquals("1.0", version.getString("VersionName"));
        assertEquals(1, version.getInt("VersionCode"));
        assertEquals("35", version.getString("OSVersionName"));
        assertEquals("ft5QBYuOHFmy8xrLtTsEyyCD5+4=", version.getString("SHA1"));
        JSONObject country = GameMessages.find("CountryCode");
        assertEquals("kr", country.getString("Code"));
        assertEquals("jp", country.getString("RealCode"));
        assertEquals(AppHost.ANDROID_ID, GameMessages.find("AndroidID").getString("AndroidID"));
    }

    @Test
    public void countryCodeFallsBackToTheNetworkExceptOnCdma() throws Exception {
        // With no SIM country on a CDMA phone, the test expects the default "us" rather than the
        // network's "fr", while RealCode still reports the network; GetCountryCode both returns
        // the code and sends a CountryCode message.
        shadowOf(telephony()).setSimCountryIso("");
        shadowOf(telephony()).setNetworkCountryIso("FR");
        shadowOf(telephony()).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertEquals("us", PluginManager.ReceiveMessageProcessString(OS, "{\"CallFunction\":\"GetCountryCode\"}"));
        assertEquals("fr", GameMessages.find("CountryCode").getString("RealCode"));

        // On GSM the empty SIM country falls back to the network's, so Code becomes "fr" too.
        shadowOf(telephony()).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertEquals("fr", PluginManager.ReceiveMessageProcessString(OS, "{\"CallFunction\":\"GetCountryCode\"}"));
        assertEquals("fr", GameMessages.find("CountryCode").getString("Code"));
    }

    @Test
    public void showLoadingShowsAProgressDialogAndHideLoadingDismissesIt() {
        call("ShowLoading", "{}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's content frame must hold a ProgressBar as its first child.
        assertTrue(((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0) instanceof ProgressBar);
        call("HideLoading", "{}");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void callHomeOpensTheDeveloperPageThroughTheStoreWhenInstalled() {
        call("CallHome", "{}");
        Intent page = nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://play.google.com/store/apps/dev?id=DEVELOPER_ID", page.getDataString());
        // With no store app installed, the intent names no component and any handler may take it.
        assertNull(page.getComponent());

        ComponentName storeMain = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        // Adding the store's activity with a MAIN and LAUNCHER filter makes the store findable;
        // the double-brace initializer adds the category inside an anonymous IntentFilter
        // subclass.
        shadowOf(host.activity.getPackageManager()).addActivityIfNotPresent(storeMain);
        shadowOf(host.activity.getPackageManager()).addIntentFilterForActivity(storeMain,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        call("CallHome", "{}");
        page = nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("com.android.vending", page.getComponent().getPackageName());
        assertEquals("http://play.google.com/store/apps/dev?id=DEVELOPER_ID", page.getDataString());
    }

    @Test
    public void openUrlViewsTheUrlAndOpenBannerFallsBackToTheMarketPage() {
        call("OpenURL", "{\"URL\":\"https://example.com/news\"}");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());

        // URL here is a package name that isn't installed, so the plugin is expected to open its
        // market details page instead.
        call("OpenBanner", "{\"URL\":\"com.example.othergame\"}");
        assertEquals("market://details?id=com.example.othergame", nextStarted().getDataString());
    }

    @Test
    public void selectDialLogSendsOkOrNoByTheButtonTapped() throws Exception {
        // OK and NO become the button labels; only the negative label is checked.
        String param = "{\"Title\":\"Quit\",\"Message\":\"Leave the game?\",\"OK\":\"Yes\",\"NO\":\"Stay\"}";
        call("SelectDialLog", param);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit", shadowOf(dialog).getTitle().toString());
        assertEquals("Leave the game?", shadowOf(dialog).getMessage().toString());
        assertEquals("Stay", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Tapping positive must send CloseSelectDialOK and not CloseSelectDialNo; a second dialog
        // then checks the negative button.
        tap(dialog, AlertDialog.BUTTON_POSITIVE);
        assertNotNull(GameMessages.find("CloseSelectDialOK"));
        assertNull(GameMessages.find("CloseSelectDialNo"));

        call("SelectDialLog", param);
        tap(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(GameMessages.find("CloseSelectDialNo"));
    }

    @Test
    public void removeAllDataDeletesCachedFilesAtEveryDepthAndKeepsFolders() throws Exception {
        File cache = host.activity.getCacheDir();
        // mkdirs creates both folders, giving one file at the top of the cache and one two folders
        // down; afterwards both files must be gone while the folder stays.
        File folder = new File(cache, "maps/level1");
        assertTrue(folder.mkdirs());
        File top = new File(cache, "top.dat");
        File deep = new File(folder, "deep.dat");
        assertTrue(top.createNewFile() && deep.createNewFile());
        call("RemoveAllData", "{}");
        assertFalse(top.exists());
        assertFalse(deep.exists());
        assertTrue(folder.isDirectory());
    }

    @Test
    public void lowProfileOffKeepsTheScreenOnAndLowProfileOnLetsItOff() {
        call("LowProfileOff", "{}");
        // LowProfileOff must set FLAG_KEEP_SCREEN_ON; masking with the flag ignores the window's
        // other flags.
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        call("LowProfileOn", "{}");
        assertEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void permissionSendsSelectOkOnlyAfterOk() throws Exception {
        // The dialog must send nothing until its positive button is tapped.
        call("Permission", "{}");
        assertNull(GameMessages.find("PermissionSelectOK"));
        tap(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertNotNull(GameMessages.find("PermissionSelectOK"));
    }

    @Test
    public void isOnlineOnlyOnAConnectedWifiOrMobileNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        String isOnline = "{\"CallFunction\":\"isOnline\"}";
        // Only a connected mobile or wifi network counts: a disconnected wifi, a connected
        // ethernet and no active network all give false.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(PluginManager.ReceiveMessageProcessBool(OS, isOnline));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(PluginManager.ReceiveMessageProcessBool(OS, isOnline));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(PluginManager.ReceiveMessageProcessBool(OS, isOnline));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(PluginManager.ReceiveMessageProcessBool(OS, isOnline));
    }

    @Test
    public void deviceIdAndSystemUptime() {
        assertEquals(AppHost.ANDROID_ID, PluginManager.ReceiveMessageProcessString(OS, "{\"CallFunction\":\"DeviceID\"}"));
        // 3723 s is 1 h 2 min 3 s; the expected value is elapsedRealtime in whole seconds, integer
        // division dropping the milliseconds, so it holds however long the clock ran before.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3723));
        assertEquals(SystemClock.elapsedRealtime() / 1000,
                PluginManager.ReceiveMessageProcessInt(OS, "{\"CallFunction\":\"GetSystemUptime\"}"));
    }

    @Test
    public void malformedJsonOrAnUnknownCallDoesNothing() {
        // Covers unparseable input and a well-formed call with an unknown name through all four
        // entry points: void sends nothing, bool gives false, String gives "", int gives 0.
        for (String data : new String[]{"not json", "{\"CallFunction\":\"Nothing\"}"}) {
            PluginManager.ReceiveMessageProcess(OS, data);
            assertFalse(PluginManager.ReceiveMessageProcessBool(OS, data));
            assertEquals("", PluginManager.ReceiveMessageProcessString(OS, data));
            assertEquals(0, PluginManager.ReceiveMessageProcessInt(OS, data));
        }
        assertTrue(com.evrilio.pluginmgr.ShadowPluginManager.messages().isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(nextStarted());
    }

    @Test
    public void getUtcSendsTheServersTimeAsNtpSeconds() throws Exception {
        PluginManager.ReceiveMessageProcess(OS, "{\"CallFunction\":\"GetUTC\",\"URL\":\"localhost\"}");
        // UTC counts seconds from the NTP epoch; subtracting 2208988800, the seconds between the
        // NTP and Unix epochs, must land within 5 s of the local clock.
        long ntpSeconds = GameMessages.await("ReceiveUTC").getLong("UTC");
        assertTrue(Math.abs(ntpSeconds - 2208988800L - System.currentTimeMillis() / 1000) <= 5);
    }

    @Test
    public void asyncUtcAsksTheCountrysPool() throws Exception {
        // No URL is given; the test only checks that some ReceiveUTC arrives.
        PluginManager.ReceiveMessageProcess(OS, "{\"CallFunction\":\"AsyncUTC\"}");
        assertNotNull(GameMessages.await("ReceiveUTC"));
    }

    @Test
    public void aHostThatDoesNotResolveSendsNothing() throws Exception {
        // Names under .invalid never resolve; the fixed 500 ms sleep gives any background attempt
        // time to fail before checking that nothing was sent.
        PluginManager.ReceiveMessageProcess(OS, "{\"CallFunction\":\"GetUTC\",\"URL\":\"time.invalid\"}");
        Thread.sleep(500);
        assertNull(GameMessages.find("ReceiveUTC"));
    }
}
