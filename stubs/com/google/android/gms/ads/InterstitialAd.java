/*
 * Stand-in for AdMob's full-screen ad (Google Mobile Ads), which no registry here serves. There is
 * no ad network: loadAd answers later, on the main thread, with a blank ad (onAdLoaded), and show
 * only logs that the ad is shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd
{
    private static final String TAG = "AdMob";
    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void loadAd(AdRequest request) {
        Log.i(TAG, "interstitial loadAd " + adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (listener != null) listener.onAdLoaded();
            }
        });
    }

    /**
     * Only logs; AdMob would open the full-screen ad.
     */
    public void show() {
        Log.i(TAG, "interstitial shown " + adUnitId);
    }
}
