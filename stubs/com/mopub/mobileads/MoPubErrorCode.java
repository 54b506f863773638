// Stand-in for MoPub's error codes: MoPub is not served.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
