// Stand-in for Google Mobile Ads (AdMob) banner: no ad can load under
// Robolectric; shows a plain placeholder and keeps the unit ids loaded.
// Sends nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdView extends TextView {

    public static final List<String> LOADED = new CopyOnWriteArrayList<String>();

    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
        setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void loadAd(AdRequest request) {
        LOADED.add(String.valueOf(adUnitId));
        setText("Ad " + adUnitId);
        setBackgroundColor(0xFFFFE082);
        setTextColor(0xFF212121);
        setGravity(Gravity.CENTER);
    }
}
