/*
 * Shows one article in a web view inside a screen with a navigation drawer. onCreate reads the
 * post id from the intent, places an ad and sets up the web view, then fetches the post through
 * WordpressRequests.getPost off the main thread and adds an optional featured-image header. It
 * then loads the intent's URL, or shows an error panel when offline, and the retry button
 * refetches the post on a background task and renders its HTML content. The options menu adds
 * comment, share and favorite actions shaped by resource flags and settings, and the comment
 * button routes to one of three comment screens. A nested chrome client swaps the whole content view for a full-screen landscape
 * container when the page asks for a custom view, and mCustomView ties that path to the back key
 * and to onHideCustomView.
 */
package com.zalverel.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ml.ButlerMO.R;
import com.zalverel.application.BaseApplication;
import com.zalverel.object.Image;
import com.zalverel.object.Post;
import com.zalverel.sqlite.FavoritesTable;
import com.zalverel.tools.AdsController;
import com.zalverel.tools.ArticleJavascriptInterface;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.EventsTracker;
import com.zalverel.tools.ImageClickListener;
import com.zalverel.tools.ImageSaveListener;
import com.zalverel.tools.MLWebViewWithLoading;
import com.zalverel.tools.ZalverelDownloadManager;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.SettingsUtils;
import com.zalverel.tools.ShareUtils;
import com.zalverel.tools.ToolbarUtils;
import com.zalverel.tools.WordpressRequests;
import com.zalverel.views.ZalverelChromeClient;
import com.zalverel.views.ZalverelWebChromeClient;

import java.util.List;

