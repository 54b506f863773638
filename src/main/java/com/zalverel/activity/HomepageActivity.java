/*
 * Shows the app's home screen: a pager of post lists, one page per category, which a static home
 * web page can cover, plus a navigation drawer, a search box, an ad slot and a rating prompt.
 * onCreate copies the HTTP client's stored cookies into the WebView cookie store and builds the
 * toolbar and views. It then either runs LoadHomepage, which fetches the menu and homepage posts
 * in the background, or calls showLoaded directly when cat_pages_menu is already set. showLoaded
 * rereads the menu from the database and may start LoadingData to check settings and preload
 * pages. It then calls setupHomePage and displayView, which builds the pager through
 * setUpActionBar. The background tasks, the pager adapter and the UI callbacks all share
 * cat_to_display, mCurrentCat, firstLoad and nothing_to_display.
 */
package com.zalverel.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.PersistentCookieStore;
import com.ml.ButlerMO.R;
import com.zalverel.application.BaseApplication;
import com.zalverel.object.Category;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Page;
import com.zalverel.object.Post;
import com.zalverel.push.Device;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.MLWebViewWithLoading;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.RateMeMaybe;
import com.zalverel.tools.SettingsUtils;
import com.zalverel.tools.ShakeSensorListener;
import com.zalverel.tools.ToolbarUtils;
import com.zalverel.tools.Utils;
import com.zalverel.tools.WordpressRequests;
import com.zalverel.views.HomePageViewPager;
import com.zalverel.views.ZalverelWebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * Home screen activity; the drawer fields it uses (cat_pages_menu, navigationView, drawerLayout)
 * come from DrawerFragmentActivity.
 */
public class HomepageActivity extends DrawerFragmentActivity {

    /**
     * Carries a category slug; onNewIntent turns it into a pager position with getPositionBySlug
     * and ignores slugs that match nothing.
     */
    public static String EXTRA_TAB_SELECTED = "TAB_SELECTED";
    /**
     * Read by onNewIntent: true shows the static home web view, while false or absent hides it.
     */
    public static String EXTRA_HOMEPAGE = "SHOW_HOMEPAGE";
    /**
     * Marks an intent that came from a push; setUpActionBar acts on it once and then removes it,
     * so later rebuilds do not reopen the target.
     */
    public static String EXTRA_IS_FROM_PUSH = "EXTRA_IS_FROM_PUSH";
    /**
     * Id of the post or page to open for a push; 0 means no id.
     */
    public static String EXTRA_POST_ID = "EXTRA_POST_ID";
    public static String EXTRA_URL = "EXTRA_URL";
    private static final String TAG = "HomepageActivity";


    /**
     * Reset to 0 in onResume; LoadingData preloads pages only while it is 0.
     */
    private int mCurrentDown = 0 ;
    private ActionBar actionBar;
    /**
     * Category shown on the selected pager page, kept in step by onPageSelected and set to the
     * first category by showLoaded and by push handling.
     */
    public Category mCurrentCat = new Category();
    /**
     * Post fetched for a push notification; it stays null when the fetch returns nothing.
     */
    public Post mCurrentArticle = new Post();
    private MyFragmentPagerAdapter pagerAdapter;
    private LinearLayout layout_error;
    private LinearLayout layout_content;
    private Button btn_retry_connection;

    private TabLayout tabLayout;
    private ImageView logo;
    private MLWebViewWithLoading homeWebView;
    /**
     * Index of the last selected pager page, restored by rebuildDrawer after the pager is rebuilt;
     * -1 skips the restore.
     */
    private int menuPageSelected = 0;
    public CategoryPage cat_to_display;
    /**
     * True when neither the menu nor the homepage posts could be loaded; displayView then shows
     * the error layout with a retry button.
     */
    private boolean nothing_to_display = false;
    /**
     * Set after the first preload, so LoadingData downloads the page tree at most once per
     * activity instance.
     */
    private boolean pagesGot = false;
    private final int REQUEST_WRITE_EXTERNAL_STORAGE = 99;
    /**
     * True while the static home web view is in use; onBackPressed checks it to send back presses
     * to the web history.
     */
    private boolean homeShowing = false;
    /**
     * Passed to the first fragment the adapter creates, then cleared, so only that fragment
     * receives true; it starts false when there is no connection at startup.
     */
    private Boolean firstLoad = true;
    /**
     * True only while rebuildDrawer runs, including when the rebuild throws, since the reset comes
     * after the try block.
     */
    public boolean updateDrawer = false;

