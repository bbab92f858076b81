/*
 * Hosts the plugins for the life of one Activity. onCreate builds the PluginManager, which also
 * becomes the static instance the game's calls go through. Each later callback is passed on to
 * every plugin in the order they were given. On the way in, the Activity's super call runs first;
 * on the way out (pause, stop, destroy), the plugins run first, while the Activity is still in its
 * earlier state.
 */
package com.evrilio.apx2048;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evrilio.plugin.PluginAdmob;
import com.evrilio.plugin.PluginFireBase;
import com.evrilio.plugin.PluginInApp;
import com.evrilio.plugin.PluginOSAPI;
import com.evrilio.pluginmgr.PluginManager;

/**
 * The launcher Activity: creates the plugin manager with the four plugins and forwards its
 * callbacks to it. The native game drives the plugins through PluginManager's static calls.
 */
public class AppActivity extends Activity {
    private PluginManager mPluginManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order listed here is the order every forwarded callback reaches the plugins. Each
        // plugin is registered under its simple class name, such as "PluginInApp", which is the
        // name the game's calls must use.
        mPluginManager = new PluginManager(this, new PluginOSAPI(this), new PluginAdmob(this),
                new PluginInApp(this), new PluginFireBase(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        mPluginManager.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPluginManager.onResume();
    }

    @Override
    protected void onPause() {
        mPluginManager.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mPluginManager.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mPluginManager.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every plugin gets every result, so each must recognise its own by request code, as
        // IabHelper.handleActivityResult does.
        mPluginManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mPluginManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
