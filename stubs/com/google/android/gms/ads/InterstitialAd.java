// Stand-in for Google Mobile Ads (AdMob) interstitial: served, but no ad can load
// under Robolectric; it loads at once and keeps the unit ids shown so a run can
// read them. Sends nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InterstitialAd {

    public static final List<String> SHOWN = new CopyOnWriteArrayList<String>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile String adUnitId;
    private volatile AdListener adListener;
    private volatile boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Loaded when it has a unit id; the listener hears of it on the main thread, as from the SDK. */
    public void loadAd(AdRequest request) {
        loaded = adUnitId != null && adUnitId.length() > 0;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null && loaded) {
                    adListener.onAdLoaded();
                } else if (adListener != null) {
                    adListener.onAdFailedToLoad(1);
                }
            }
        });
    }

    public void show() {
        if (!loaded) {
            throw new IllegalStateException("The ad has not been loaded: " + adUnitId);
        }
        SHOWN.add(adUnitId);
        loaded = false;
    }
}
