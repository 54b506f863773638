// Stand-in for Google Mobile Ads (AdMob) request: no ad can load under
// Robolectric; this is an empty token. Sends nothing.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
