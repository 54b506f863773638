package com.zalverel.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.ml.ButlerMO.R;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Page;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.EventsTracker;
import com.zalverel.tools.MLWebViewWithLoading;

import java.util.List;

/**
 * A page of the site, its HTML from the plugin; links in it lead on to its child pages.
 */
public class PageActivity extends BaseFragmentActivity {

    public static final String EXTRA_ID = "PAGE_ID";
    public static final String EXTRA_URL = "PAGE_URL";
    public static final String EXTRA_IS_FROM_MENU = "IS_FROM_MENU";

    private MLWebViewWithLoading mWebView;
    private View mErrorView;
    private Page mPage;
    private String mUrl;

    /** The page with this id among the pages and, at any depth, their children; null if none. */
    public static Page getPage(int id, List<Page> pages) {
        for (Page page : pages) {
            Page found = page.getId() == id ? page : getPage(id, page.list_children);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page);
        setupToolbar();

        CategoryPage menu = CommonFunctions.getAllForLeftMenuFromDB(this);
        mPage = menu != null ? getPage(getIntent().getIntExtra(EXTRA_ID, 0), menu.getList_pages()) : null;
        // the page's HTML comes from the plugin; a page not in the menu has its URL given
        mUrl = mPage != null ? mPage.getMl_link() : getIntent().getStringExtra(EXTRA_URL);
        if (mPage != null) {
            setTitle(mPage.getTitle());
        }

        mWebView = (MLWebViewWithLoading) findViewById(R.id.page_webview);
        mWebView.setup(this, null);
        mWebView.enableProgress(true);
        mErrorView = findViewById(R.id.layout_error);
        findViewById(R.id.btn_retry_connection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonFunctions.hasInternet(PageActivity.this)) {
                    loadPage();
                } else {
                    Toast.makeText(PageActivity.this, R.string.error_internet, Toast.LENGTH_LONG).show();
                }
            }
        });
        loadPage();
        EventsTracker.getTracker().trackPageOpen(mUrl);
    }

    private void loadPage() {
        mErrorView.setVisibility(View.GONE);
        mWebView.reloadPage(this, mPage, mUrl, mErrorView);
    }
}
