// Stand-in for the Google Mobile Ads SDK's full-screen ad, which can't be had here: fetches
// nothing. loadAd reports the ad loaded, and show reports it closed at once, both posted on the
// main thread as the real SDK calls its listener there.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdListener mAdListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {}

    public void setAdListener(AdListener adListener) { mAdListener = adListener; }

    public void loadAd(AdRequest adRequest) {
        mHandler.post(() -> {
            mLoaded = true;
            if (mAdListener != null) mAdListener.onAdLoaded();
        });
    }

    public boolean isLoaded() { return mLoaded; }

    public void show() {
        if (!mLoaded) return;
        mLoaded = false;
        mHandler.post(() -> {
            if (mAdListener != null) mAdListener.onAdClosed();
        });
    }
}
