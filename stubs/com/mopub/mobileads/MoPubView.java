// Stand-in for the MoPub banner: MoPub is not served; shows a plain placeholder
// and keeps the unit ids loaded so a run can read them. Sends nothing.
package com.mopub.mobileads;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MoPubView extends TextView {

    public static final List<String> LOADED = new CopyOnWriteArrayList<String>();

    private String adUnitId;

    public MoPubView(Context context) {
        super(context);
        setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        setGravity(Gravity.CENTER);
        setTextColor(0xFF212121);
        setBackgroundColor(0xFFC8E6C9);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd() {
        LOADED.add(adUnitId);
        setText("Ad " + adUnitId);
    }
}