/**
 * TargetApi only tells lint that JELLY_BEAN APIs are expected here; it does not stop the class
 * from running on older devices.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SingleArticleActivity extends DrawerFragmentActivity implements ShareActionProvider.OnShareTargetSelectedListener {
    private MLWebViewWithLoading webView;
    /**
     * Private and static and never reassigned in this class, so longClick always returns true and
     * the value is shared by every instance.
     */
    private static Boolean mShowBar = true;
    /**
     * Kept so onBackPressed can call onHideCustomView on the same client that opened the custom
     * view.
     */
    private ZalverelWebChromeClient mWebChromeClient = null;
    /**
     * Refreshed from FavoritesTable whenever the menu is prepared, and flipped locally right after
     * a favorite action.
     */
    boolean mIsFavorite = false;
    private ActionBar mActionBar;
    private FavoritesTable mFavoritesTable;
    private MenuItem mFavouriteItem;
    private MenuItem mItemComments;
    MenuItem itemShare;
    private TextView mTextComments;
    /**
     * Set in onCreate and replaced by LoadSingleArticleData when the user retries, so the menu and
     * comment actions use whichever post was fetched last.
     */
    private Post post;
    private RelativeLayout mContentView;
    /**
     * Non-null exactly while a full-screen custom view is shown; onShowCustomView,
     * onHideCustomView and onBackPressed all branch on it.
     */
    private View mCustomView;
    private FrameLayout mCustomViewContainer;
    String featuredImageUrl = null;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * Intent keys: EXTRA_URL is the page loaded at start, EXTRA_ID is the post number given to
     * getPost (0 when missing); FROM_PUSH is not read in this class.
     */
    public static String EXTRA_URL = "POST_URL";
    public static String EXTRA_ID = "NUMBER";
    public static String FROM_PUSH = "FROM_PUSH";
    /**
     * Filled by openWpComment just before CommentActivity starts, so the post is handed over
     * through this static field rather than the intent.
     */
    public static Post mStaticPost;
    private LinearLayout layout_error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_article);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // These inherited fields must be assigned before setupNavigationDrawer runs, since that
        // method uses them.
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigationView);

        setupNavigationDrawer();


        final int number = getIntent().getIntExtra(EXTRA_ID, 0);

        // Runs after setSupportActionBar so that getSupportActionBar returns the bar backed by
        // this toolbar.
        setUpActionBar(toolbar);

        RelativeLayout adTarget;
        // Only one of the two ad containers is made visible, chosen by the bottom-ads setting; the
        // other keeps its layout visibility.
        if (SettingsUtils.isBottomAds()) {
            adTarget = findViewById(R.id.bottom_ad);
        } else {
            adTarget = findViewById(R.id.top_ad);
        }
        adTarget.setVisibility(View.VISIBLE);

        CommonFunctions.insertAd(this, this, adTarget, getWindowManager());

        webView = findViewById(R.id.txt_article);
        webView.setup(this, null);
        webView.enableProgress(true);
        mWebChromeClient = new SingleArticleZalverelWebChromeClient(this, webView, null);
        webView.setWebChromeClient(mWebChromeClient);

        // The post is fetched off the main thread; the page is set up and loaded once it has
        // arrived, or without it when the fetch fails.
        new AsyncTask<Void, Void, Post>() {
            @Override
            protected Post doInBackground(Void... params) {
                return WordpressRequests.getPost(number);
            }

            @Override
            protected void onPostExecute(Post result) {
                post = result;
                supportInvalidateOptionsMenu();
                // When image links are not followed, image touches go to ImageSaveListener, and
                // page scripts can reach the post's image list through the object exposed as
                // "jsInterface".
                if (!SettingsUtils.isFollowImageLinks()) {
                    webView.setImageTouchListener(new ImageSaveListener(SingleArticleActivity.this, webView.getWebView()));
                    if (post != null)
                        webView.addJavascriptInterface(new ArticleJavascriptInterface(SingleArticleActivity.this, post.getList_images(), webView.getWebView()), "jsInterface");
                }
                final ImageView featuredImage = findViewById(R.id.article_img);

                final SharedPreferences settings = getSharedPreferences("ZalverelPreferences", MODE_PRIVATE);
                // The header needs both the stored preference (default false) and the build-time
                // resource flag to be true.
                final boolean enableFeaturedImages = CommonFunctions.getBooleanPreference(settings, "enable_featured_images", false) && getResources().getBoolean(R.bool.enable_featured_images);
                List<Image> images = post == null ? null : post.getList_images();
                // Only the first image of the post is used for the header.
                if (webView != null && images != null && enableFeaturedImages && !images.isEmpty()) {
                    Image.ImageStructure imageStructure = null;
                    Image image = images.get(0);
                    // The big thumbnail wins when its URL is non-empty; a root-relative URL gets
                    // the site root prefixed, so "/img/a.jpg" becomes root plus "/img/a.jpg", and
                    // this rewrite changes the Image object itself.
                    if (image.getBig_thumb() != null && image.getBig_thumb().url != null && image.getBig_thumb().url.length() > 0) {
                        featuredImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageStructure = image.getBig_thumb();
                        if (imageStructure.url.startsWith("/")) {
                            imageStructure.url = SettingsUtils.getRootUrl() + imageStructure.url;
                        }
                    } else if (enableFeaturedImages) {
                        imageStructure = settings.getString("list_format", "extended").equals("extended") ? image.getMediumLarge() : image.getMedium();
                    }

                    if (imageStructure != null) {
                        // A final copy is needed so the anonymous click listener can read the
                        // chosen URL.
                        final Image.ImageStructure imageSrtFin = imageStructure;
                        // Glide decodes the image as a bitmap and caches both the source and the
                        // resized result on disk.
                        Glide.with(SingleArticleActivity.this)
                                .load(imageStructure.url)
                                .asBitmap()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(featuredImage);

                        featuredImage.setVisibility(View.VISIBLE);
                        featuredImage.setOnClickListener(new View.OnClickListener() {
                            // One listener is built per header and reused for every click, opening
                            // the image viewer on the featured URL.
                            ImageClickListener imageSaveListener = new ImageSaveListener(SingleArticleActivity.this, webView.getWebView());

                            @Override
                            public void onClick(View v) {
                                imageSaveListener.launchImages(imageSrtFin.url);
                            }
                        });
                    }
                }

                // The error panel is shown when the device is offline at start or when a retry
                // fetch returns no post.
                layout_error = findViewById(R.id.layout_error);
                Button btn_retry_connection = findViewById(R.id.btn_retry_connection);
                btn_retry_connection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A retry hides the panel and starts the fetch only when connected; success
                        // renders the post's content HTML instead of reloading EXTRA_URL.
                        if (CommonFunctions.hasInternet(getApplicationContext())) {
                            layout_error.setVisibility(View.GONE);
                            new LoadSingleArticleData().execute();
                        } else
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_internet), Toast.LENGTH_LONG).show();
                    }
                });


                // The first load uses the URL from the intent, not the fetched post's content.
                String url = getIntent().getStringExtra(EXTRA_URL);

                if (CommonFunctions.hasInternet(getApplicationContext())) {
                    webView.loadUrl(url);
                } else {
                    layout_error.setVisibility(View.VISIBLE);
                }
            }
        }.execute();

        AdsController.showInterstial(this, true);
    }

    /**
     * Hides the title and shows the up arrow; onOptionsItemSelected handles that arrow by
     * finishing the activity.
     */
    public void setUpActionBar(Toolbar toolbar) {
        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }

        ToolbarUtils.setBackgroundColor(this, toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the menu hidden while no post is available.
        if (post == null) {
            return false;
        }
        getMenuInflater().inflate(R.menu.menu_article, menu);
        mItemComments = menu.findItem(R.id.action_comment);

        // The comment button shows only if the show_comments resource is true and the comment
        // system setting is not "disabled"; otherwise the item is hidden.
        if (BaseApplication.getInstance().getResources().getBoolean(R.bool.show_comments)) {
            if (!SettingsUtils.getCommentSystem().equals("disabled")) {
                // The item uses a custom action view, so clicks are wired on its inner ImageButton
                // rather than through onOptionsItemSelected.
                ImageButton ibutton = (ImageButton) mItemComments.getActionView().findViewById(R.id.button);
                if (SettingsUtils.isActionBarTextDark()) {
                    ibutton.setImageResource(R.drawable.ic_menu_comment_dark);
                }
                ibutton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        openComments();
                    }
                });

                mTextComments = (TextView) mItemComments.getActionView().findViewById(R.id.comments);
                // The count text takes the toolbar background color.
                mTextComments.setTextColor(ToolbarUtils.getBackgroundColor(this));

                // setCommentsCount needs mItemComments and mTextComments, which are set just
                // above.
                setCommentsCount(post.comments_count);
            } else {
                mItemComments.setVisible(false);
            }
        } else {
            mItemComments.setVisible(false);
        }


        itemShare = menu.findItem(R.id.action_share);

        if (BaseApplication.getInstance().getResources().getBoolean(R.bool.show_share)) {
            configureShareItem();
        } else {
            itemShare.setVisible(false);
        }
        return true;
    }

    /**
     * The share button calls ShareUtils.sharePost directly; it does nothing until
     * onCreateOptionsMenu has set itemShare.
     */
    private void configureShareItem() {
        if (itemShare != null) {
            ImageButton ibutton = (ImageButton) itemShare.getActionView().findViewById(R.id.button);
            if (SettingsUtils.isActionBarTextDark()) {
                ibutton.setImageResource(R.drawable.ic_share_dark);
            }
            ibutton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ShareUtils.sharePost(SingleArticleActivity.this, post);
                }
            });

        }
    }

    @Override
    public boolean onShareTargetSelected(ShareActionProvider share, Intent intent) {
        EventsTracker.getTracker().trackShare(intent.getComponent().getPackageName(), intent.getStringExtra("EXTRA_URL"));
        startActivity(intent);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            case R.id.action_favorite:
                CommonFunctions.addFavoritePost(getApplicationContext(), post, mIsFavorite);
                mIsFavorite = !mIsFavorite;
                changeIcFav();
                break;
        }
        return true;
    }


    /**
     * Adds "&post_id=" and the id to the configured Disqus URL, so id 42 adds "&post_id=42"; the
     * configured URL must already carry a query string.
     */
    public void openDisqusComment(Post post) {
        MySharedPreferences mySharedPreferences = new MySharedPreferences(getApplicationContext());
        mySharedPreferences.getUserPreferences();
        String mainUrl = SettingsUtils.getDisqusUrl();
        mainUrl += "&post_id=" + post.id;

        Intent i = new Intent(getApplicationContext(), DisscusCommentsActivity.class);
        i.putExtra(WebActivity.EXTRA_URL, mainUrl);
        startActivity(i);
        overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
    }

    /**
     * Facebook comments are keyed on the post's own URL.
     */
    public void openFacebookComment(Post post) {

        String mainUrl = post.url;
        Intent i = new Intent(getApplicationContext(), FacebookCommentsActivity.class);
        i.putExtra(WebActivity.EXTRA_URL, mainUrl);
        startActivity(i);
        overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
    }

    /**
     * WordPress comments get the post through mStaticPost instead of an intent extra.
     */
    public void openWpComment(Post post) {
        mStaticPost = post;
        Intent i = new Intent(getApplicationContext(), CommentActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
    }

    /**
     * The explicit setting wins first; otherwise the show_discus and then show_facebook resources
     * decide, with WordPress as the fallback. For example, the setting "none" with show_discus
     * false and show_facebook true opens Facebook.
     */
    public void openComments() {
        if (CommonFunctions.hasInternet(getApplicationContext())) {
            String comSys = SettingsUtils.getCommentSystem();
            if (comSys.equals("disqus")) {
                openDisqusComment(post);
            } else if (comSys.equals("facebook")) {
                openFacebookComment(post);
            } else if (comSys.equals("wordpress")) {
                openWpComment(post);
            } else if (getApplicationContext().getResources().getBoolean(R.bool.show_discus)) {
                openDisqusComment(post);
            } else if (getApplicationContext().getResources().getBoolean(R.bool.show_facebook)) {
                openFacebookComment(post);
            } else {
                openWpComment(post);
            }
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_internet), Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        mFavoritesTable = new FavoritesTable(getApplicationContext());
        mFavoritesTable.open();
        mIsFavorite = mFavoritesTable.checkIfFavoriteInTable(post.getId());
        mFavoritesTable.close();
        mFavouriteItem = menu.findItem(R.id.action_favorite);

        final SharedPreferences settings = SettingsUtils.getSettingsPreference(this);
        // show_favorites defaults to true; when false the item is removed, otherwise changeIcFav
        // uses the mFavouriteItem found above.
        final boolean show_favorites = CommonFunctions.getBooleanPreference(settings, "show_favorites", true);

        if (!show_favorites) {
            menu.removeItem(R.id.action_favorite);
        } else {
            changeIcFav();
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        if (mCustomView != null) {
            mWebChromeClient.onHideCustomView();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Three icon states: a filled star when the post is a favorite, and otherwise a dark or light
     * outline that matches the action bar text.
     */
    public void changeIcFav() {
        if (mFavouriteItem != null) {
            if (mIsFavorite) {
                mFavouriteItem.setIcon(R.drawable.ic_star_on);
            } else {
                mFavouriteItem.setIcon(SettingsUtils.isActionBarTextDark() ? R.drawable.ic_star_dark : R.drawable.ic_star);
            }
        }

    }

    /**
     * Static, so it is shared across instances; onContextItemSelected passes it to the download
     * manager.
     */
    private static String imageUrl;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (!(v instanceof WebView)) {
            return;
        }
        WebView.HitTestResult result = ((WebView) v).getHitTestResult();
        if (result != null) {
            int type = result.getType();
            if (type != WebView.HitTestResult.IMAGE_TYPE && type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                longClick();
                return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean mResult = true;
        if (item.getTitle() == getString(R.string.save_image)) {
            if (!CommonFunctions.hasInternet(this)) {
                Toast.makeText(this, getString(R.string.image_not_saved), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getString(R.string.downloading), Toast.LENGTH_SHORT).show();
                downloadImage(imageUrl);
            }
        } else {
            mResult = false;
        }
        return mResult;
    }

    public void downloadImage(String url) {
        ZalverelDownloadManager.getDownloadManager().downloadImage(url);
    }


    public boolean longClick() {
        return mShowBar;
    }

    /**
     * Needs the menu to exist first. The number shows only when neither show_discus nor
     * show_facebook is set, and a count of zero or less shows as blank, so 5 shows "5" and 0 shows
     * "".
     */
    public void setCommentsCount(int comments_count) {
        if (mItemComments != null && mTextComments != null) {
            if (!getResources().getBoolean(R.bool.show_discus) && !getResources().getBoolean(R.bool.show_facebook)) {
                if (comments_count > 0)
                    mTextComments.setText("" + comments_count);
                else
                    mTextComments.setText("");
            } else {
                mTextComments.setText("");
            }
        }
    }

    /**
     * Runs after a retry: doInBackground rereads the id and fetches the post off the UI thread,
     * storing it in the activity's post field. onPostExecute, on the UI thread, either renders the
     * content or shows the error panel.
     */
    private class LoadSingleArticleData extends AsyncTask<Void, Void, Void> {
        String data;

        @Override
        protected Void doInBackground(Void... params) {
            int number = getIntent().getIntExtra(SingleArticleActivity.EXTRA_ID, 0);
            post = WordpressRequests.getPost(number);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (post != null) {
                data = post.getContent();
                // The site root serves as the base URL, so relative links and images in the
                // content resolve against it.
                webView.loadDataWithBaseURL(SettingsUtils.getRootUrl(), data, "text/html; charset=utf-8", "utf-8", "");
            } else {
                layout_error.setVisibility(View.VISIBLE);
            }
        }
    }

    private class SingleArticleZalverelWebChromeClient extends ZalverelWebChromeClient {
        /**
         * These match-parent parameters are shared by the black container and the custom view
         * placed inside it.
         */
        FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        public SingleArticleZalverelWebChromeClient(Activity activity, MLWebViewWithLoading mWebView, ZalverelChromeClient.ValueCallbackSettable callbackInterface) {
            super(activity, mWebView, callbackInterface);
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

            mActionBar.hide();

            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            mContentView = (RelativeLayout) findViewById(R.id.content_frame);
            mContentView.setVisibility(View.GONE);

            mCustomViewContainer = new FrameLayout(SingleArticleActivity.this);
            mCustomViewContainer.setLayoutParams(LayoutParameters);
            mCustomViewContainer.setBackgroundResource(android.R.color.black);

            view.setLayoutParams(LayoutParameters);
            mCustomViewContainer.addView(view);

            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
            // The container becomes the activity's content view, and mContentView is kept so
            // onHideCustomView can restore it.
            setContentView(mCustomViewContainer);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);

        }

        @Override
        public void onHideCustomView() {

            mActionBar.show();

            if (mCustomView == null)
                return;

            mCustomView.setVisibility(View.GONE);

            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;

            mCustomViewContainer.setVisibility(View.GONE);
            mCustomViewCallback.onCustomViewHidden();

            mContentView.setVisibility(View.VISIBLE);
            setContentView(mContentView);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
        }
    }

}
