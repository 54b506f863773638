/*
 * Drives the app from its splash screen to the home screen under Robolectric, against a test site
 * that each test configures through site.setConfig before launch. It then checks what the home
 * screen shows: the stored settings and menu, the tabs and post rows, static home pages, and the
 * offline error with its retry button. Loads finish after setup returns, so most tests poll with
 * waitFor until a list fills or a view changes. Stored preferences such as appetizer_url decide
 * which server the app reaches. Offline tests therefore point that address at a closed port, and
 * later point it back at the site before retrying.
 */
package com.zalverel.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ml.ButlerMO.R;
import com.zalverel.AppTestCase;
import com.zalverel.object.Category;
import com.zalverel.object.Post;
import com.zalverel.sqlite.PostsTable;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.SettingsUtils;
import com.zalverel.tools.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestCase {

    @Test
    public void launcherStoresTheSiteSettingsAndMenuAndListsTheFirstTabsPosts() throws Exception {
        // With no stored site address, the address passed in the plugin_url extra is the one the
        // first assertion below expects to find saved after launch.
        SettingsUtils.getSettingsPreference(app).edit().remove("appetizer_url").commit();
        Intent launch = new Intent(app, SplashScreenActivity.class).putExtra("plugin_url", site.getRootUrl());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        HomepageActivity home = next(splash, HomepageActivity.class);

        SharedPreferences settings = SettingsUtils.getSettingsPreference(app);
        assertEquals(site.getRootUrl(), settings.getString("appetizer_url", null));
        assertEquals("extended", settings.getString("list_format", null));
        assertEquals(10, settings.getInt("home_page_id", 0));
        List<String> categories = new ArrayList<>();
        for (Category category : CommonFunctions.getAllForLeftMenuFromDB(app).getList_categories()) {
            categories.add(category.getName());
        }
        // The categories come back from the local database in the site's order with "All" first,
        // and the tab bar mirrors them, so tab index 2 is Guides.
        assertEquals(List.of("All", "News", "Guides", "Events"), categories);

        TabLayout tabs = home.findViewById(R.id.sliding_tabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(4, tabs.getTabCount());
        assertEquals("Guides", tabs.getTabAt(2).getText().toString());
        // waitFor re-runs the lambda until it yields a list that already has rows; the null result
        // means "not yet".
        RecyclerView list = waitFor(() -> {
            RecyclerView l = currentList(home);
            return l != null && l.getChildCount() > 0 ? l : null;
        });
        View first = list.getChildAt(0);
        assertEquals("Year-End Review", text(first, R.id.txt_title_art));
        assertEquals("November 12, 2026", text(first, R.id.txt_date_art));
        assertEquals("Editorial", text(first, R.id.txt_custom1));
        assertEquals(View.VISIBLE, first.findViewById(R.id.txt_excerpt).getVisibility());
        // The extended format stacks a row vertically, unlike the horizontal compact row checked
        // in the next test.
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) first).getOrientation());
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void siteSettingsGiveTheCompactListWithoutDatesExcerptsOrCustomField() throws Exception {
        site.setConfig("list_format", "compact");
        site.setConfig("enable_dates", "false");
        site.setConfig("show_excerpts", "false");
        site.setConfig("show_custom_field", "false");
        HomepageActivity home = startApp();
        RecyclerView list = waitFor(() -> {
            RecyclerView l = currentList(home);
            return l != null && l.getChildCount() >= 5 ? l : null;
        });
        View first = list.getChildAt(0);
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) first).getOrientation());
        // With dates disabled, the date view holds a single space instead of being hidden.
        assertEquals(" ", text(first, R.id.txt_date_art));
        assertEquals(View.GONE, first.findViewById(R.id.txt_excerpt).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.txt_custom1).getVisibility());
        View concert = list.getChildAt(4);
        assertEquals("Concert in the Park", text(concert, R.id.txt_title_art));
        // The fifth post has one comment, so its comment line stays visible even in the compact
        // format.
        assertEquals("1", text(concert, R.id.text_comments));
        assertEquals(View.VISIBLE, concert.findViewById(R.id.commentsLine).getVisibility());
    }

    @Test
    public void drawerCategorySwitchesTheTab() throws Exception {
        HomepageActivity home = startApp();
        // Delivering the intent the drawer entry would send switches to that category's tab; the
        // switch is recognised when the first title is the category's first post.
        home.onNewIntent(drawerItem("Guides"));
        waitFor(() -> {
            RecyclerView list = currentList(home);
            return list != null && titles(list).size() > 0 && titles(list).get(0).equals("Reading Offline");
        });
        assertEquals(2, ((TabLayout) home.findViewById(R.id.sliding_tabs)).getSelectedTabPosition());
    }

    @Test
    public void endOfListLoadsTheNextPageAndPullToRefreshReloadsFromTheSite() throws Exception {
        HomepageActivity home = startApp();
        home.onNewIntent(drawerItem("News"));
        RecyclerView news = waitFor(() -> {
            RecyclerView l = currentList(home);
            // The first page of News holds five posts; scrolling to the last one, index 4, makes
            // the app fetch the next page, whose two posts bring the count to seven.
            return l != null && l.getAdapter().getItemCount() == 5 ? l : null;
        });
        news.scrollToPosition(4);
        waitFor(() -> news.getAdapter().getItemCount() == 7);

        // a post kept that the site does not have goes away on refresh
        Post gone = new Post();
        gone.id = 999;
        gone.title = "Gone";
        PostsTable table = new PostsTable(app);
        table.open();
        table.insertItemWithCheck(gone, "news");
        table.close();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) news.getParent();
        // SwipeRefreshLayout keeps its listener in the private mListener field, so reflection
        // fetches it and onRefresh is called directly, as a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> {
            RecyclerView l = currentList(home);
            // After the refresh the list holds the first page of five again, and the table checks
            // below show the kept News posts were replaced, dropping id 999.
            return l != null && l.getAdapter().getItemCount() == 5;
        });
        table.open();
        assertNull(table.getPostsById(999));
        assertEquals(5, table.getPostsByCategory("news").size());
        table.close();
    }

    @Test
    public void staticHomeTypeOneShowsTheSitePageInsteadOfTabs() throws Exception {
        // Home type 1 shows a site page in a web view; the expected URL carries page id 10, the
        // home_page_id the first test finds stored.
        site.setConfig("home_page_type", 1);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        HomepageActivity home = next(splash, HomepageActivity.class);
        View webView = home.findViewById(R.id.home_webview);
        String url = waitFor(() -> shadowOf(((com.zalverel.tools.MLWebViewWithLoading) webView).getWebView()).getLastLoadedUrl());
        assertEquals(SettingsUtils.getPluginsUrl() + "/get_page.php?page_ID=10", url);
        assertEquals(View.VISIBLE, webView.getVisibility());
        waitFor(() -> home.findViewById(R.id.sliding_tabs).getVisibility() == View.GONE);
        // In this mode the drawer has an "All articles" entry opening the allposts tab, and a
        // "Home" entry flagged with EXTRA_HOMEPAGE.
        assertEquals("allposts", drawerItem("All articles").getStringExtra(HomepageActivity.EXTRA_TAB_SELECTED));
        assertTrue(drawerItem("Home").getBooleanExtra(HomepageActivity.EXTRA_HOMEPAGE, false));
    }

    @Test
    public void offlineStaticHomeShowsRetryWhichLoadsTheHomeUrlOnceOnline() throws Exception {
        site.setConfig("home_page_type", 2);
        site.setConfig("home_page_url", site.getRootUrl() + "/?page_id=12");
        // Writing the same type and URL to preferences makes them known without the site, since
        // the stored address points to a closed port.
        SettingsUtils.getSettingsPreference(app).edit().putInt("home_page_type", 2)
                .putString("home_page_url", site.getRootUrl() + "/?page_id=12")
                .putString("appetizer_url", "http://localhost:" + closedPort()).commit();
        setOnline(false);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        HomepageActivity home = next(splash, HomepageActivity.class);
        View error = home.findViewById(R.id.layout_error);
        // Setup returns before the failed load does, so the error layout is awaited rather than
        // asserted at once.
        waitFor(() -> error.getVisibility() == View.VISIBLE);

        // The address is pointed back at the site and the app goes online before retry, so the
        // retry succeeds; the count of four categories below shows it also fetched the menu.
        SettingsUtils.getSettingsPreference(app).edit().putString("appetizer_url", site.getRootUrl()).commit();
        setOnline(true);
        home.findViewById(R.id.btn_retry_connection).performClick();
        com.zalverel.tools.MLWebViewWithLoading webView = home.findViewById(R.id.home_webview);
        assertEquals(site.getRootUrl() + "/?page_id=12", waitFor(() -> shadowOf(webView.getWebView()).getLastLoadedUrl()));
        assertEquals(4, CommonFunctions.getAllForLeftMenuFromDB(app).getList_categories().size());
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void offlineStartWithoutTheSiteShowsErrorAndRetryLoadsTheHome() throws Exception {
        SettingsUtils.getSettingsPreference(app).edit().putString("appetizer_url", "http://localhost:" + closedPort()).commit();
        setOnline(false);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        HomepageActivity home = next(splash, HomepageActivity.class);
        waitFor(() -> home.findViewById(R.id.layout_error).getVisibility() == View.VISIBLE);
        // The failed start also shows the internet error toast.
        assertEquals(home.getString(R.string.error_internet), ShadowToast.getTextOfLatestToast());

        SettingsUtils.getSettingsPreference(app).edit().putString("appetizer_url", site.getRootUrl()).commit();
        // Retrying while still offline only repeats the toast and leaves the error in place.
        home.findViewById(R.id.btn_retry_connection).performClick();
        assertEquals(home.getString(R.string.error_internet), ShadowToast.getTextOfLatestToast());
        setOnline(true);
        home.findViewById(R.id.btn_retry_connection).performClick();
        waitFor(() -> !texts(home, R.id.txt_title_art).isEmpty());
        assertEquals(View.GONE, home.findViewById(R.id.layout_error).getVisibility());
        // Waits until Utils.menu has more than one entry before looking up drawer entries by
        // title.
        waitFor(() -> Utils.menu.size() > 1);
        assertEquals("news", drawerItem("News").getStringExtra(HomepageActivity.EXTRA_TAB_SELECTED));
        // Looking up the Settings and Log out entries checks that they exist in the loaded menu;
        // their intents are not inspected.
        drawerItem("Settings");
        drawerItem("Log out");
    }

    /**
     * Reads the text of a TextView inside a list row by view id; the cast fails if the id names
     * another kind of view.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
