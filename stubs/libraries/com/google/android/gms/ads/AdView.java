/*
 * Stand-in for the ads SDK's AdView (an ad service is not rebuilt here): a blank view of the ad's
 * size. A load reports onAdLoaded later on the main looper, and a tap reports onAdLeftApplication.
 * Each load, pause, resume and destroy is logged under the tag "AdView" with the unit id.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    private AdSize mAdSize;
    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mDestroyed = false;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public AdSize getAdSize() {
        return mAdSize;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest request) {
        Log.d("AdView", "load " + mAdUnitId);
        // Every load succeeds here: onAdLoaded is posted with nothing fetched, and
        // onAdFailedToLoad is never called. The SDK fetches an ad and can report a failure
        // instead. This AdView is also a plain View, where the SDK's is a ViewGroup.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed && mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
            }
        });
    }

    /** A tap opens the ad outside the app. */
    @Override
    public boolean performClick() {
        super.performClick();
        if (mAdListener != null) {
            mAdListener.onAdLeftApplication();
        }
        return true;
    }

    public void pause() {
        Log.d("AdView", "pause " + mAdUnitId);
    }

    public void resume() {
        Log.d("AdView", "resume " + mAdUnitId);
    }

    public void destroy() {
        mDestroyed = true;
        Log.d("AdView", "destroy " + mAdUnitId);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mAdSize.getWidthInPixels(getContext()), mAdSize.getHeightInPixels(getContext()));
    }
}
