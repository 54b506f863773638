// Stand-in for Google Ad Manager (DFP) banner: no ad can load under
// Robolectric; shows a plain placeholder and keeps the unit ids loaded.
// Sends nothing.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PublisherAdView extends TextView {

    public static final List<String> LOADED = new CopyOnWriteArrayList<String>();

    private AdSize[] adSizes = new AdSize[0];
    private String adUnitId;

    public PublisherAdView(Context context) {
        super(context);
        setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }

    public void setAdSizes(AdSize... sizes) {
        this.adSizes = sizes == null ? new AdSize[0] : sizes.clone();
    }

    public AdSize[] getAdSizes() {
        return adSizes.clone();
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void loadAd(PublisherAdRequest request) {
        LOADED.add(String.valueOf(adUnitId));
        setText("Ad " + adUnitId);
        setBackgroundColor(0xFFB3E5FC);
        setTextColor(0xFF212121);
        setGravity(Gravity.CENTER);
    }
}
