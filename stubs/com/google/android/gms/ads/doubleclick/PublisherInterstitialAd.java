// Stand-in for Google Ad Manager (DFP) interstitial: served, but no ad can load
// under Robolectric; works as the AdMob stand-in does, whose SHOWN list it shares.
// Sends nothing.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.InterstitialAd;

public class PublisherInterstitialAd extends InterstitialAd {

    public PublisherInterstitialAd(Context context) {
        super(context);
    }

    public void loadAd(PublisherAdRequest request) {
        loadAd((com.google.android.gms.ads.AdRequest) null);
    }
}
