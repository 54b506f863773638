package com.zalverel.views;

import android.app.Activity;

import com.zalverel.tools.MLWebViewWithLoading;

/**
 * The chrome client that screens extend to show a page's full-screen (custom) view.
 */
public class ZalverelWebChromeClient extends ZalverelChromeClient {

    public ZalverelWebChromeClient(Activity activity, MLWebViewWithLoading webView, ValueCallbackSettable callbackSettable) {
        super(activity, webView, callbackSettable);
    }
}
