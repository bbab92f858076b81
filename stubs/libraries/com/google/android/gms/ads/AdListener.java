/*
 * Stand-in for the ads SDK's AdListener (an ad service is not rebuilt here): the callbacks that
 * PluginAdmob overrides, each doing nothing by default.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }
}