    private HomePageViewPager mViewPager;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // Be sure to call the super class.

        // Carries over the splash screen's result, so a failed load there leads displayView to the
        // error layout here.
        nothing_to_display = SplashScreenActivity.nothing_to_display;

        // The thread policy allows main-thread network calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Cookies saved by the HTTP client are copied into the WebView cookie manager so pages in
        // homeWebView see the same session; each becomes "name=value" under its domain, and sync
        // flushes them.
        PersistentCookieStore myCookieStore = new PersistentCookieStore(BaseApplication.getInstance().getApplicationContext());
        List<Cookie> cookies = myCookieStore.getCookies();

        CookieSyncManager.createInstance(getApplicationContext());
        CookieSyncManager.getInstance().startSync();
        CookieManager cookieManager = CookieManager.getInstance();
        CookieManager.getInstance().setAcceptCookie(true);

        // A null cookie list skips the copy and the sync.
        if (cookies != null) {
            for (Cookie c : cookies) {
                cookieManager.setCookie(c.getDomain(), c.getName() + "=" + c.getValue());
            }
            CookieSyncManager.getInstance().sync();
        }

        setContentView(R.layout.activity_homepage);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        navigationView = (NavigationView) findViewById(R.id.navigationView);
        logo = (ImageView) findViewById(R.id.actionbar_logo);

        this.setupNavigationDrawer();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        ToolbarUtils.setupActionBar(this, toolbar);
        ToolbarUtils.setBackgroundColor(this, toolbar);

        // 0 means no toolbar color is set, so the tab strip keeps its layout background.
        int color = ToolbarUtils.getBackgroundColor(this);
        if(color != 0)
            tabLayout.setBackgroundColor(color);

        // With dark action bar text the tabs and indicator turn gray, and the drawer icon is
        // wrapped with DrawableCompat so the gray tint also applies on older API levels.
        if(SettingsUtils.isActionBarTextDark()){
            tabLayout.setTabTextColors(Color.GRAY, Color.GRAY);
            tabLayout.setSelectedTabIndicatorColor(Color.GRAY);
            // Tint the drawer indicator to match the dark action bar text
            Drawable sandwish = getResources().getDrawable(R.drawable.ic_menu_white_24dp);
            Drawable compatSandwish = DrawableCompat.wrap(sandwish);
            DrawableCompat.setTint(compatSandwish, Color.GRAY);
            actionBar.setHomeAsUpIndicator(compatSandwish);
        } else {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        }

        // The settings choose the bottom or the top ad slot; only the chosen one is made visible
        // and filled.
        RelativeLayout adTarget;
        if(SettingsUtils.isBottomAds())
            adTarget = (RelativeLayout) findViewById(R.id.bottom_ad);
        else
            adTarget = (RelativeLayout) findViewById(R.id.top_ad);

        adTarget.setVisibility(View.VISIBLE);
        CommonFunctions.insertAd(this, this, adTarget, getWindowManager());

        homeWebView = (MLWebViewWithLoading) findViewById(R.id.home_webview);
        btn_retry_connection = (Button)findViewById(R.id.btn_retry_connection);
        layout_error = (LinearLayout)findViewById(R.id.layout_error);
        layout_content = (LinearLayout)findViewById(R.id.layout_content);

        homeWebView.setup(this, null);
        homeWebView.setWebChromeClient(new ZalverelWebChromeClient(this, homeWebView, this));
        homeWebView.enableProgress(true);

