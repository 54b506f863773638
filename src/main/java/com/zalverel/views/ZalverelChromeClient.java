/*
 * WebChromeClient that passes page load progress to the wrapping MLWebViewWithLoading and serves
 * file inputs by launching the chooser intent the WebView builds. The WebView's callback goes to
 * the screen that receives the result.
 */
package com.zalverel.views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zalverel.tools.MLWebViewWithLoading;

/**
 * Shows a page's load progress in its view's bar and lets the page ask for files.
 */
public class ZalverelChromeClient extends WebChromeClient {

    /**
     * Request code the chooser is started with; the screen's onActivityResult uses it to pick out
     * this result.
     */
    public static final int FILE_CHOOSER_REQUEST = 1001;

    /** The screen that gets the chosen files back in onActivityResult and hands them on. */
    public interface ValueCallbackSettable {
        void setValueCallback(ValueCallback<Uri[]> callback);
    }

    protected final Activity mActivity;
    protected final MLWebViewWithLoading mWebView;
    private final ValueCallbackSettable mCallbackSettable;

    public ZalverelChromeClient(Activity activity, MLWebViewWithLoading webView, ValueCallbackSettable callbackSettable) {
        mActivity = activity;
        mWebView = webView;
        mCallbackSettable = callbackSettable;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (mWebView != null) {
            mWebView.setProgress(newProgress);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
        if (mCallbackSettable == null) {
            return false;
        }
        // The callback is stored before the chooser starts, so the screen holds it when the result
        // arrives; on failure it is cleared, and false tells the WebView the request was not
        // handled.
        mCallbackSettable.setValueCallback(filePathCallback);
        try {
            mActivity.startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
        } catch (ActivityNotFoundException e) {
            mCallbackSettable.setValueCallback(null);
            return false;
        }
        return true;
    }
}
