// Stand-in for MoPub interstitial: MoPub is not served; keeps the unit ids
// loaded and shown so a run can read them. Sends nothing.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class MoPubInterstitial {

    public static final List<String> LOADED = new CopyOnWriteArrayList<String>();
    public static final List<String> SHOWN = new CopyOnWriteArrayList<String>();
    public static final AtomicInteger DESTROYED = new AtomicInteger();

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Activity activity;
    private final String adUnitId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile InterstitialAdListener listener;
    private volatile boolean ready;
    private volatile boolean destroyed;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public InterstitialAdListener getInterstitialAdListener() {
        return listener;
    }

    /** Only posts the result; the listener may be set after this call. */
    public void load() {
        if (destroyed) {
            return;
        }
        LOADED.add(String.valueOf(adUnitId));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                boolean ok = adUnitId != null && adUnitId.length() > 0;
                ready = ok;
                InterstitialAdListener l = listener;
                if (l == null) {
                    return;
                }
                if (ok) {
                    l.onInterstitialLoaded(MoPubInterstitial.this);
                } else {
                    l.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public boolean show() {
        if (!ready || destroyed) {
            return false;
        }
        SHOWN.add(adUnitId);
        InterstitialAdListener l = listener;
        if (l != null) {
            l.onInterstitialShown(this);
        }
        return true;
    }

    public void forceRefresh() {
        ready = false;
        load();
    }

    public void destroy() {
        destroyed = true;
        ready = false;
        listener = null;
        DESTROYED.incrementAndGet();
    }
}
