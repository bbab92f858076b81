/*
 * Connects a native game layer to mobile ads. init reads the ad unit keys from a JSON config, then
 * builds a medium-rectangle view, a smart banner at the bottom and an interstitial, and starts
 * loading each one while it is hidden. After that, string messages reach ReceiveMessageProcess and
 * are sent to the show, hide and request methods by their CallFunction value. Ad events and query
 * answers go back as JSON tagged with CallFunctionKey through PluginManager.nativeOnMessageResult.
 * The banner's load listener and showBottomAd share the bottomViewload and bottomViewShow flags,
 * so a show request made before the first load is held until that load completes.
 */
package com.evrilio.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evrilio.apx2048.R;
import com.evrilio.pluginmgr.PluginManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginAdmob implements PluginListener {
    /**
     * Must be an Activity, because init casts it both to add content views and to get the
     * application context.
     */
    private Context _context = null;
    /**
     * Application context, used only to build the LinearLayout that hosts the middle ad.
     */
    private Context _baseContext = null;

    private AdView mAdMiddle = null;
    private AdView mAdBottom = null;

    /**
     * Ad unit ids read from the Param object in init. They stay empty until init runs and are read
     * by initMiddle and initBottom.
     */
    private String middlekey = "";
    private String bottomkey = "";

    /**
     * Milliseconds from SystemClock.elapsedRealtime. The first marks the latest middle-ad load
     * request or load; the second marks the latest banner load.
     */
    private long	mAdTime = 0;
    private long	mBottomAdTime = 0;
    /**
     * Nothing in this class changes it, so init always enters the interstitial block.
     */
    private boolean AD_MOB_ENABLE_FULLSCREEN = true;

    private InterstitialAd mInterstitial = null;
    /**
     * bottomViewShow records that the banner should be visible. bottomViewload records that the
     * current banner has loaded at least once. Both are read by showBottomAd and by the banner's
     * load listener.
     */
    private boolean     bottomViewShow = false;
    private boolean     bottomViewload = false;

    private RelativeLayout	bottomLayout = null;
    /**
     * Banner height in pixels for the smart-banner size, set at the end of initBottom.
     */
    private int bottomLayoutHeight = 0;

    private  boolean bInitResizeBottomView = false;

    /**
     * Only stores the context. No ad views exist until init runs.
     */
    public  PluginAdmob( Context context ) {
        this._context = context;

    }

    @Override
    public void init(Context context, String strJSON) {
        this._context = context;
        // This cast sits outside the try, so a context that is not an Activity makes init throw to
        // its caller.
        this._baseContext = ((Activity)this._context).getApplicationContext();



        try {
            JSONObject     json = new JSONObject(strJSON);

            // optJSONObject returns null when Param is missing. These calls then throw a
            // NullPointerException, which the generic catch below takes, so no view is built and
            // AdmobInitAfter is not sent.
            middlekey = json.optJSONObject("Param").optString("Key");
            bottomkey = json.optJSONObject("Param").optString("Bottom_Key");

            // Both keys are set before the views are built, because each init method passes its
            // key to setAdUnitId.
            initMiddle();
            initBottom();


            if( AD_MOB_ENABLE_FULLSCREEN)
            {
                if( json.optJSONObject("Param").optString("Interstitial_key") != null)
                {
                    String interstitialid = json.optJSONObject("Param").optString("Interstitial_key");
                    mInterstitial = new InterstitialAd( context );
                    mInterstitial.setAdUnitId(interstitialid );
                    // When the interstitial closes, the next load starts at once and then
                    // ADMOB_Interstitial_Close is sent to native code on the GL thread.
                    mInterstitial.setAdListener( new AdListener() {

                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            preloadInterstitialAd();
                            CloseInterstitialAdMessage();
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            Log.d("ADMob","Load Failed Code : " + errorCode);
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                        }



                    });
                    // First load; showInterstitialAd shows the ad only once isLoaded reports true.
                    preloadInterstitialAd();
                }
            }


            Log.d("PluginAdmob", "Init AdMob Android");
            // Sent after the ad objects are created, so native code can start sending show and
            // request messages.
            JSONObject	json_send = new JSONObject();
            try {
                json_send.put("CallFunctionKey", "AdmobInitAfter" );
            } catch (JSONException e) {
                e.printStackTrace();
            }
            PluginManager.nativeOnMessageResult(json_send.toString() );

        } catch (JSONException e) {
            e.printStackTrace();
        }
        catch ( Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Builds the medium-rectangle view only while mAdMiddle is null. It places the view in a new
     * vertical LinearLayout that covers the activity content, starts a load and leaves the view
     * hidden.
     */
    void initMiddle()
    {
        if( mAdMiddle == null )
        {
            mAdMiddle = new AdView( _context );
            mAdMiddle.setFocusable( false );
            mAdMiddle.setAdSize( AdSize.MEDIUM_RECTANGLE );
            mAdMiddle.setAdUnitId(middlekey);

            mAdMiddle.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Overwrites the request-time stamp with the time of a successful load.
                    mAdTime = SystemClock.elapsedRealtime();


                }



                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    // Tells native code that the middle ad was closed, using the key
                    // AdMiddleClose.
                    JSONObject	json_send = new JSONObject();
                    try {
                        json_send.put("CallFunctionKey", "AdMiddleClose" );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    PluginManager.nativeOnMessageResult(json_send.toString() );

                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    Log.d("ADMob","Load Failed Code : " + errorCode);
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();

                    // Leaving the app through this ad destroys the view and clears the field.
                    // requestMiddleAd then rebuilds it through initMiddle.
                    synchronized( mAdMiddle )
                    {
                        if( mAdMiddle != null )
                        {
                            mAdMiddle.clearFocus();
                            mAdMiddle.destroy();
                            mAdMiddle = null;
                        }
                    }



                }



            });

            //layout add
            LinearLayout layout = new LinearLayout( _baseContext);
            layout.setOrientation(LinearLayout.VERTICAL);
            ((Activity)this._context).addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            layout.addView( mAdMiddle  );

            // The back key on the ad view only drops its focus. Returning true stops the key from
            // reaching the activity.
            mAdMiddle.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean eventConsumed = false;

                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        mAdMiddle.clearFocus();
                        eventConsumed = true;
                    }
                    return eventConsumed;
                }
            });


            // Stamped at request time, so mAdTime has a value even when the load fails.
            mAdTime = SystemClock.elapsedRealtime();
            mAdMiddle.loadAd(_getAdRequest());
            // The view loads while hidden, and GONE means it takes no layout space.
            mAdMiddle.setVisibility(View.GONE);

        }
    }

    /**
     * Builds the smart banner only while mAdBottom is null. It adds a listener, a full-size
     * RelativeLayout over the activity content, the banner aligned to that layout's bottom, a
     * hidden first load, and the pixel height.
     */
    void initBottom()
    {
        if( mAdBottom == null )
        {
            mAdBottom = new AdView( this._context );
            mAdBottom.setAdSize( AdSize.SMART_BANNER );
            mAdBottom.setAdUnitId(bottomkey);
            mAdBottom.setAdListener( new AdListener() {

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    // Every successful load marks the banner as loaded, including reloads from
                    // requestAd. If a show is pending, VISIBLE is set again.
                    synchronized ( mAdBottom )
                    {
                        bottomViewload = true;
                        // a show request made before the first load is honoured now
                        if( bottomViewShow )
                        {
                            showBottomAd();
                        }

                        mBottomAdTime = SystemClock.elapsedRealtime();
                    }



                }



                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // A closed banner counts as no longer wanted, so a later load will not show it
                    // again until showBottomAd is called.
                    bottomViewShow = false;
                    JSONObject	json_send = new JSONObject();
                    try {
                        // Native code receives AdClose for the bottom banner.
                        json_send.put("CallFunctionKey", "AdClose" );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    PluginManager.nativeOnMessageResult(json_send.toString() );

                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    Log.d("ADMob","Load Failed Code : " + errorCode);
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();

                    // Unlike the middle ad, the banner is only unfocused here and not destroyed,
                    // so it still exists when the user returns.
                    synchronized ( mAdBottom )
                    {
                        if( mAdBottom != null )
                            mAdBottom.clearFocus();
                    }

                }



            });
            bottomLayout = new RelativeLayout( _context );
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
            // The container fills the parent. Bottom placement comes from the banner's own rule in
            // bannerParams.
            param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            ((Activity)this._context).addContentView(bottomLayout, param);


            bottomLayout.addView( mAdBottom );

            RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            bannerParams.setMargins(0, mAdBottom.getHeight(), mAdBottom.getWidth(), 0 );
            bannerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            mAdBottom.setLayoutParams(bannerParams);

            // The first load runs while the banner is hidden. The load listener shows it if
            // showBottomAd was already called.
            mAdBottom.loadAd(_getAdRequest());
            mAdBottom.setVisibility(View.GONE);

            // Same back-key handling as the middle ad: focus is cleared and the key is consumed.
            mAdBottom.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean eventConsumed = false;

                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        mAdBottom.clearFocus();
                        eventConsumed = true;
                    }
                    return eventConsumed;
                }
            });
            mAdBottom.setFocusable( false );

            // Smart-banner height depends on the screen, so it is converted to pixels for this
            // context.
            bottomLayoutHeight = mAdBottom.getAdSize().getHeightInPixels(_context);

        }
    }

    /**
     * Passes activity lifecycle calls on to whichever ad views exist. The null checks cover views
     * that were never built or were already destroyed.
     */
    @Override
    public void onResume() {
        // Resume the AdView.
        if( mAdMiddle != null )
        {
            mAdMiddle.resume();
        }
        if( mAdBottom != null )
        {
            mAdBottom.resume();
        }
    }

    @Override
    public void onPause() {
        // Pause the AdView.
        if( mAdMiddle != null )
        {
            mAdMiddle.pause();
        }
        if( mAdBottom != null )
        {
            mAdBottom.pause();
        }
    }

    /**
     * Destroys both views and clears their fields, which lets the null branches in showBottomAd,
     * hideBottomAd and requestMiddleAd rebuild them. The interstitial is not touched.
     */
    @Override
    public void onDestroy() {
        // Destroy the AdView.
        if( mAdMiddle != null )
        {
            mAdMiddle.destroy();
            mAdMiddle = null;
        }
        if( mAdBottom != null )
        {
            mAdBottom.destroy();
            mAdBottom = null;
            bottomLayout.removeAllViews();
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }


    /**
     * Returns the Play services version integer from resources as a string, or null when the
     * context is null.
     */
    @Override
    public String getSDKVersion() {
        String strReturnVal = null;
        if( _context != null )
        {
            int iVersion = _context.getResources().getInteger( R.integer.google_play_services_version );
            strReturnVal = "" + iVersion;
        }

        return strReturnVal;
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    /**
     * Handles the message by its CallFunction field. A missing or unknown name does nothing, and a
     * body that is not valid JSON is only logged.
     */
    @Override
    public void ReceiveMessageProcess(String strData) {
        try {
            JSONObject receiveMessage = new JSONObject(strData);
            String callFunc = receiveMessage.optString("CallFunction");
            if( callFunc != null )
            {
                if( callFunc.equals("showAd"))
                {
                    showAd();
                }
                else if( callFunc.equals( "hideAd"))
                {
                    hideAd();
                }
                else if( callFunc.equals( "showBottomAd"))
                {
                    showBottomAd();
                }
                else if( callFunc.equals( "hideBottomAd"))
                {
                    hideBottomAd();
                }
                else if( callFunc.equals( "requestAd"))
                {
                    requestAd();
                }
                else if( callFunc.equals( "requestMiddleAd"))
                {
                    requestMiddleAd();
                }
                else if( callFunc.equals( "preloadInterstitialAd"))
                {
                    preloadInterstitialAd();
                }
                else if( callFunc.equals( "showInterstitialAd"))
                {
                    showInterstitialAd();
                }
                else if( callFunc.equals( "isInterstitialReady"))
                {
                    // Answers asynchronously through nativeOnMessageResult, with the
                    // interstitial's loaded state under Value. mInterstitial must already have
                    // been created by init.
                    JSONObject	json_send = new JSONObject();
                    try {
                        json_send.put("CallFunctionKey", "isInterstitialReady" );
                        json_send.put("Value", mInterstitial.isLoaded() );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    PluginManager.nativeOnMessageResult(json_send.toString() );
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronous variant. Only isInterstitialReady returns a real answer; isVideoADReady and
     * every other name return false.
     */
    @Override
    public boolean ReceiveMessageProcessBool(String strData) {
        boolean bReturnVal = false;
        try {
            JSONObject receiveMessage = new JSONObject(strData);
            String callFunc = receiveMessage.optString("CallFunction");
            if( callFunc != null )
            {
                if( callFunc.equals("isVideoADReady"))
                {
                }
                else if( callFunc.equals( "isInterstitialReady"))
                {
                    bReturnVal = mInterstitial.isLoaded();
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return bReturnVal;
    }

    /**
     * String and int queries are not handled; they return null and 0 for any input.
     */
    @Override
    public String ReceiveMessageProcessString(String strData) {
        return null;
    }

    @Override
    public int ReceiveMessageProcessInt(String strData) {
        return 0;
    }


    @Override
    public void ReceiveMessageFastProcess(byte[] data) {

    }

    @Override
    public String getName() {
        return "PluginAdmob";
    }

    /**
     * Sends ADMOB_Interstitial_Close from a Runnable passed to PluginManager.runOnGLThread. It
     * runs both when a shown ad closes and when a show request cannot be served, so native code
     * gets the same notice on both paths.
     */
    private void CloseInterstitialAdMessage()
    {
        PluginManager.runOnGLThread( new Runnable() {
            @Override
            public void run() {

                JSONObject json_send = new JSONObject();
                try {
                    json_send.put("CallFunctionKey", "ADMOB_Interstitial_Close");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PluginManager.nativeOnMessageResult(json_send.toString());
            }
        });

    }

    /**
     * A new request is built for each load. Each one registers two test devices and is tagged for
     * child-directed treatment.
     */
    private AdRequest _getAdRequest() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("7D1F1F33CA408B29490A60A4172878AC")
                .addTestDevice("DEF51D17C6D5D34C50531B30A7B15C45")
                .tagForChildDirectedTreatment(true)
                .build();

        return adRequest;
    }

    public void showAd()
    {
    }

    public void hideAd()
    {
    }

    /**
     * Before the first load, this only records the request, and the load listener shows the banner
     * later. After a load, it shows the banner, or rebuilds it first if onDestroy cleared it.
     */
    public void showBottomAd()
    {
        if( !bottomViewload )
        {
            // remembered until the banner has loaded
            bottomViewShow = true;

        }
        else
        {
            if( mAdBottom != null )
            {
                mAdBottom.setVisibility(View.VISIBLE);
                bottomViewShow = true;
            }
            else
            {
                initBottom();
                mAdBottom.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Precondition: mAdBottom exists, which holds after init and before onDestroy. The view
     * reloads in place and keeps its visibility.
     */
    public void requestAd()
    {
        mAdBottom.loadAd( _getAdRequest() );
    }

    public void requestMiddleAd()
    {
        // Precondition: init has run. A view cleared by leaving the app is built again, which
        // starts its own load.
        if( mAdMiddle == null )
        {
            initMiddle();
        }
        else
        {
            // An existing view loads again, which refreshes its content without changing its
            // visibility.
            mAdMiddle.loadAd( _getAdRequest() );
        }
    }

    /**
     * Hides the banner and clears the pending show. If the banner was destroyed, it is rebuilt
     * hidden with both flags reset, so a later show waits for the new load.
     */
    public void hideBottomAd()
    {
        if( mAdBottom != null )
        {
            bottomViewShow = false;
            mAdBottom.setVisibility(View.GONE);
        }
        else
        {
            bottomViewShow = false;
            bottomViewload = false;
            initBottom();
            mAdBottom.setVisibility(View.GONE);
        }
    }

    /**
     * Starts an interstitial load if the object exists. It is called from init, after each close,
     * after a show request that found no loaded ad, and by message.
     */
    public void preloadInterstitialAd()
    {
        if( mInterstitial != null )
        {
            mInterstitial.loadAd( _getAdRequest() );
        }
    }

    /**
     * Shows a loaded interstitial. Otherwise it starts a load and sends the close notice at once,
     * the same notice a closed ad produces.
     */
    public void	showInterstitialAd()
    {
        if( mInterstitial != null )
        {
            if( mInterstitial.isLoaded() )
            {
                mInterstitial.show();
            }
            else
            {
                preloadInterstitialAd();
                CloseInterstitialAdMessage();
            }
        }
        else
            CloseInterstitialAdMessage();
    }
}
