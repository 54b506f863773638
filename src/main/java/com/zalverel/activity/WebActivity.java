/*
 * Shows the page passed under EXTRA_URL in a loading web view that has JavaScript enabled. Scripts
 * may not open windows by themselves, and opening an external browser is turned off. A custom
 * chrome client is attached, and the toolbar acts as the action bar with an up arrow that finishes
 * the activity.
 */
package com.zalverel.activity;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;

import com.ml.ButlerMO.R;
import com.zalverel.tools.MLWebViewWithLoading;
import com.zalverel.tools.ToolbarUtils;
import com.zalverel.views.ZalverelChromeClient;

public class WebActivity extends BaseFragmentActivity {
	/**
	 * Intent extra key whose string value is the page to load; a missing extra passes null to
	 * loadHomepage.
	 */
	public static String EXTRA_URL = "EXTRA_URL";
	private ValueCallback<Uri> mFilePathCallback;
	private String mCameraPhotoPath;
	
	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_webpage);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		String url = getIntent().getStringExtra(EXTRA_URL);
		MLWebViewWithLoading mWebView = (MLWebViewWithLoading) findViewById(R.id.txt_descr_art);
		WebSettings webSettings = mWebView.getSettings();
		// getSettings is checked for null, so the JavaScript options are only applied when
		// settings exist.
		if (webSettings != null) {
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		}
		ZalverelChromeClient mChromeClient = new ZalverelChromeClient(this, mWebView, WebActivity.this);
		mWebView.setWebChromeClient(mChromeClient);
		mWebView.setup(this, null);
		mWebView.setAllowOpenBrowserActivity(false);
		mWebView.loadHomepage(url);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		ToolbarUtils.setBackgroundColor(this, toolbar);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		// Every menu item is reported as handled, so other items get no default handling.
		return true;
	}
	
}
