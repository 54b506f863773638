/*
 * A standalone in-app browser. onCreate reads the URL and the open-links flag from the launching
 * intent, sets up the loading web view with JavaScript off, sends downloads to the download
 * manager, loads the page and places an ad at the top or bottom. The toolbar offers up, back and
 * forward, and onCreateOptionsMenu tints and dims the arrows from the web view's history. A nested
 * chrome client swaps the whole content view for a full-screen landscape container when the page
 * shows a custom view, and restores it afterwards. Back leaves that mode first. Long-pressing an
 * image offers a save entry; a long press elsewhere toggles the action bar.
 */
package com.zalverel.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ml.ButlerMO.R;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.MLWebViewWithLoading;
import com.zalverel.tools.ZalverelDownloadManager;
import com.zalverel.tools.SettingsUtils;
import com.zalverel.tools.ToolbarUtils;
import com.zalverel.views.ZalverelChromeClient;
import com.zalverel.views.ZalverelWebChromeClient;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class BrowserActivity extends BaseFragmentActivity {
    public static final String EXTRA_URL = "URL";
    /**
     * Only the presence of this extra matters; its value is never read.
     */
    public static final String EXTRA_OPENLINKS = "OPENLINKS";


    private MLWebViewWithLoading mWebView;
    /**
     * Whether the action bar is currently shown; only longClick flips it.
     */
    private Boolean mShowBar = true;
    private ActionBar mActionBar;

    /**
     * Non-null exactly while a full-screen custom view is shown; onBackPressed and both
     * chrome-client callbacks branch on it.
     */
    private View mCustomView;
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * The content frame is detached while a custom view is shown and kept here so it can be put
     * back.
     */
    private RelativeLayout mContentView;
    private DrawerLayout mParentView;
    private ZalverelWebChromeClient mWebChromeClient = null;
    /**
     * Url of the image last long-pressed, set in onCreateContextMenu and read when the save entry
     * is chosen.
     */
    private String imageUrl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String url = intent.getStringExtra(EXTRA_URL);
        boolean canHandleOwnLinks = intent.hasExtra(EXTRA_OPENLINKS);
        setContentView(R.layout.activity_browser);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mParentView = (DrawerLayout) findViewById(R.id.drawer_layout);

        mWebView = (MLWebViewWithLoading) findViewById(R.id.browser);
        mWebView.getWebView().canHandleOwnLinks = canHandleOwnLinks;
        if (mWebView != null) {
            mWebView.setup(this, null);

            mWebView.enableProgress(true);

            // The activity itself is passed as the value-callback target, with no web view
            // argument.
            mWebChromeClient = new SingleArticleZalverelWebChromeClient(this, null, this);

            mWebView.setWebChromeClient(mWebChromeClient);

            // Pages opened here run without JavaScript.
            mWebView.getSettings().setJavaScriptEnabled(false);
            registerForContextMenu(mWebView.getWebView());
            mWebView.clearFocus();
            mWebView.clearChildFocus(mWebView);

            // Every download the page starts, whatever its MIME type, goes through downloadImage.
            mWebView.getWebView().setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    ZalverelDownloadManager.getDownloadManager().downloadImage(url);
                }
            });

            mWebView.loadUrl(url);

        }

        setUpActionBar(toolbar);

        RelativeLayout add;
        // A setting picks the ad slot, and only the chosen container is made visible and filled.
        if(SettingsUtils.isBottomAds())
            add = (RelativeLayout) findViewById(R.id.bottom_ad);
        else
            add = (RelativeLayout) findViewById(R.id.top_ad);

        add.setVisibility(View.VISIBLE);

        CommonFunctions.insertAd(this, this, add, getWindowManager());
    }

    public void setUpActionBar(Toolbar toolbar) {
        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }
        ToolbarUtils.setBackgroundColor(this, toolbar);
    }


    /**
     * The arrows reflect history at the moment the menu is built. Alpha 255 shows an arrow fully
     * opaque, while 64 dims it to about a quarter and it is also disabled.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_browser, menu);
        MenuItem mBackward = menu.findItem(R.id.action_back);
        MenuItem mForward = menu.findItem(R.id.action_forward);
        Drawable back = mBackward.getIcon();
        // The tint follows the action bar text: gray when the text is dark, white otherwise.
        if (SettingsUtils.isActionBarTextDark()) {
            DrawableCompat.setTint(back, Color.GRAY);
        } else {
            DrawableCompat.setTint(back, Color.WHITE);
        }
        back.setAlpha(mWebView.canGoBack() ? 255 : 64);
        mBackward.setEnabled(mWebView.canGoBack());

        Drawable forward = mForward.getIcon();
        if (SettingsUtils.isActionBarTextDark()) {
            DrawableCompat.setTint(forward, Color.GRAY);
        } else {
            DrawableCompat.setTint(forward, Color.WHITE);
        }
        forward.setAlpha(mWebView.getWebView().canGoForward() ? 255 : 64);
        mForward.setEnabled(mWebView.getWebView().canGoForward());
        return true;

    }

    /**
     * Returns true for every item, including ids not handled here.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_back:
                if (mWebView != null) {
                    mWebView.goBack();
                }
                break;
            case R.id.action_forward:
                if (mWebView != null) {
                    mWebView.getWebView().goForward();
                }
                break;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first leaves a full-screen custom view; only when none is shown does normal back
        // handling run.
        if (mCustomView != null) {
            mWebChromeClient.onHideCustomView();
        } else {
            super.onBackPressed();
        }
    }

    private class SingleArticleZalverelWebChromeClient extends ZalverelWebChromeClient {

        /**
         * Match-parent params shared by the black container and the custom view, so both fill the
         * window.
         */
        FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        public SingleArticleZalverelWebChromeClient(Activity activity, MLWebViewWithLoading mWebView, ZalverelChromeClient.ValueCallbackSettable callbackInterface) {
            super(activity, mWebView, callbackInterface);
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // The action bar is hidden even when the request below is declined.
            mActionBar.hide();

            // Only one custom view at a time; a second request is answered at once through its own
            // callback.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
            } else {
                mContentView = (RelativeLayout) findViewById(R.id.content_frame);
                mContentView.setVisibility(View.GONE);
                // The content frame is taken out of the drawer so it can later be set directly as
                // the activity's content.
                mParentView.removeView(mContentView);

                mCustomViewContainer = new FrameLayout(BrowserActivity.this);
                mCustomViewContainer.setLayoutParams(LayoutParameters);
                mCustomViewContainer.setBackgroundResource(android.R.color.black);
                view.setLayoutParams(LayoutParameters);
                mCustomViewContainer.addView(view);

                mCustomView = view;
                mCustomViewCallback = callback;
                mCustomViewContainer.setVisibility(View.VISIBLE);
                // Replaces the whole window content with the black container, then forces
                // landscape and sets the full-screen flag.
                setContentView(mCustomViewContainer);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                WindowManager.LayoutParams attrs = getWindow()
                        .getAttributes();
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getWindow().setAttributes(attrs);
            }
        }


        @Override
        public void onHideCustomView() {
            mActionBar.show();

            // Undoes onShowCustomView. mCustomView is cleared before the page is notified, so
            // later back presses take the normal path.
            if (mCustomView != null) {
                mCustomView.setVisibility(View.GONE);
                mCustomViewContainer.removeView(mCustomView);
                mCustomView = null;
                mCustomViewContainer.setVisibility(View.GONE);
                mCustomViewCallback.onCustomViewHidden();

                mContentView.setVisibility(View.VISIBLE);
                // The content frame becomes the activity's content directly rather than going back
                // into the drawer; orientation returns to the sensor and the full-screen flag is
                // cleared.
                setContentView(mContentView);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                WindowManager.LayoutParams attrs = getWindow()
                        .getAttributes();
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getWindow().setAttributes(attrs);

            }
        }


    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only long presses on a WebView are handled; the hit test tells an image apart from
        // anything else.
        if (v instanceof WebView) {
            WebView.HitTestResult result = ((WebView) v).getHitTestResult();
            if (result != null) {
                int type = result.getType();
                // Images and image links get a one-entry menu; any other hit type opens no menu
                // and toggles the action bar instead.
                if (type == WebView.HitTestResult.IMAGE_TYPE
                        || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    // Menu options for an image.
                    imageUrl = result.getExtra();
                    menu.setHeaderTitle(getString(R.string.image_menu));
                    // The item id is the view's id, but the selection is later matched by title.
                    menu.add(0, v.getId(), 0, getString(R.string.save_image));
                } else {
                    // Menu options for other than image.
                    longClick();
                }
            }
        }
    }


    @Override
    protected
    void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the web view's history so onRestoreInstanceState can bring it back after
        // recreation.
        mWebView.getWebView().saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mWebView.getWebView().restoreState(savedInstanceState);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        // The entry is recognised by its title text. Without connectivity only a not-saved toast
        // appears; any other item returns false.
        if(getString(R.string.save_image).equals(item.getTitle())){
            if(!CommonFunctions.hasInternet(this))
                Toast.makeText(this, getString(R.string.image_not_saved), Toast.LENGTH_LONG).show();
            else {
                Toast.makeText(this, getString(R.string.downloading), Toast.LENGTH_SHORT).show();
                downloadImage(imageUrl);
            }
        } else
            result = false;
        return result;
    }

    public void downloadImage(String url) {
        ZalverelDownloadManager.getDownloadManager().downloadImage(url);
    }

    /**
     * Returns the new state: with the bar shown, the first call hides it and returns false, and
     * the next call shows it and returns true.
     */
    public boolean longClick() {
        if (mShowBar) {
            mActionBar.hide();
        } else {
            mActionBar.show();
        }
        mShowBar = !mShowBar;
        return mShowBar;
    }
}
