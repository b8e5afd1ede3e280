// Stand-in for the Google Mobile Ads SDK's full-screen ad, which can't be had here: fetches
// nothing. loadAd reports the ad loaded, or, as the real SDK does, failed with its network error
// code when the device has no connection at that time; show reports it closed at once. All are
// posted on the main thread as the real SDK calls its listener there.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private AdListener mAdListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) { mContext = context; }

    public void setAdUnitId(String adUnitId) {}

    public void setAdListener(AdListener adListener) { mAdListener = adListener; }

    public void loadAd(AdRequest adRequest) {
        mHandler.post(() -> {
            NetworkInfo network = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                // the SDK's AdRequest.ERROR_CODE_NETWORK_ERROR
                if (mAdListener != null) mAdListener.onAdFailedToLoad(2);
                return;
            }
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
