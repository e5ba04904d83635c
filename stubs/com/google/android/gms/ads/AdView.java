/*
 * Stand-in for AdMob's banner view (Google Mobile Ads), which no registry here serves. There is
 * no ad network: each loadAd answers later, on the main thread, with a blank ad (onAdLoaded) unless
 * destroy came first, and the view is a plain band where the banner stands.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View
{
    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0x9E, 0x9E, 0x9E));
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    /**
     * Always reports a loaded ad here, where AdMob fetches one and can fail.
     */
    public void loadAd(AdRequest request) {
        Log.i("AdMob", "banner loadAd");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (listener != null) listener.onAdLoaded();
            }
        });
    }

    public void destroy() {
        Log.i("AdMob", "banner destroy");
        listener = null;
    }
}
