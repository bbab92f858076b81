/*
 * Drives the app the way the native game would, from a script. AppHost.start brings up the
 * Activity, and each usable line of the file named by the calls system property becomes one static
 * PluginManager call. After each call the main looper is drained and any newly logged ad and
 * analytics lines are printed. A count of the logs already printed is carried from step to step,
 * so each step shows only its own output. After the last line the Activity is paused, stopped and
 * destroyed, and whatever that teardown logged is printed too.
 */
package com.evrilio.apx2048;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrilio.host.AppHost;
import com.evrilio.pluginmgr.PluginManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the native game's part and no more: starts AppActivity with the stand-ins installed, reads
 * a calls file (a line each: plugin name, call, JSON), makes each call through PluginManager as
 * the game does over JNI, runs what it posted, answers the store's purchase screen when one
 * opens, and prints each return value; the game stand-in prints each message. At the end it
 * closes the Activity as a user leaving the app would.
 * Run: mvn -q test -Dtest=Example -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        AppHost host = AppHost.start();
        // Index into ShadowLog's list of the first entry not yet printed. ShadowLog keeps every
        // entry, so without this index each step would print earlier lines again.
        int logsPrinted = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            // Splits on whitespace into at most three parts, so JSON that holds spaces stays
            // whole. For example, "PluginInApp ReceiveMessageProcess {"a": 1}" gives the plugin
            // name, the call name and the full JSON text.
            String[] parts = line.trim().split("\\s+", 3);
            // A blank line trims and splits to a single empty part, so it is skipped here along
            // with one-word lines and lines starting with #.
            if (parts.length < 2 || parts[0].startsWith("#")) {
                continue;
            }
            // A call written without JSON gets an empty object.
            String json = parts.length > 2 ? parts[2] : "{}";
            System.out.println("game -> " + line.trim());
            String returned = call(parts[0], parts[1], json);
            if (returned != null) {
                System.out.println("  returned " + returned);
            }
            settle(host);
            logsPrinted = printStandInLogs(logsPrinted);
        }
        // Closes in the order a leaving user causes, and each step reaches every plugin through
        // AppActivity's forwarding callbacks.
        host.controller.pause().stop().destroy();
        printStandInLogs(logsPrinted);
    }

    /**
     * Maps the call name to the matching PluginManager entry point. The void calls return null, so
     * run prints no return line for them, and the typed calls are turned into text. An unknown
     * name throws and ends the run.
     */
    private static String call(String plugin, String call, String json) {
        switch (call) {
            case "init":
                PluginManager.init(plugin, json);
                return null;
            case "ReceiveMessageProcess":
                PluginManager.ReceiveMessageProcess(plugin, json);
                return null;
            case "ReceiveMessageFastProcess":
                // The fast entry point takes bytes, so the JSON text is encoded as UTF-8 here.
                PluginManager.ReceiveMessageFastProcess(plugin, json.getBytes(StandardCharsets.UTF_8));
                return null;
            case "ReceiveMessageProcessBool":
                return String.valueOf(PluginManager.ReceiveMessageProcessBool(plugin, json));
            case "ReceiveMessageProcessString":
                return String.valueOf(PluginManager.ReceiveMessageProcessString(plugin, json));
            case "ReceiveMessageProcessInt":
                return String.valueOf(PluginManager.ReceiveMessageProcessInt(plugin, json));
            case "getSDKVersion":
                return String.valueOf(PluginManager.getSDKVersion(plugin));
            default:
                throw new IllegalArgumentException("Unknown call: " + call);
        }
    }

    /** Runs what the call posted and lets background replies (NTP, billing) arrive. */
    private static void settle(AppHost host) throws Exception {
        // Each of the six rounds idles the looper, answers any purchase screen and sleeps 50 ms,
        // which gives background threads about 300 ms per call to post their results. Each idle
        // runs what was posted during the previous sleep, and the idle after the loop runs what
        // arrived during the last one.
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Called every round, so a purchase screen opened by a task run in this step is
            // answered within the same step.
            host.store.answerPurchaseScreen(host.activity);
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints what the ad and analytics stand-ins logged since the first, and returns the count. */
    private static int printStandInLogs(int first) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (ShadowLog.LogItem item : logs.subList(first, logs.size())) {
            // Only these three tags are printed; other log output, such as IabHelper's warnings,
            // is left out.
            if (item.tag.equals("FirebaseAnalytics") || item.tag.equals("AdView") || item.tag.equals("InterstitialAd")) {
                System.out.println("  " + item.tag + ": " + item.msg);
            }
        }
        // The returned size becomes the next call's starting index.
        return logs.size();
    }
}
