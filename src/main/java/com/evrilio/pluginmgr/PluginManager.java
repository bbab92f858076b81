/*
 * Routes the game's calls to plugins. The constructor registers each plugin under its class's
 * simple name and publishes itself as the static instance, and each static entry point looks up
 * the named plugin there and forwards the call. The Activity must therefore have been created
 * before the game calls in. A name with no plugin, such as a misspelled one, gives a null lookup,
 * and the call throws NullPointerException. Lifecycle and result callbacks flow the other way,
 * from the Activity to every plugin in registration order.
 */
package com.evrilio.pluginmgr;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.evrilio.plugin.PluginListener;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the plugins under their class names. The native game calls the static entry points over
 * JNI, naming a plugin; plugins answer it through nativeOnMessageResult. The Activity forwards its
 * callbacks to every plugin through the instance methods.
 */
public class PluginManager {
    /**
     * Holds the most recently constructed manager, so a newly created Activity replaces the
     * previous one here.
     */
    private static PluginManager sInstance = null;

    private final Activity mActivity;
    /**
     * LinkedHashMap keeps the constructor's order, so callbacks reach plugins in the order
     * AppActivity listed them.
     */
    private final Map<String, PluginListener> mPlugins = new LinkedHashMap<String, PluginListener>();

    public PluginManager(Activity activity, PluginListener... plugins) {
        mActivity = activity;
        for (PluginListener plugin : plugins) {
            // Two plugins of the same class would share one key, and the later one would replace
            // the earlier.
            mPlugins.put(plugin.getClass().getSimpleName(), plugin);
        }
        sInstance = this;
    }

    /**
     * Throws NullPointerException if no manager has been constructed yet.
     */
    private static PluginListener plugin(String pluginName) {
        return sInstance.mPlugins.get(pluginName);
    }

    public static void init(String pluginName, String strJSON) {
        // Along with the game's JSON, init passes the manager's Activity to the plugin.
        plugin(pluginName).init(sInstance.mActivity, strJSON);
    }

    public static void ReceiveMessageProcess(String pluginName, String strData) {
        plugin(pluginName).ReceiveMessageProcess(strData);
    }

    /**
     * The bytes are passed on as they are; no text decoding happens here.
     */
    public static void ReceiveMessageFastProcess(String pluginName, byte[] data) {
        plugin(pluginName).ReceiveMessageFastProcess(data);
    }

    public static boolean ReceiveMessageProcessBool(String pluginName, String strData) {
        return plugin(pluginName).ReceiveMessageProcessBool(strData);
    }

    public static String ReceiveMessageProcessString(String pluginName, String strData) {
        return plugin(pluginName).ReceiveMessageProcessString(strData);
    }

    public static int ReceiveMessageProcessInt(String pluginName, String strData) {
        return plugin(pluginName).ReceiveMessageProcessInt(strData);
    }

    public static String getSDKVersion(String pluginName) {
        return plugin(pluginName).getSDKVersion();
    }

    /** The JNI call into the game, which reads each message's CallFunctionKey. */
    public static native void nativeOnMessageResult(String strResult);

    /** Posts the runnable to the game's thread; this host has no GL thread, so to the main looper. */
    public static void runOnGLThread(Runnable runnable) {
        // Every call makes a new Handler, but all of them share the main looper's queue, so
        // runnables run in the order they were posted, after the current main-thread work.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void onStart() {
        for (PluginListener plugin : mPlugins.values()) {
            plugin.onStart();
        }
    }

    public void onResume() {
        for (PluginListener plugin : mPlugins.values()) {
            plugin.onResume();
        }
    }

    public void onPause() {
        for (PluginListener plugin : mPlugins.values()) {
            plugin.onPause();
        }
    }

    public void onStop() {
        for (PluginListener plugin : mPlugins.values()) {
            plugin.onStop();
        }
    }

    public void onDestroy() {
        for (PluginListener plugin : mPlugins.values()) {
            plugin.onDestroy();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (PluginListener plugin : mPlugins.values()) {
            plugin.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (PluginListener plugin : mPlugins.values()) {
            plugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
