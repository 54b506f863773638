/*
 * Robolectric tests of the post and page screens: opening an article from the home list or by id,
 * the offline error and retry, favourites, sharing, the comment systems, the image viewer,
 * long-press image download, the single-article screen, and the plain web page with its file
 * chooser. Helpers open an ArticleActivity by id, return its web view, wait until the toolbar menu
 * is inflated and query the favourites table. Content checks read what the shadow web view last
 * loaded, either HTML data with a base URL or a plain URL, and match text from the site's posts.
 */
package com.zalverel.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ml.ButlerMO.R;
import com.zalverel.AppTestCase;
import com.zalverel.sqlite.FavoritesTable;
import com.zalverel.tools.ArticleJavascriptInterface;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.MLWebViewWithLoading;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.SettingsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ArticleTest extends AppTestCase {

    /**
     * setup() runs the activity through create, start and resume, so its first load has begun by
     * the time it returns.
     */
    private ArticleActivity openArticle(int id) {
        Intent intent = new Intent(app, ArticleActivity.class).putExtra(ArticleActivity.EXTRA_ARTICLE_ID, id);
        return Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
    }

    /**
     * The article's content web view is the MLWebViewWithLoading with id txt_descr_art.
     */
    private static MLWebViewWithLoading articleWebView(Activity article) {
        return article.findViewById(R.id.txt_descr_art);
    }

    /**
     * The toolbar menu is filled later, so this polls until it holds at least one item and then
     * returns it.
     */
    private static Menu toolbarMenu(Activity activity) throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return waitFor(() -> toolbar.getMenu().size() > 0 ? toolbar.getMenu() : null);
    }

    /**
     * Opens the favourites table, checks the id and closes the table again, so no handle stays
     * open between steps.
     */
    private boolean isFavorite(int id) {
        FavoritesTable favorites = new FavoritesTable(app);
        favorites.open();
        boolean favorite = favorites.checkIfFavoriteInTable(id);
        favorites.close();
        return favorite;
    }

    @Test
    public void tappedPostOpensWithItsContentAndFeaturedImage() throws Exception {
        HomepageActivity home = startApp();
        // Clicks the first row of the list that is currently shown.
        currentList(home).getChildAt(0).performClick();
        ArticleActivity article = next(home, ArticleActivity.class);
        // The post is loaded as HTML data with its permalink as the base URL.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(articleWebView(article).getWebView()).getLastLoadDataWithBaseURL();
        assertTrue(page.data.contains("It was a busy year"));
        assertTrue(page.baseUrl.endsWith("/year-end-review/"));
        assertEquals(View.VISIBLE, article.findViewById(R.id.article_img).getVisibility());
    }

    @Test
    public void postNotKeptComesFromTheSiteAndOfflineRetryOpensItOnceOnline() throws Exception {
        ArticleActivity article = openArticle(101);
        // Post 101 comes from the site and renders with its content.
        assertTrue(shadowOf(articleWebView(article).getWebView()).getLastLoadDataWithBaseURL().data.contains("Welcome!"));

        setOnline(false);
        // Going offline and pointing the site URL at localhost:1 means no request can succeed, so
        // retry only shows the error_internet toast.
        SettingsUtils.getSettingsPreference(app).edit().putString("appetizer_url", "http://localhost:1").commit();
        ArticleActivity offline = openArticle(102);
        assertEquals(View.VISIBLE, offline.findViewById(R.id.layout_error).getVisibility());
        offline.findViewById(R.id.btn_retry_connection).performClick();
        assertEquals(offline.getString(R.string.error_internet), ShadowToast.getTextOfLatestToast());

        setOnline(true);
        // Once both are restored, retry starts a new ArticleActivity and finishes the old one.
        SettingsUtils.getSettingsPreference(app).edit().putString("appetizer_url", site.getRootUrl()).commit();
        offline.findViewById(R.id.btn_retry_connection).performClick();
        ArticleActivity again = next(offline, ArticleActivity.class);
        assertTrue(offline.isFinishing());
        assertTrue(shadowOf(articleWebView(again).getWebView()).getLastLoadDataWithBaseURL().data.contains("town hall opens at 9"));
    }

    @Test
    public void starKeepsThePostAmongFavouritesWhichListAndOpenIt() throws Exception {
        ArticleActivity article = openArticle(103);
        Menu menu = toolbarMenu(article);
        // The favourite action toggles: this first call stores 103, and the call at the end
        // removes it.
        menu.performIdentifierAction(R.id.action_favorite, 0);
        assertTrue(isFavorite(103));

        HomepageActivity home = startApp();
        Intent favoritesItem = drawerItem(home.getString(R.string.page_title_favorites));
        FavoritesActivity list = Robolectric.buildActivity(FavoritesActivity.class, favoritesItem).setup().get();
        RecyclerView posts = list.findViewById(R.id.post_list);
        // The favourites screen lists exactly one post, the one just starred, and tapping it opens
        // that post's id.
        waitFor(() -> posts.getChildCount() == 1);
        assertEquals("Getting Started with the App", ((TextView) posts.getChildAt(0).findViewById(R.id.txt_title_art)).getText());
        posts.getChildAt(0).performClick();
        assertEquals(103, nextIntent(list).getIntExtra(ArticleActivity.EXTRA_ARTICLE_ID, 0));

        menu.performIdentifierAction(R.id.action_favorite, 0);
        assertFalse(isFavorite(103));
    }

    @Test
    public void shareSendsThePostsTitleAndUrl() throws Exception {
        ArticleActivity article = openArticle(101);
        // Share is a custom action view, and the click goes to the button inside it.
        toolbarMenu(article).findItem(R.id.action_share).getActionView().findViewById(R.id.button).performClick();
        Intent chooser = nextIntent(article);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT, and its text ends with the
        // post's permalink path.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/2026/11/welcome-to-the-stand-in-site/"));
    }

    @Test
    public void wordpressCommentsAreListedAndANewOneIsPostedWithTheProfile() throws Exception {
        ArticleActivity article = openArticle(101);
        View comments = toolbarMenu(article).findItem(R.id.action_comment).getActionView();
        // The comment action view shows the site's comment count, which is 2 for post 101.
        assertEquals("2", ((TextView) comments.findViewById(R.id.comments)).getText().toString());
        comments.findViewById(R.id.button).performClick();
        CommentActivity screen = next(article, CommentActivity.class);
        ListView list = screen.findViewById(R.id.comments_list);
        waitFor(() -> list.getAdapter().getCount() == 2);

        ((EditText) screen.findViewById(R.id.comment_text)).setText("Nice to read");
        screen.findViewById(R.id.comment_send).performClick();
        // Text alone is refused with the comment_fill_all toast, because name and email are
        // required too.
        assertEquals(screen.getString(R.string.comment_fill_all), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.comment_name)).setText("Gina");
        ((EditText) screen.findViewById(R.id.comment_email)).setText("gina@example.org");
        screen.findViewById(R.id.comment_send).performClick();
        waitFor(() -> list.getAdapter().getCount() == 3);
        // The site holds the new comment as the third for post 101 (index 2), and the name entered
        // is kept in the user preferences.
        assertEquals("Nice to read", site.getComments(101).get(2).get("content"));
        assertEquals("Gina", new MySharedPreferences(app).getUserPreferences().getName());
    }

    @Test
    public void disqusAndFacebookCommentsOpenTheirPages() throws Exception {
        site.setConfig("comments_system", "disqus");
        // getSettings reads the site's config again, so the changed comment system applies before
        // the article is opened.
        CommonFunctions.getSettings(app);
        ArticleActivity article = openArticle(101);
        toolbarMenu(article).findItem(R.id.action_comment).getActionView().findViewById(R.id.button).performClick();
        DisscusCommentsActivity disqus = next(article, DisscusCommentsActivity.class);
        // Disqus comments load a plugin page with the shortname and the post id as query
        // parameters.
        assertEquals(SettingsUtils.getPluginsUrl() + "/comments/disqus.php?shortname=standin-site&post_id=101",
                shadowOf(((MLWebViewWithLoading) disqus.findViewById(R.id.txt_descr_art)).getWebView()).getLastLoadedUrl());

        site.setConfig("comments_system", "facebook");
        CommonFunctions.getSettings(app);
        article = openArticle(101);
        toolbarMenu(article).findItem(R.id.action_comment).getActionView().findViewById(R.id.button).performClick();
        // Facebook comments open a FacebookCommentsActivity that is given the post's URL.
        assertTrue(next(article, FacebookCommentsActivity.class).getIntent().getStringExtra(WebActivity.EXTRA_URL).endsWith("/2026/11/welcome-to-the-stand-in-site/"));
    }

    @Test
    public void tappedImageOpensTheImageViewerAtThatImage() throws Exception {
        ArticleActivity article = openArticle(108);
        WebView webView = articleWebView(article).getWebView();
        // The interface is fetched under the name jsInterface, which is the name the article
        // registered with the web view.
        ArticleJavascriptInterface page = (ArticleJavascriptInterface) shadowOf(webView).getJavascriptInterface("jsInterface");
        String concert = site.getRootUrl() + "/wp-content/uploads/concert-1400x933.png";
        String stage = site.getRootUrl() + "/wp-content/uploads/stage-1200x800.png";
        // what the page's script sends: the images' links (none here) and sources, and the one tapped
        page.fillImageArray(concert + "," + stage, concert + "," + stage, stage);
        // Tapping stage, the second image, opens the viewer at index 1 with both sources in page
        // order.
        ImagePagerActivity viewer = next(article, ImagePagerActivity.class);
        String[] images = viewer.getIntent().getStringArrayExtra(ImagePagerActivity.EXTRA_IMAGES);
        assertArrayEquals(new String[]{concert, stage}, images);
        // The pager is taken as the first child of the activity's content view.
        ViewPager pager = (ViewPager) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void longPressOnAnImageDownloadsItAfterAsking() throws Exception {
        ArticleActivity article = openArticle(108);
        WebView webView = articleWebView(article).getWebView();
        String stage = site.getRootUrl() + "/wp-content/uploads/stage-1200x800.png";
        // The hit-test result makes the web view report an image at the touched point.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, stage));
        long down = SystemClock.uptimeMillis();
        webView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // held for 600 ms, on the clock the app reads
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        webView.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, 10, 10, 0));

        // The long press asks with the save_image message, and confirming it enqueues a single
        // download.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(article.getString(R.string.save_image), shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        DownloadManager downloads = (DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDownloads = shadowOf(downloads);
        assertEquals(1, shadowDownloads.getRequestCount());
        // The query returns the one enqueued request, and its id is used to fetch the request from
        // the shadow.
        Cursor enqueued = downloads.query(new DownloadManager.Query());
        enqueued.moveToFirst();
        long id = enqueued.getLong(enqueued.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowDownloads.getRequest(id);
        assertEquals(Uri.parse(stage), shadowOf(request).getUri());
        // The file is saved under Download with the name taken from the URL.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("Download/stage-1200x800.png"));

        // Marking the request successful and broadcasting completion with its id makes the app
        // show the downloaded_simple toast.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        waitFor(() -> article.getString(R.string.downloaded_simple).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void singleArticleLoadsItsUrlAndOfflineRetryRendersThePost() throws Exception {
        setOnline(false);
        Intent intent = new Intent(app, SingleArticleActivity.class)
                .putExtra(SingleArticleActivity.EXTRA_ID, 105).putExtra(SingleArticleActivity.EXTRA_URL, site.getRootUrl() + "/?p=105");
        // Copying the intent keeps id 999 out of the shared intent, and while offline both the
        // unknown id and 105 show the error layout.
        SingleArticleActivity missing = Robolectric.buildActivity(SingleArticleActivity.class, new Intent(intent).putExtra(SingleArticleActivity.EXTRA_ID, 999)).setup().get();
        waitFor(() -> missing.findViewById(R.id.layout_error).getVisibility() == View.VISIBLE);
        SingleArticleActivity article = Robolectric.buildActivity(SingleArticleActivity.class, intent).setup().get();
        waitFor(() -> article.findViewById(R.id.layout_error).getVisibility() == View.VISIBLE);
        setOnline(true);
        // Once online, retry renders post 105 as HTML data.
        article.findViewById(R.id.btn_retry_connection).performClick();
        MLWebViewWithLoading webView = article.findViewById(R.id.txt_article);
        waitFor(() -> shadowOf(webView.getWebView()).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(webView.getWebView()).getLastLoadDataWithBaseURL().data.contains("opening hours"));

        // Built while online, the screen loads the post's URL directly rather than rendering data.
        SingleArticleActivity online = Robolectric.buildActivity(SingleArticleActivity.class, intent).setup().get();
        waitFor(() -> (site.getRootUrl() + "/?p=105").equals(shadowOf(((MLWebViewWithLoading) online.findViewById(R.id.txt_article)).getWebView()).getLastLoadedUrl()));
        Menu menu = toolbarMenu(online);
        // Favourite, share and comment work on the single-article screen as they do on the article
        // screen.
        menu.performIdentifierAction(R.id.action_favorite, 0);
        assertTrue(isFavorite(105));
        menu.findItem(R.id.action_share).getActionView().findViewById(R.id.button).performClick();
        assertEquals(Intent.ACTION_CHOOSER, nextIntent(online).getAction());
        menu.findItem(R.id.action_comment).getActionView().findViewById(R.id.button).performClick();
        next(online, CommentActivity.class);
    }

    @Test
    public void webPageLoadsItsUrlAndHandsChosenFilesBackToThePage() throws Exception {
        Intent intent = new Intent(app, WebActivity.class).putExtra(WebActivity.EXTRA_URL, site.getRootUrl() + "/?page_id=12");
        WebActivity screen = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView webView = ((MLWebViewWithLoading) screen.findViewById(R.id.txt_descr_art)).getWebView();
        // The screen loads its EXTRA_URL into the web view.
        assertEquals(site.getRootUrl() + "/?page_id=12", shadowOf(webView).getLastLoadedUrl());

        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        // The callback stores the URIs the page would receive, so the test can read them
        // afterwards.
        ValueCallback<Uri[]> callback = chosen::set;
        // The parameters ask for one image, and createIntent gives the GET_CONTENT intent that the
        // chrome client starts.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        // The chooser is started for a result, and that request is what the result is sent back
        // to.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        Uri photo = Uri.parse("content://media/photo/1");
        // RESULT_OK with a content URI as data delivers exactly that one URI to the callback.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, chosen.get());
    }
}
