// Stand-in for MoPub error codes: MoPub is not served; the stand-in ads
// report failures with these.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL,
    NETWORK_FAILURE,
    UNSPECIFIED
}
