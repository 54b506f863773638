/*
 * Combines an MLWebView and a MaterialProgressBar, inflated from one layout, into a RelativeLayout
 * whose public methods mostly forward to the inner view. With progress reporting on, load progress
 * from the web view client drives the bar and a focus flag: while loading, focus requests from the
 * web view are swallowed, and at 100 they pass through again. setup must run before
 * enableProgress, since the listener is handed to the client that setup creates.
 */
package com.zalverel.tools;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import com.ml.ButlerMO.R;
import com.zalverel.object.Page;
import com.zalverel.object.Post;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class MLWebViewWithLoading extends RelativeLayout {

	private MaterialProgressBar progressBar;
	private MLWebView webView;
	/**
	 * True until progress reaches 100, and again whenever a later load reports less, which blocks
	 * MLWebView focus requests in requestChildFocus.
	 */
	private boolean focusFix = true;

    public MLWebViewWithLoading(Context context) {
        super(context);
        initViews();
    }

    public MLWebViewWithLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MLWebViewWithLoading(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this layout makes the inflated views its children, so findViewById on this
        // view finds them.
        inflater.inflate(R.layout.ml_webview_with_loading, this, true);
        progressBar = (MaterialProgressBar) findViewById(R.id.progress_for_component);
        webView = (MLWebView) findViewById(R.id.webview_for_component);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
    	// The request reaches the parent only if the focused view is not the MLWebView or loading
    	// has finished.
    	if(!(focused instanceof MLWebView) || focusFix == false)
    		super.requestChildFocus(child, focused);//Avoid webview getting focus while its content is loading
    }
	
	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom){
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Both branches hide the bar; when enabled it reappears with the first reported progress below
	 * 100.
	 */
	public void enableProgress(boolean enable) {
    	if(enable) {
    		webView.setProgressLoadListener(new ProgressLoadListener() {
				@Override
				public void onProgressChanged(int progress) {
					handleProgress(progress);
				}
			});
			progressBar.setVisibility(View.GONE);
		}else {
			progressBar.setVisibility(View.GONE);
			webView.setProgressLoadListener(null);
		}
    }

    /**
     * Example: 40 shows the bar at 40 and blocks focus; 100 hides it, resets it to 0 and lets the
     * web view take focus.
     */
    private void handleProgress(int progress) {
    	if(progress == 100 ){
			progressBar.setVisibility(View.GONE);
			progressBar.setProgress(0);
			focusFix = false;
		} else{ 
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(progress);
			focusFix = true;
		}
	}
    
    /**
     * Lets callers drive the bar directly, with the same focus effect as progress reported by the
     * client.
     */
    public void setProgress(int progress){
    	handleProgress(progress);
    }
    

    public MLWebView getWebView(){
        return webView;
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setup(Activity activity, ZalverelWebViewClient client){
        webView.setup(activity, client);
    }

    public void setWebChromeClient(WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    public void setAllowOpenBrowserActivity(boolean allowOpenBrowserActivity){
        webView.setAllowOpenBrowserActivity(allowOpenBrowserActivity);
    }

    public void setIgnoreFirstUrl(boolean ignoreFirstUrl){
        webView.setIgnoreFirstUrl(ignoreFirstUrl);
    }

    public void loadHomepage(String url) {
        webView.loadHomepage(url);
    }

    public void loadUrl(String url){
        webView.loadUrl(url);
    }

    /**
     * Returns the inner web view's settings, so changes here act on the same settings that setup
     * configured.
     */
    public WebSettings getSettings(){
        return webView.getSettings();
    }

    public void loadData(String data, String mimeType, String encoding) {
        webView.loadData(data, mimeType, encoding);
    }

    public void setImageTouchListener(ImageClickListener mImgListener) {
        webView.setImageTouchListener(mImgListener);
    }

    public void reloadArticle(Context context, Post post, View errorView) {
        webView.reloadArticle(context, post, errorView);
    }

    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void reloadPage(Context context, Page post, String URL, View errorView){
        webView.reloadPage(context, post, URL, errorView);
    }

    public void loadDataWithBaseURL(String URL, String data, String mimeType, String encoding, String historyUrl) {
        webView.loadDataWithBaseURL(URL, data, mimeType, encoding, historyUrl);
    }

    public void setChildView(View view){
        webView.setChildView(view);
    }

}
