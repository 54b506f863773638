// Stand-in for Google Mobile Ads (AdMob) listener: no ad can load under
// Robolectric; the stand-in ads call these callbacks locally.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
