// Stand-in for Google Mobile Ads (AdMob) banner sizes: served, but no ad can load
// under Robolectric; the placeholder banners take the full width whatever the size.
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
