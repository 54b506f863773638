// Stand-in for the MoPub interstitial: MoPub is not served; it loads at once and
// keeps the unit ids shown so a run can read them. Sends nothing.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MoPubInterstitial {

    public static final List<String> SHOWN = new CopyOnWriteArrayList<String>();

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final String adUnitId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile InterstitialAdListener listener;
    private volatile boolean ready;
    private volatile boolean destroyed;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /** The result comes on the main thread, as from the SDK, so the listener may be set after this. */
    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = !destroyed && adUnitId != null && adUnitId.length() > 0;
                if (listener != null && ready) {
                    listener.onInterstitialLoaded(MoPubInterstitial.this);
                } else if (listener != null) {
                    listener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public boolean show() {
        if (!ready) {
            return false;
        }
        SHOWN.add(adUnitId);
        if (listener != null) {
            listener.onInterstitialShown(this);
        }
        return true;
    }

    public void forceRefresh() {
        load();
    }

    public void destroy() {
        destroyed = true;
        ready = false;
        listener = null;
    }
}
