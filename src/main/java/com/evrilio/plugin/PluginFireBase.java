/*
 * Forwards analytics requests from the plugin message channel to Firebase Analytics. init must run
 * before any message is handled, because it creates the analytics instance that
 * ReceiveMessageProcess uses and logs an APP_Init event. ReceiveMessageProcess parses a JSON
 * command whose CallFunction value selects either a screen report or a named event. For an event,
 * the members of its Param object are copied into a bundle as strings. The lifecycle hooks and the
 * byte, string and int message entry points do nothing.
 */
package com.evrilio.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evrilio.apx2048.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginFireBase implements PluginListener {
    /**
     * Replaced by the context given to init, which must be an Activity.
     */
    private Context _context = null;
    /**
     * Application context taken from the Activity in init; nothing else here reads it.
     */
    private Context _baseContext = null;
    /**
     * Null until init runs, so a message that arrives earlier fails with a NullPointerException.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    public PluginFireBase(Context context ) {
        _context = context;
    }
    @Override
    public String getName() {
        return "PluginFireBase";
    }

    @Override
    public void init(Context context, String strJSON) {
        _context = context;
        // The cast throws ClassCastException if init receives a non-Activity context.
        _baseContext=((Activity)_context).getApplicationContext();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(_context);
        Bundle bundle = new Bundle();
        bundle.putString("Function", "Android App init");
        mFirebaseAnalytics.logEvent("APP_Init", bundle);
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

    }


    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        return false;
    }

    @Override
    public String getSDKVersion() {
        String sdkVersion = null;
        if ( _context != null ) {
            // Concatenating with an empty string turns the resource integer into text; without a
            // context the result stays null.
            sdkVersion = "" + _context.getResources().getInteger(R.integer.google_play_services_version);
        }
        return sdkVersion;
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return  false;
    }

    @Override
    public void ReceiveMessageProcess(String strData) {
        try {
            // Malformed JSON is only logged in the catch below, and nothing is sent to analytics.
            JSONObject json = new JSONObject(strData);
            String callFunc = json.optString("CallFunction");
            if(callFunc!=null) {
                if(callFunc.equals("SendAnalyticsScreenData"))
                {
                    // A missing ScreenName or Class becomes an empty string through optString.
                    mFirebaseAnalytics.setCurrentScreen((Activity)_context,json.optString("ScreenName"),json.optString("Class"));
                }else if(callFunc.equals("SendAnalyticsEventData"))
                {
                    String strEventName=json.optString("EventName");
                    JSONObject param=json.optJSONObject("Param");
                    // An absent or non-object Param still logs the event, with an empty bundle.
                    if(param==null) param=new JSONObject();
                    Bundle bundle = new Bundle();

                    Iterator<String> iter = param.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        // On Android, getString converts non-string values to text, so {"level":3}
                        // puts the string "3" in the bundle.
                        String value =param.getString(key);
                        bundle.putString(key,value);
                    }
                    mFirebaseAnalytics.logEvent(strEventName, bundle);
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
        try {
            JSONObject json = new JSONObject(strData);
            String callFunc = json.optString("CallFunction");
        } catch (JSONException e) {
            e.printStackTrace();
        }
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

}
