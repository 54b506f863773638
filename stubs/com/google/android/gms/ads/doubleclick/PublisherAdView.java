// Stand-in for Google Ad Manager (DFP) banner: served, but no ad can load under
// Robolectric; the AdMob placeholder in another colour, sharing its LOADED list.
// Sends nothing.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class PublisherAdView extends AdView {

    public PublisherAdView(Context context) {
        super(context);
        setBackgroundColor(0xFFB3E5FC);
    }

    public void setAdSizes(AdSize... sizes) {
    }

    public void loadAd(PublisherAdRequest request) {
        loadAd((com.google.android.gms.ads.AdRequest) null);
    }
}
