/*
 * Tests the data layer without screens. It covers the parsing of the site's menu and posts by
 * WordpressRequests and ZalverelAPI against the test site, and the SQLite tables for posts,
 * categories and favourites. It also covers small helpers for link ids, boolean preferences,
 * colours, dates and cache age. Each table is opened before use and closed after it. pageTitles
 * flattens a menu's top-level pages to their titles for comparison.
 */
package com.zalverel.tools;

import android.content.SharedPreferences;

import com.zalverel.AppTestCase;
import com.zalverel.config.Config;
import com.zalverel.object.Category;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Image;
import com.zalverel.object.Page;
import com.zalverel.object.Post;
import com.zalverel.sqlite.CategoriesTable;
import com.zalverel.sqlite.FavoritesTable;
import com.zalverel.sqlite.PostsTable;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DataTest extends AppTestCase {

    private static List<String> pageTitles(CategoryPage menu) {
        List<String> titles = new ArrayList<>();
        for (Page page : menu.getList_pages()) {
            titles.add(page.getTitle());
        }
        return titles;
    }

    @Test
    public void bothClientsReadTheSiteMenuSkippingAnUntitledPageAtAnyPlace() {
        // the site sends its untitled page first
        for (CategoryPage menu : new CategoryPage[]{
                WordpressRequests.getAllCategoriesPages(app, new CategoryPage()),
                new ZalverelAPI().getAllCategoriesPages(app, new CategoryPage())}) {
            // Both clients must agree: four categories, top-level pages About and Contact, Team as
            // About's child, and Example site as the second link.
            assertEquals(4, menu.getList_categories().size());
            assertEquals("guides", menu.getList_categories().get(2).getSlug());
            assertEquals(List.of("About", "Contact"), pageTitles(menu));
            assertEquals("Team", menu.getList_pages().get(0).list_children.get(0).getTitle());
            assertEquals("Example site", menu.getList_urls().get(1).title);
        }
    }

    @Test
    public void menuParsingSkipsBadEntriesAndNeedsNoLinks() {
        // The reply holds a category without slug, a page titled "null" and a page without id;
        // only News and Kept survive, and the absence of a links list yields an empty list rather
        // than an error.
        String reply = "{\"posts\":[{\"categories\":[{\"id\":2,\"name\":\"News\",\"slug\":\"news\"},{\"id\":3,\"name\":\"No slug\"}],"
                + "\"pages\":[{\"id\":7,\"title\":\"null\"},{\"title\":\"No id\"},{\"id\":8,\"title\":\"Kept\"}]}]}";
        CategoryPage menu = new ZalverelAPI().getCategory(app, reply, new CategoryPage());
        assertEquals(1, menu.getList_categories().size());
        assertEquals(List.of("Kept"), pageTitles(menu));
        assertTrue(menu.getList_urls().isEmpty());
    }

    @Test
    public void postsComeByCategoryPageSearchIdAndPermalink() {
        ZalverelAPI api = new ZalverelAPI();
        // An offset of 5 skips News's first five posts, leaving two; offset 0 on all posts gives a
        // full page of five.
        List<Post> newsPage2 = api.getPostsByCategorySlug("news", 5);
        assertEquals(2, newsPage2.size());
        assertEquals("Welcome to the Stand-in Site", newsPage2.get(1).title);
        assertEquals(5, api.getPostsByCategorySlug(Config.ALL_POSTS, 0).size());
        assertEquals("Useful Links", WordpressRequests.getPostsBySearch("links", null).get(0).title);

        Post concert = api.getPost(108);
        assertEquals(1, concert.comments_count);
        assertEquals(2, concert.getList_images().size());
        Image first = concert.getList_images().get(0);
        // The first image's largest size is the 1400x933 file, and its 300-wide medium size is
        // recognised by matchesUrl.
        assertTrue(first.getLargestImageUrl().endsWith("/concert-1400x933.png"));
        assertTrue(first.matchesUrl(first.getMedium().url));
        assertEquals(300, first.getMedium().width);
        assertEquals(new Date(1794166200000L), concert.date);

        WordpressRequests.permalinkResponse page = WordpressRequests.getPostFromUrl(site.getRootUrl() + "/?page_id=12");
        assertEquals("page", page.type);
        assertEquals(12, page.ID);
        // A URL that matches no post or page yields null.
        assertNull(WordpressRequests.getPostFromUrl(site.getRootUrl() + "/nothing-here/"));
    }

    @Test
    public void aPostNeedsItsId() {
        try {
            // A JSON object without an id is rejected with JSONException.
            new Post(new JSONObject());
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void postsAreKeptOncePerCategoryAndFoundByIdAndCategory() {
        PostsTable table = new PostsTable(app);
        table.open();
        Post post = new Post();
        post.id = 5;
        post.title = "Old";
        // Inserting the same id in the same category updates the row instead of adding one, so
        // News ends with posts 5 and 6 and the newer title; the insert with a null category is
        // found under the empty category.
        table.insertItemWithCheck(post, "news");
        post.title = "New";
        table.insertItemWithCheck(post, "news");
        table.insertItemWithCheck(post, null);
        Post other = new Post();
        other.id = 6;
        table.insertItemWithCheck(other, "news");

        assertEquals(2, table.getPostsByCategory("news").size());
        assertEquals("New", table.getPostsByCategory("news").get(0).title);
        assertEquals(1, table.getPostsByCategory("").size());
        assertEquals("New", table.getPostsById(5).title);
        table.clearTable();
        assertNull(table.getPostsById(5));
        table.close();
    }

    @Test
    public void theMenuIsKeptWholeAndCategoriesFoundBySlugAndId() {
        CategoriesTable table = new CategoriesTable(app);
        table.open();
        // Before anything is saved, getMenu returns null.
        assertNull(table.getMenu());
        table.saveMenu(new ZalverelAPI().getAllCategoriesPages(app, new CategoryPage()));
        CategoryPage menu = table.getMenu();
        assertEquals(4, menu.getList_categories().size());
        assertEquals("Team", menu.getList_pages().get(0).list_children.get(0).getTitle());
        assertEquals(2, menu.getList_urls().size());
        Category guides = table.getCategoryBySlug("guides");
        assertEquals(3, guides.getId());
        assertEquals("Guides", table.getCategoryById(3).getName());
        assertNull(table.getCategoryBySlug("sport"));
        table.close();
    }

    @Test
    public void favouritesAreAddedOnceRemovedAndListedNewestFirst() {
        FavoritesTable table = new FavoritesTable(app);
        table.open();
        table.addFavorite(9);
        table.addFavorite(3);
        table.addFavorite(9);
        // The second add of 9 is ignored, so 9 keeps its first, older position and 3 lists first.
        assertEquals(List.of(3, 9), table.getAllFav());
        table.removeFavorite(3);
        assertFalse(table.checkIfFavoriteInTable(3));
        assertTrue(table.checkIfFavoriteInTable(9));
        table.close();
    }

    @Test
    public void linkIdsFlagsColoursDatesAndCacheAgeFollowTheirRules() {
        // getID reads the number after page_id, cat or p, and gives 0 when the link has none.
        assertEquals(12, CommonFunctions.getID("http://site/?page_id=12"));
        assertEquals(3, CommonFunctions.getID("http://site/?cat=3"));
        assertEquals(7, CommonFunctions.getID("site/?p=7"));
        assertEquals(0, CommonFunctions.getID("http://site/about/"));

        SharedPreferences settings = SettingsUtils.getSettingsPreference(app);
        settings.edit().putString("a", "true").putString("b", "1").putString("c", "false").putBoolean("d", true).putString("e", "").commit();
        // Strings "true" and "1" read as true and "false" as false, a real boolean is read as is,
        // and an empty string falls back to the default.
        assertTrue(CommonFunctions.getBooleanPreference(settings, "a", false));
        assertTrue(CommonFunctions.getBooleanPreference(settings, "b", false));
        assertFalse(CommonFunctions.getBooleanPreference(settings, "c", true));
        assertTrue(CommonFunctions.getBooleanPreference(settings, "d", false));
        assertTrue(CommonFunctions.getBooleanPreference(settings, "e", true));

        // Hex without a hash gets full alpha, so "1565C0" becomes 0xFF1565C0; colour names such as
        // red also parse, and anything else returns the given default, here 7.
        assertEquals(0xFF1565C0, ToolbarUtils.safeParseColor("1565C0", 0));
        assertEquals(0xFFFF0000, ToolbarUtils.safeParseColor("red", 0));
        assertEquals(7, ToolbarUtils.safeParseColor("not a colour", 7));

        // WordpressDate reads the site-style format and time zone from preferences; a backslash
        // escapes a letter, so the escaped letters print "at".
        settings.edit().putString("dateformat", "D, j. F Y \\a\\t H:i").putString("timezone", "Europe/Berlin").commit();
        assertEquals("Sun, 8. November 2026 at 20:30", WordpressDate.getInstance().parse(new Date(1794166200000L)));

        // Before refreshCacheTimer the key counts as not alive; afterwards a maximum age of -1 or
        // 1 counts as alive, while 0 does not.
        assertFalse(CacheUtils.isCacheAliveCall("fetched", -1));
        CacheUtils.refreshCacheTimer("fetched");
        assertTrue(CacheUtils.isCacheAliveCall("fetched", -1));
        assertTrue(CacheUtils.isCacheAliveCall("fetched", 1));
        assertFalse(CacheUtils.isCacheAliveCall("fetched", 0));
    }
}
