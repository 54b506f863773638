package com.zalverel.activity;

import android.content.pm.ActivityInfo;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zalverel.tools.MLWebViewWithLoading;
import com.zalverel.views.ZalverelWebChromeClient;

/**
 * Shows an article's full-screen view (a video, say) in landscape over the whole window.
 */
public class ArticleActivityChromeClient extends ZalverelWebChromeClient {

    private View mCustomView;
    private FrameLayout mCustomViewContainer;
    private CustomViewCallback mCustomViewCallback;

    public ArticleActivityChromeClient(FragmentActivity activity, MLWebViewWithLoading webView, ValueCallbackSettable callbackSettable) {
        super(activity, webView, callbackSettable);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        mCustomViewContainer = new FrameLayout(mActivity);
        mCustomViewContainer.setBackgroundResource(android.R.color.black);
        mCustomViewContainer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((ViewGroup) mActivity.getWindow().getDecorView()).addView(mCustomViewContainer,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mCustomView = view;
        mCustomViewCallback = callback;
        setShowing(view);
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onHideCustomView() {
        if (mCustomView == null) {
            return;
        }
        ((ViewGroup) mActivity.getWindow().getDecorView()).removeView(mCustomViewContainer);
        mCustomViewContainer = null;
        mCustomView = null;
        setShowing(null);
        mCustomViewCallback.onCustomViewHidden();
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** The article screen sends back to onHideCustomView while a full-screen view shows. */
    private void setShowing(View view) {
        if (mActivity instanceof ArticleActivity) {
            ((ArticleActivity) mActivity).mCustomView = view;
        }
    }
}
