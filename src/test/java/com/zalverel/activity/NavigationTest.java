/*
 * Checks how the app moves between screens. It covers search, pages opened from the drawer or kept
 * for offline use, drawer links to posts, other sites and mail, the in-app browser's history and
 * long-press menu, and links inside an article. Screens are built directly with Robolectric from
 * the intents the app would send, and the activity each action starts is read back through next or
 * nextIntent. listedTitles and pageHtml both wait for background loads: the first reads the row
 * titles of a post list, the second the last HTML given to the page web view.
 */
package com.zalverel.activity;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ml.ButlerMO.R;
import com.zalverel.AppTestCase;
import com.zalverel.tools.MLWebView;
import com.zalverel.tools.MLWebViewWithLoading;
import com.zalverel.tools.SettingsUtils;
import com.zalverel.tools.ZalverelWebViewClient;

import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NavigationTest extends AppTestCase {

    /**
     * Waits for rows, then collects their titles in display order; only rows currently laid out as
     * children are read.
     */
    private static List<String> listedTitles(Activity screen) throws Exception {
        RecyclerView list = screen.findViewById(R.id.post_list);
        waitFor(() -> list.getChildCount() > 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.txt_title_art)).getText().toString());
        }
        return titles;
    }

    private static String pageHtml(Activity screen) throws Exception {
        MLWebViewWithLoading webView = screen.findViewById(R.id.page_webview);
        return waitFor(() -> {
            // Page screens put their HTML in through loadDataWithBaseURL, so the shadow's last
            // such call holds the page; waitFor retries while it is null.
            ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView.getWebView()).getLastLoadDataWithBaseURL();
            return page != null ? page.data : null;
        });
    }

    @Test
    public void searchListsTheMatchingPostsWhileAnEmptyOrOfflineSearchOpensNothing() throws Exception {
        HomepageActivity home = startApp();
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        SearchView search = (SearchView) waitFor(() -> toolbar.getMenu().findItem(R.id.action_search)).getActionView();
        // An empty query starts no activity, and an offline query starts none either, only showing
        // the internet error toast.
        search.setQuery("", true);
        assertNull(shadowOf(home).getNextStartedActivity());
        setOnline(false);
        search.setQuery("market", true);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(home.getString(R.string.error_internet), ShadowToast.getTextOfLatestToast());

        setOnline(true);
        search.setQuery("market", true);
        SearchActivity results = next(home, SearchActivity.class);
        // Two posts match "market", in the order the search screen lists them.
        assertEquals(List.of("Year-End Review", "Winter Market on the Square"), listedTitles(results));

        // A query no post matches shows the no-posts message instead of rows.
        Intent nothing = new Intent(app, SearchActivity.class).putExtra(SearchActivity.EXTRA_SEARCH, "zebra");
        SearchActivity none = Robolectric.buildActivity(SearchActivity.class, nothing).setup().get();
        TextView message = none.findViewById(R.id.list_message);
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(none.getString(R.string.no_posts), message.getText().toString());
    }

    @Test
    public void drawerPageShowsItsHtmlAndPreloadedChildPagesShowOffline() throws Exception {
        HomepageActivity home = startApp();
        Intent about = drawerItem("About");
        // The drawer's About entry carries page id 10.
        assertEquals(10, about.getIntExtra(PageActivity.EXTRA_ID, 0));
        String html = pageHtml(Robolectric.buildActivity(PageActivity.class, about).setup().get());
        assertTrue(html.contains("small town magazine"));
        // The About page links to its child page 11, which is checked offline next.
        assertTrue(html.contains("?page_id=11"));

        setOnline(false);
        Intent team = new Intent(app, PageActivity.class).putExtra(PageActivity.EXTRA_ID, 11);
        // Page 11 still shows offline, from what was kept when About loaded; a new screen is built
        // on each poll until the HTML holds the expected text.
        waitFor(() -> pageHtml(Robolectric.buildActivity(PageActivity.class, team).setup().get()).contains("Anna writes the news"));
    }

    @Test
    public void pageNotKeptShowsTheErrorOfflineAndRetryLoadsIt() throws Exception {
        setOnline(false);
        // Page 13 was never loaded, so offline there is nothing kept to show; the URL extra gives
        // the retry something to fetch.
        Intent intent = new Intent(app, PageActivity.class).putExtra(PageActivity.EXTRA_ID, 13)
                .putExtra(PageActivity.EXTRA_URL, SettingsUtils.getPageUrl() + 13);
        PageActivity page = Robolectric.buildActivity(PageActivity.class, intent).setup().get();
        waitFor(() -> page.findViewById(R.id.layout_error).getVisibility() == View.VISIBLE);
        setOnline(true);
        page.findViewById(R.id.btn_retry_connection).performClick();
        assertTrue(pageHtml(page).contains("A page without a title"));
    }

    @Test
    public void drawerLinksOpenPostsInTheAppAndOtherSitesInTheBrowserAndContactMailsTheSite() throws Exception {
        startApp();
        // A drawer link to a post of the site opens ArticleActivity with its id; a link elsewhere
        // opens BrowserActivity with the URL; the contact entry is a mailto view with empty
        // subject and body.
        Intent welcome = drawerItem("Welcome post");
        assertEquals(ArticleActivity.class.getName(), welcome.getComponent().getClassName());
        assertEquals(101, welcome.getIntExtra(ArticleActivity.EXTRA_ARTICLE_ID, 0));
        Intent example = drawerItem("Example site");
        assertEquals(BrowserActivity.class.getName(), example.getComponent().getClassName());
        assertEquals("http://example.org/", example.getStringExtra(BrowserActivity.EXTRA_URL));
        Intent contact = drawerItem("Contact us by email");
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        assertEquals("mailto:editor@example.org?subject=&body=", contact.getDataString());
    }

    @Test
    public void browserGoesBackAndForwardAndLongPressSavesImagesOrTogglesTheBar() throws Exception {
        Intent intent = new Intent(app, BrowserActivity.class).putExtra(BrowserActivity.EXTRA_URL, site.getRootUrl() + "/?p=101");
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        WebView webView = ((MLWebViewWithLoading) browser.findViewById(R.id.browser)).getWebView();
        assertEquals(site.getRootUrl() + "/?p=101", shadowOf(webView).getLastLoadedUrl());
        // the pages the reader went through
        shadowOf(webView).pushEntryToHistory(site.getRootUrl() + "/?p=101");
        // With ?p=102 now the current history entry, the back action has somewhere to go.
        shadowOf(webView).pushEntryToHistory(site.getRootUrl() + "/?p=102");
        Toolbar toolbar = browser.findViewById(R.id.toolbar);
        waitFor(() -> toolbar.getMenu().size() > 0);
        // The options menu is rebuilt so the back item's enabled state reflects the new history
        // before it is awaited.
        browser.invalidateOptionsMenu();
        waitFor(() -> toolbar.getMenu().findItem(R.id.action_back).isEnabled());
        toolbar.getMenu().performIdentifierAction(R.id.action_back, 0);
        assertEquals(site.getRootUrl() + "/?p=101", webView.getUrl());
        browser.invalidateOptionsMenu();
        waitFor(() -> toolbar.getMenu().findItem(R.id.action_forward).isEnabled());
        toolbar.getMenu().performIdentifierAction(R.id.action_forward, 0);
        assertEquals(site.getRootUrl() + "/?p=102", webView.getUrl());

        // A long press on something that is not an image hides the action bar.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        webView.showContextMenu();
        assertFalse(browser.getSupportActionBar().isShowing());

        String image = site.getRootUrl() + "/wp-content/uploads/harbour-1200x800.png";
        // A long press on an image opens a dialog whose first item starts a download, giving a
        // toast and one DownloadManager request.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
        webView.showContextMenu();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(browser.getString(R.string.downloading), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void linksInAnArticleOpenTheirScreens() throws Exception {
        startApp();
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class,
                new Intent(app, ArticleActivity.class).putExtra(ArticleActivity.EXTRA_ARTICLE_ID, 105)).setup().get();
        // Each handleUrlLoad below returns true, meaning the app takes the link itself instead of
        // letting the web view load it; the screen it opens is then read with next or nextIntent.
        MLWebView links = ((MLWebViewWithLoading) article.findViewById(R.id.txt_descr_art)).getWebView();
        String root = site.getRootUrl();

        // page_id opens PageActivity, p opens ArticleActivity, and cat opens CategoryActivity
        // titled with the category's name.
        assertTrue(links.handleUrlLoad(root + "/?page_id=10"));
        assertEquals(10, next(article, PageActivity.class).getIntent().getIntExtra(PageActivity.EXTRA_ID, 0));
        assertTrue(links.handleUrlLoad(root + "/?p=102"));
        assertEquals(102, nextIntent(article).getIntExtra(ArticleActivity.EXTRA_ARTICLE_ID, 0));
        assertTrue(links.handleUrlLoad(root + "/?cat=3"));
        CategoryActivity guides = next(article, CategoryActivity.class);
        assertEquals("Guides", guides.getTitle().toString());
        assertEquals("Reading Offline", listedTitles(guides).get(0));

        // a permalink of the site is looked up: one post opens it, a category lists it
        assertTrue(links.handleUrlLoad(root + "/2026/11/autumn-opening-hours/"));
        // The permalink resolves to post 102, the same id the ?p=102 link gave.
        assertEquals(102, nextIntent(article).getIntExtra(ArticleActivity.EXTRA_ARTICLE_ID, 0));
        assertTrue(links.handleUrlLoad(root + "/category/news/"));
        CategoryActivity news = next(article, CategoryActivity.class);
        assertEquals("News", news.getTitle().toString());
        assertEquals("Year-End Review", listedTitles(news).get(0));

        // A mailto link becomes an ACTION_SEND intent with the address as its first recipient.
        assertTrue(links.handleUrlLoad("mailto:editor@example.org"));
        Intent mail = nextIntent(article);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("editor@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(links.handleUrlLoad("http://example.org/"));
        assertEquals("http://example.org/", next(article, BrowserActivity.class).getIntent().getStringExtra(BrowserActivity.EXTRA_URL));

        // a file on another host is offered for download
        String brochure = root.replace("localhost", "LOCALHOST") + "/wp-content/uploads/brochure.zip";
        assertTrue(links.handleUrlLoad(brochure));
        AlertDialog ask = (AlertDialog) waitFor(ShadowDialog::getLatestDialog);
        assertTrue(((TextView) ask.findViewById(android.R.id.message)).getText().toString().startsWith("brochure.zip"));

        // a style sheet with quotes and line breaks reaches the page whole
        String css = "body { font-family: 'Open Sans'; }\np { margin: 0; }";
        ((ZalverelWebViewClient) shadowOf(links).getWebViewClient()).injectCSS(links, css);
        String script = shadowOf(links).getLastLoadedUrl();
        // The script assigns a JavaScript string literal to innerHTML. The slice between
        // "innerHTML = " (12 characters) and "; head.appendChild" is that literal, and JSONTokener
        // parses it back so it can be compared with the original CSS.
        String literal = script.substring(script.indexOf("innerHTML = ") + 12, script.indexOf("; head.appendChild"));
        assertEquals(css, new JSONTokener(literal).nextValue());
    }
}
