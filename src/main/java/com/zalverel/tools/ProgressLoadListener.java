package com.zalverel.tools;

/**
 * Told how far a web view's page has loaded: 100 when done, -1 when a new page starts.
 */
public interface ProgressLoadListener {
    void onProgressChanged(int progress);
}
