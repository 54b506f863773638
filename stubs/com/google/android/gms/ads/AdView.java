// Stand-in for Google Mobile Ads (AdMob) banner: served, but no ad can load under
// Robolectric; shows a plain placeholder and keeps the unit ids loaded so a run
// can read them. Sends nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdView extends TextView {

    public static final List<String> LOADED = new CopyOnWriteArrayList<String>();

    private String adUnitId;

    public AdView(Context context) {
        super(context);
        setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        setGravity(Gravity.CENTER);
        setTextColor(0xFF212121);
        setBackgroundColor(0xFFFFE082);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        LOADED.add(adUnitId);
        setText("Ad " + adUnitId);
    }
}
