/*
 * Sets the contract each plugin implements: a name, an init configured by a JSON string,
 * lifecycle, permission and activity-result forwarding, an SDK version string, and five message
 * entry points that take a string or bytes and return nothing, a boolean, a string or an int.
 */
package com.evrilio.plugin;

import android.content.Context;
import android.content.Intent;

public interface PluginListener {

    public String getName();

    public void init(Context context, String strJSON);

    public void onResume();

    public void onPause();

    public void onStart();

    public void onStop();

    public void onDestroy();

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    public boolean onActivityResult(int requestCode, int resultCode, Intent data);

    public String getSDKVersion();

    public void ReceiveMessageProcess(String strData);

    public void ReceiveMessageFastProcess(byte[] data);

    public boolean ReceiveMessageProcessBool(String strData);

    public String ReceiveMessageProcessString(String strData);

    public int ReceiveMessageProcessInt(String strData);
}
