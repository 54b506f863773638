// Stand-in for Google Mobile Ads (AdMob) interstitial: no ad can load under
// Robolectric; keeps the unit ids loaded and shown so a run can read them.
// Sends nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InterstitialAd {

    public static final List<String> LOADED = new CopyOnWriteArrayList<String>();
    public static final List<String> SHOWN = new CopyOnWriteArrayList<String>();

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile String adUnitId;
    private volatile AdListener adListener;
    private volatile boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        final String unitId = adUnitId;
        LOADED.add(String.valueOf(unitId));
        final boolean ok = unitId != null && unitId.length() > 0;
        loaded = ok;
        handler.post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                if (listener == null) {
                    return;
                }
                if (ok) {
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(1);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            throw new IllegalStateException("The ad has not been loaded: " + adUnitId);
        }
        SHOWN.add(adUnitId);
        loaded = false;
    }
}