        // Offline at start: besides the toast, firstLoad is cleared so no fragment is told it is
        // the first load.
        if (!CommonFunctions.hasInternet(getApplicationContext())) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.error_internet), Toast.LENGTH_LONG).show();
            firstLoad = false;
        }

        // A null menu means nothing has been loaded yet, so LoadHomepage fetches it and calls
        // showLoaded when done; otherwise the existing menu is shown at once.
        if(cat_pages_menu == null){
            new LoadHomepage().execute();

        } else {

            showLoaded();
        }

        // The rating prompt's initial and follow-up launch and day thresholds come from integer
        // resources and are passed in that order.
        int launches = BaseApplication.getInstance().getResources().getInteger(R.integer.rateme_launches_initial);
        int launchesAfter = BaseApplication.getInstance().getResources().getInteger(R.integer.rateme_launches_after);
        int days = BaseApplication.getInstance().getResources().getInteger(R.integer.rateme_days_initial);
        int daysAfter = BaseApplication.getInstance().getResources().getInteger(R.integer.rateme_days_after);

        RateMeMaybe rmm = new RateMeMaybe(this);
        rmm.setPromptMinimums(launches, days, launchesAfter, daysAfter);
        rmm.setDialogMessage(BaseApplication.getInstance().getResources().getString(R.string.rate_me_message));
        rmm.setDialogTitle(BaseApplication.getInstance().getResources().getString(R.string.rate_me_title));
        rmm.setPositiveBtn(BaseApplication.getInstance().getResources().getString(R.string.rate_me_positive));
        rmm.setNeutralBtn(BaseApplication.getInstance().getResources().getString(R.string.rate_me_neutral));
        rmm.setNegativeBtn(BaseApplication.getInstance().getResources().getString(R.string.rate_me_negative));

        rmm.run();

        // Only on a fresh start, not on re-creation from saved state, does demo mode without a URL
        // open the shake listener's dialog, so a rotation does not show it again.
        if(SettingsUtils.isInDemoModeButHasNoUrl() && savedInstanceState == null) {
            ShakeSensorListener.getShakeListener().showDialog(null);
        }

    }

    /**
     * Clears the loaded flag on every category, so getItemPosition reports each page as changed
     * and the pager recreates it; needs cat_pages_menu and its category list to be non-null.
     */
    protected void setAllCategoriesToUnloaded(){
        for(int i = 0; i< cat_pages_menu.getList_categories().size(); i++) {
            cat_pages_menu.getList_categories().get(i).loaded = false;
        }
    }

    /**
     * When nothing_to_display is set, the menu step is skipped and only setupHomePage and
     * displayView run, which leads to the error layout.
     */
    protected void showLoaded() {

        if(!nothing_to_display){

            // The menu is reread from the database on every call, replacing whatever a background
            // task stored.
            cat_pages_menu = CommonFunctions.getAllForLeftMenuFromDB(this);
            cat_to_display = cat_pages_menu;
            // With more than one menu entry across categories and pages (for example 2 categories
            // and 0 pages gives 2 > 1), the categories are marked unloaded and LoadingData runs; a
            // null category list short-circuits this test.
            if(cat_pages_menu.getList_categories() != null && (cat_pages_menu.getList_categories().size() + cat_pages_menu.getList_pages().size()) > 1){
                setAllCategoriesToUnloaded();
                new LoadingData().execute();
            }
            // A null category list also starts LoadingData; otherwise the first category, if any,
            // becomes current.
            if(cat_pages_menu.getList_categories() == null)
                new LoadingData().execute();
            else {
                cat_to_display = cat_pages_menu;
                if (!cat_to_display.getList_categories().isEmpty()){
                    mCurrentCat = cat_to_display.getList_categories().get(0);
                }
            }
        }

        setupHomePage();
        displayView();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Asks the pager to recheck its pages, so getItemPosition can rebuild pages whose view
        // preference changed.
        if(pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Tears down and rebuilds the drawer, pager and tabs, but only when online; offline it only
     * toggles updateDrawer.
     */
    public void rebuildDrawer(){
        updateDrawer = true;
        if(CommonFunctions.hasInternet(this)) {
            // Empties the fragment manager's fragment list before the pager is discarded.
            if(getSupportFragmentManager().getFragments()!=null)
                getSupportFragmentManager().getFragments().clear();
            Log.d("Selected_posts:", String.valueOf(mCurrentCat.getId()));
            // Drops the adapter's fragment reference, detaches the pager's views and pops the
            // fragment back stack through destroy before both are released.
            if (pagerAdapter != null)
                pagerAdapter.categoriesFragment = null;
            if (mViewPager != null){
                mViewPager.removeAllViews();
                mViewPager =null;
            }if (pagerAdapter != null){
            pagerAdapter.destroy();
            pagerAdapter = null;
        }

            if (navigationView.getMenu() != null)
                navigationView.getMenu().clear();
            if (tabLayout != null)
                tabLayout.removeAllTabs();


            // setUpActionBar runs before showLoaded so that mViewPager is set again even when
            // displayView takes the error path; showLoaded may build the pager a second time.
            try {

                this.setupNavigationDrawer();
                this.setUpActionBar();
                showLoaded();

                // Returns to the page that was selected before the rebuild.
                if (menuPageSelected != -1) {
                    mViewPager.setCurrentItem(menuPageSelected);
                }

                if (pagerAdapter != null)
                    pagerAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                Log.e("REFRESH:", e.toString());
            }
        }
        updateDrawer = false;
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Once the menu exists, each resume allows preloading again and refreshes the pager.
        if(cat_pages_menu != null) {
            mCurrentDown = 0;
            if(pagerAdapter != null) {
                pagerAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if(pagerAdapter != null) {
            String selTab = intent.getStringExtra(EXTRA_TAB_SELECTED);
            // getPositionBySlug returns -1 for a null or unknown slug, which leaves the current
            // page alone.
            int posTab = pagerAdapter.getPositionBySlug(selTab);
            if(posTab != -1)
                mViewPager.setCurrentItem(posTab);

        }

        // Every new intent sets the web view's visibility: visible only when EXTRA_HOMEPAGE is
        // true; homeShowing is not changed here.
        if(homeWebView != null){

            if(intent.getBooleanExtra(EXTRA_HOMEPAGE, false))
                homeWebView.setVisibility(View.VISIBLE);
            else
                homeWebView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tells the application that the activity has paused.
        BaseApplication.activityPaused();
    }


    @Override
    public void onBackPressed() {


        // While the static home is shown and its web view has history, back moves through that
        // history instead of leaving the activity.
        if (homeShowing && homeWebView != null && homeWebView.canGoBack()) {
            homeWebView.goBack();
        } else {

            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_homepage, menu);


        final MenuItem itemSearch = menu.findItem(R.id.action_search);


        // A bool resource can hide the search action; the search listeners are then never set up.
        if(!BaseApplication.getInstance().getResources().getBoolean(R.bool.show_search)) {
            itemSearch.setVisible(false);
        } else {

            final SearchView searchView = (SearchView) itemSearch.getActionView();
            // Dark action bar text: the query text turns gray, the hint light gray and both icons
            // gray. Each listener below repeats this so the colors are set again on each search
            // interaction.
            if(SettingsUtils.isActionBarTextDark()){
                ((EditText)searchView.findViewById(R.id.search_src_text)).setTextColor(Color.GRAY);
                ((EditText)searchView.findViewById(R.id.search_src_text)).setHintTextColor(Color.LTGRAY);

                ((ImageView)searchView.findViewById(R.id.search_button)).setColorFilter(Color.GRAY);
                ((ImageView)searchView.findViewById(R.id.search_close_btn)).setColorFilter(Color.GRAY);
            }

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(String newText) {

                    if(SettingsUtils.isActionBarTextDark()){
                        ((EditText)searchView.findViewById(R.id.search_src_text)).setTextColor(Color.GRAY);
                        ((EditText)searchView.findViewById(R.id.search_src_text)).setHintTextColor(Color.LTGRAY);

                        ((ImageView)searchView.findViewById(R.id.search_button)).setColorFilter(Color.GRAY);
                        ((ImageView)searchView.findViewById(R.id.search_close_btn)).setColorFilter(Color.GRAY);
                    }

                    return false;
                }

                // A submitted query opens the search screen, then the field is cleared and
                // collapsed back to its icon; returning false leaves SearchView's default handling
                // in place.
                @Override
                public boolean onQueryTextSubmit(String query) {
                    searchFor(query);
                    searchView.setQuery("", false);
                    searchView.setIconified(true);
                    return false;
                }

            });

            searchView.findViewById(R.id.search_close_btn).setOnGenericMotionListener(new View.OnGenericMotionListener() {
                @Override
                public boolean onGenericMotion(View v, MotionEvent event) {
                    if(SettingsUtils.isActionBarTextDark()){
                        ((EditText)searchView.findViewById(R.id.search_src_text)).setTextColor(Color.GRAY);
                        ((EditText)searchView.findViewById(R.id.search_src_text)).setHintTextColor(Color.LTGRAY);

                        ((ImageView)searchView.findViewById(R.id.search_button)).setColorFilter(Color.GRAY);
                        ((ImageView)searchView.findViewById(R.id.search_close_btn)).setColorFilter(Color.GRAY);
                    }
                    return false;
                }
            });

            // The close button clears the typed text and the query, collapses the widget and
            // brings the logo back.
            ImageView closeButton = (ImageView)searchView.findViewById(R.id.search_close_btn);
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    EditText et = (EditText) findViewById(R.id.search_src_text);
                    if(SettingsUtils.isActionBarTextDark()){
                        ((EditText)searchView.findViewById(R.id.search_src_text)).setTextColor(Color.GRAY);
                        ((EditText)searchView.findViewById(R.id.search_src_text)).setHintTextColor(Color.LTGRAY);

                        ((ImageView)searchView.findViewById(R.id.search_button)).setColorFilter(Color.GRAY);
                        ((ImageView)searchView.findViewById(R.id.search_close_btn)).setColorFilter(Color.GRAY);
                    }

                    //Clear the text from EditText view
                    et.setText("");

                    //Clear query
                    searchView.setQuery("", false);
                    //Collapse the action view
                    searchView.onActionViewCollapsed();
                    //Collapse the search widget
                    itemSearch.collapseActionView();
                    logo.setVisibility(View.VISIBLE);
                }
            });
            // Opening the search field hides the toolbar logo; the close button and the close
            // listener show it again.
            searchView.setOnSearchClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(logo != null)
                        logo.setVisibility(View.GONE);

                    if(SettingsUtils.isActionBarTextDark()){
                        ((EditText)searchView.findViewById(R.id.search_src_text)).setTextColor(Color.GRAY);
                        ((EditText)searchView.findViewById(R.id.search_src_text)).setHintTextColor(Color.LTGRAY);

                        ((ImageView)searchView.findViewById(R.id.search_button)).setColorFilter(Color.GRAY);
                        ((ImageView)searchView.findViewById(R.id.search_close_btn)).setColorFilter(Color.GRAY);
                    }
                }
            });

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    if(logo != null)
                        logo.setVisibility(View.VISIBLE);
                    return false;
                }
            });
        }

        return true;
    }

    /**
     * No internet gives a toast; an empty query is ignored; otherwise SearchActivity opens with
     * the query.
     */
    private void searchFor(String search) {
        Log.i("SEARCH", "query: " + search);

        if (CommonFunctions.hasInternet(getApplicationContext())) {
            if(!search.equals("")) {
                Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
                intent.putExtra(SearchActivity.EXTRA_SEARCH, search);
                startActivity(intent);
                overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
            }
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_internet), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retval;

        switch (item.getItemId()){
            // The toolbar's home button opens the drawer from the start edge instead of navigating
            // up.
            case android.R.id.home:
                drawerLayout.openDrawer(GravityCompat.START);
                retval = true;
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }

        return retval;
    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        int mCatIndex = 0;
        outState.putInt("catIndex", mCatIndex);
        // Saving nothing_to_display keeps the error state in the saved bundle.
        outState.putBoolean("nothingToDisplay", nothing_to_display);
        // to prevent crashlytics crasheing
        try {
            super.onSaveInstanceState(outState);
        } catch (Exception e){
            Crashlytics.log(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Chooses between the error layout and the post pager based on nothing_to_display.
     */
    private void displayView() {
        if (nothing_to_display) {
            layout_error.setVisibility(View.VISIBLE);
            layout_content.setVisibility(View.GONE);
            btn_retry_connection.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Retry reloads only when online; firstLoad is set again so the first
                    // recreated fragment is told it is the first load.
                    if(CommonFunctions.hasInternet(getApplicationContext())){
                        firstLoad = true;
                        new LoadHomepage().execute();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_internet), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            displayViewPost();
        }

    }


    /**
     * Builds a new pager adapter on each call, wires the page listener and tabs, and then handles
     * a pending push intent.
     */
    public void setUpActionBar(){
        // Tabs are used only when Android tabs are enabled and there is no static home.
        boolean usesTabs = (SettingsUtils.willUseAndroidTab(this) && !SettingsUtils.hasStaticHome());
        mViewPager = (HomePageViewPager) findViewById(R.id.homepage_pager);
        if(pagerAdapter!= null){
            pagerAdapter.notifyDataSetChanged();
        }
        // Keeps one page on each side of the current page alive.
        mViewPager.setOffscreenPageLimit(1);

        pagerAdapter = new MyFragmentPagerAdapter();
        mViewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        // The listener of an earlier set-up is replaced, not added to.
        mViewPager.clearOnPageChangeListeners();
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int pageSelected) {
                // Page indexes map directly to category indexes, the same mapping getItem uses.
                menuPageSelected = pageSelected;
                mCurrentCat = cat_to_display.getList_categories().get(pageSelected);
                Log.e("posts",String.valueOf(mViewPager.getChildCount()));


            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The tab setting also sets the pager's enabled flag, and the tab strip is shown and
        // linked to the pager only in tab mode.
        if (usesTabs) {
            mViewPager.enabled = true;
            if (tabLayout != null) {

                tabLayout.setVisibility(View.VISIBLE);
                tabLayout.setupWithViewPager(mViewPager);
            }
        } else {
            mViewPager.enabled = false;
            if (tabLayout != null) {
                tabLayout.setVisibility(View.GONE);
            }
        }

        // The push extra is checked on each call, but is removed at the end of this block, so one
        // push opens its target once.
        if (getIntent().hasExtra(EXTRA_IS_FROM_PUSH))
        {
            if (getIntent().hasExtra(EXTRA_POST_ID)){
                // A post id that matches a menu page opens PageActivity with that page's link; any
                // other non-zero id is fetched as a post.
                final int  postid = getIntent().getIntExtra(EXTRA_POST_ID, 0);
                Page page = PageActivity.getPage(postid, cat_pages_menu.getList_pages());
                if (postid != 0  && page != null)
                {
                    Intent i = new Intent(this, PageActivity.class);
                    i.putExtra(PageActivity.EXTRA_ID,postid);
                    i.putExtra(PageActivity.EXTRA_URL, page.getMl_link());
                    startActivity(i);
                    overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
                }
                else if(postid != 0){
                    // The post is fetched off the main thread and opened once it has arrived.
                    new AsyncTask<Void, Void, Post>() {
                        @Override
                        protected Post doInBackground(Void... params) {
                            return WordpressRequests
                                    .getPost(postid);
                        }

                        @Override
                        protected void onPostExecute(Post result) {
                            // A null result from the fetch ends here and opens nothing.
                            mCurrentArticle = result;
                            if (mCurrentArticle != null) {
                                List<Post> time = new ArrayList<Post>();
                                time.add(mCurrentArticle);
                                // The fetched post is stored in the local database as a one-item
                                // list, then ArticleActivity is started with only the id.
                                CommonFunctions.storePostInDb(getApplicationContext(),
                                        time, null);
                                // The first category becomes current; an empty list leaves
                                // mCurrentCat at its earlier value.
                                if (!cat_to_display.getList_categories().isEmpty()) {
                                    mCurrentCat = cat_to_display.getList_categories()
                                            .get(0);
                                }
                                firstLoad = false;

                                if             (mCurrentArticle != null) {
                                    Intent i = new Intent(HomepageActivity.this,
                                            ArticleActivity.class);
                                    i.putExtra(
                                            ArticleActivity.EXTRA_ARTICLE_ID,
                                            postid );

                                    startActivity(i);
                                    overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
                                }
                            }
                        }
                    }.execute();
                }
            }
            else if (getIntent().hasExtra(EXTRA_URL)){
                // A push carrying only a URL opens it in WebActivity.
                Intent i = new Intent(this, WebActivity.class);
                i.putExtra(WebActivity.EXTRA_URL, getIntent().getStringExtra(EXTRA_URL));
                startActivity(i);
                overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
            }
            getIntent().removeExtra(EXTRA_IS_FROM_PUSH);

        }
    }




    /**
     * Shows the content layout, hides the error layout and builds the pager.
     */
    public void displayViewPost() {
        layout_content.setVisibility(View.VISIBLE);
        layout_error.setVisibility(View.GONE);
        setUpActionBar();
    }

    /**
     * Reads the home page setup from private preferences: type 0 hides the static home, type 1
     * shows a page by id, type 2 shows a stored URL.
     */
    void setupHomePage(){

        SharedPreferences settings = getSharedPreferences(
                "ZalverelPreferences", Context.MODE_PRIVATE);

        String url = null;

        int type = settings.getInt("home_page_type", 0);
        if(type == 0)
            hideStaticHome();
        else {
            if(type == 1){
                // The page URL is the configured base followed by the id, so id 42 gives base +
                // "42", with "&full=true" added when home_page_full is set.
                int number = settings.getInt("home_page_id", 0);
                url = SettingsUtils.getPageUrl() + number;
                if(CommonFunctions.getBooleanPreference(settings, "home_page_full", false))
                    url = url + "&full=true";
            } else if(type == 2) {
                homeWebView.setAllowOpenBrowserActivity(false);
                url = settings.getString("home_page_url", null);
                homeWebView.setIgnoreFirstUrl(true);
            }

            showStaticHome();

            // Offline, the error layout replaces the content and retry runs this method again; if
            // displayView then also takes its error path, its own retry listener replaces this
            // one.
            if (CommonFunctions.hasInternet(getApplicationContext())) {
                homeWebView.loadHomepage(url);

                layout_error.setVisibility(View.GONE);
                layout_content.setVisibility(View.VISIBLE);
            } else {
                layout_error.setVisibility(View.VISIBLE);
                layout_content.setVisibility(View.GONE);
                homeWebView.setVisibility(View.INVISIBLE);

                btn_retry_connection.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(CommonFunctions.hasInternet(getApplicationContext())){
                            setupHomePage();
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_internet), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    }



    /**
     * Marks the static home as shown for onBackPressed and makes its web view visible in standard
     * navigation mode.
     */
    void showStaticHome(){
        homeShowing = true;
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        homeWebView.setVisibility(View.VISIBLE);
    }

    /**
     * Clears homeShowing and hides the web view; the onConfigurationChanged call with the current
     * configuration only reaches the superclass.
     */
    void hideStaticHome(){
        homeShowing = false;
        onConfigurationChanged(this.getResources().getConfiguration());
        homeWebView.setVisibility(View.INVISIBLE);
    }

    /**
     * Fetches a page's content, then, when preload_children is true, recurses into children with a
     * positive id, so the whole subtree is fetched depth first; it runs on the caller's thread,
     * the background thread for LoadingData.
     */
    void downloadPage(Page item){

        // Load the page
        String url = item.getMl_link();
        CommonFunctions.getPageContent(this, item, url);

        // If the app is configured to preload children, then preload them
        boolean loadChildren = getResources().getBoolean(R.bool.preload_children);

        if (item.list_children.size() != 0 && loadChildren) {
            for (Page child : item.list_children) {
                if (child.getId() > 0) {
                    downloadPage(child);
                }
            }
        }
    }

    /**
     * Loads the menu and homepage posts off the main thread and hands over to showLoaded on the UI
     * thread.
     */
    private class LoadHomepage extends AsyncTask<Void, Void, Void> {

        public LoadHomepage() {}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both layouts are hidden while loading, so neither error nor stale content shows.
            layout_error.setVisibility(View.GONE);
            layout_content.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Menu from the local database first, from the server otherwise
            CategoryPage loadedMenu = CommonFunctions.getAllForLeftMenuFromDB(HomepageActivity.this);
            if (loadedMenu == null) {
                loadedMenu = CommonFunctions.getAllForLeftMenuViaHttp(HomepageActivity.this);
            }

            // A menu from either source is then filled with homepage posts; the device is
            // registered only when that succeeds, and any failure sets nothing_to_display.
            if (loadedMenu != null) {
                nothing_to_display = false;
                cat_pages_menu = loadedMenu;
                loadedMenu = CommonFunctions.getPostsForHomepage(getApplicationContext(), cat_pages_menu, null);
                if (loadedMenu != null) {
                    cat_pages_menu = loadedMenu;
                    Device.getInstance().register();
                } else {
                    Log.e("posts", "nothing in posts");
                    nothing_to_display = true;
                }
            } else {
                Log.e("mnu", "nothing in menu");
                nothing_to_display = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // showLoaded rereads the menu from the database, so what was stored in cat_pages_menu
            // above is replaced there.
            showLoaded();
        }
    }

    /**
     * Checks for changed settings and preloads pages; it returns 0 to ask for a restart and null
     * otherwise.
     */
    private class LoadingData extends AsyncTask<Void, Void, Integer> {

        public LoadingData() {}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Integer result = null;

            boolean changed = CommonFunctions.getSettings(HomepageActivity.this);
            // Changed settings in demo mode give result 0; the preload is skipped, and
            // onPostExecute clears the cache and restarts the app.
            if (changed && SettingsUtils.isInDemoMode()) {
                result = 0;
            } else {
                if (cat_pages_menu != null) {
                    // preload pages
                    // If the app is configured to preload children, then preload them
                    boolean loadPages = HomepageActivity.this.getResources().getBoolean(R.bool.preload_children);



                    // Preloading runs only when mCurrentDown is 0, the pages have not been fetched
                    // yet and preload_children is true; pages with an id of 0 or less are skipped.
                    if (mCurrentDown == 0 && !pagesGot && loadPages) {
                        for (Page item : cat_pages_menu.list_pages) {
                            if (item.getId() > 0) {
                                downloadPage(item);
                            }
                        }
                        pagesGot = true;
                    }

                    List<Category> cats = cat_pages_menu.getList_categories();
                } else {
                    nothing_to_display = true;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result != null) {
                if(result == 0) {
                    Toast.makeText(HomepageActivity.this, R.string.settings_changed_restart, Toast.LENGTH_LONG).show();
                    Utils.cleanCacheAndRestartApp(HomepageActivity.this);
                }
            }
        }
    }

    /**
     * Serves one ListPostFragment per category of cat_to_display, at the same index as the
     * category.
     */
    public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

        /**
         * Most recently created fragment; rebuildDrawer sets it to null before dropping the
         * adapter.
         */
        public ListPostFragment categoriesFragment = null;

        public MyFragmentPagerAdapter() {
            super(getSupportFragmentManager());
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A missing menu or category list gives an empty pager rather than an exception.
            return (cat_to_display != null && cat_to_display.getList_categories() !=null) ? cat_to_display.getList_categories().size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return cat_to_display.getList_categories().get(position).getName();
        }

        /**
         * The fragment receives its category and the firstLoad flag; clearing firstLoad right
         * after means only the first fragment created gets true.
         */
        @Override
        public Fragment getItem(int index) {

            if(cat_to_display != null) {
                Category cat = cat_to_display.getList_categories().get(index);
                categoriesFragment = new ListPostFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable(ListPostFragment.SERIALIZATION, cat);
                bundle.putSerializable(ListPostFragment.FIRST_LOAD, firstLoad);
                firstLoad = false;
                categoriesFragment.setArguments(bundle);
                return categoriesFragment;
            } else {
                return null;
            }
        }

        @Override
        public int getItemPosition(Object object)
        {
            // -2 is PagerAdapter.POSITION_NONE, which makes the pager remove and recreate the
            // page.
            int result = -2;
            MySharedPreferences pref = new MySharedPreferences(HomepageActivity.this);
            boolean new_extended_view = pref.getPreferencesView();

            ListPostFragment f = (ListPostFragment) object;
            Bundle bundle = f.getArguments();
            Category cat = (Category) bundle.getSerializable(ListPostFragment.SERIALIZATION);

            // An unloaded category always gets the current view preference and is recreated; a
            // loaded one is recreated only when the preference differs. For example, loaded with
            // extended_view false and the preference true: the flag becomes true and -2 is
            // returned.
            if (!cat.loaded){
                Log.i("Update Cat", "Updated " + cat.name);
                cat.extended_view = new_extended_view;
            }
            // Check if data changed and update category
            else if (new_extended_view != cat.extended_view) {
                cat.extended_view = new_extended_view;
            } else {
                result = POSITION_UNCHANGED; // no change
            }
            return result;
        }


        /**
         * Returns the index of the first category whose slug equals the given one, or -1 when the
         * slug is null, the list is null or nothing matches.
         */
        public int getPositionBySlug(String slug) {

            if(slug != null) {
                List<Category> categories = cat_to_display.getList_categories();
                if(categories != null) {
                    for(Category category : categories) {
                        if(slug.equals(category.getSlug())) {
                            return categories.indexOf(category);
                        }
                    }
                }
            }

            return -1;
        }

        public void destroy(){
            FragmentManager fm = getSupportFragmentManager();
            // Pops the back stack synchronously until it is empty, so no stacked fragment outlives
            // the adapter that rebuildDrawer throws away.
            while (fm.getBackStackEntryCount() > 0) {
                fm.popBackStackImmediate();

            }
        }
    }

}
