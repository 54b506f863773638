// Stand-in for Google Ad Manager (DFP) request: no ad can load under
// Robolectric; this is an empty token. Sends nothing.
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest {

    private PublisherAdRequest() {
    }

    public static class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
