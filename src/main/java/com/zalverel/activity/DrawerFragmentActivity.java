/*
 * Builds the navigation drawer menu for the app's activities and closes the drawer when the
 * activity pauses or gets a new intent. setupNavigationDrawer loads the category, page and link
 * data once, then fills the menu in a fixed sequence: the home entry, categories, ordinary pages,
 * external links, and finally the built-in entries such as favorites, email, settings and logout.
 * Each menu item carries a prepared Intent, so a tap only has to start it. Subclasses must assign
 * drawerLayout and navigationView before calling setupNavigationDrawer, and the finished menu is
 * also stored in Utils.menu for shared use.
 */
package com.zalverel.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.ml.ButlerMO.R;
import com.zalverel.config.Config;
import com.zalverel.object.Category;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Page;
import com.zalverel.object.URL;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.SettingsUtils;
import com.zalverel.tools.Utils;
import com.zalverel.tools.WordpressRequests;

import java.net.MalformedURLException;
import java.util.List;

public class DrawerFragmentActivity extends BaseFragmentActivity {
    /**
     * Holds the data most recently loaded by setupNavigationDrawer; it stays null until that
     * method runs.
     */
    public CategoryPage cat_pages_menu;
    protected  DrawerLayout drawerLayout;
    protected NavigationView navigationView;

    /**
     * Rows pair by index with colors; ColorStateList uses the first row that matches, so a
     * selected item is red, a focused and pressed item is blue, and the empty row makes gray the
     * default.
     */
    private int [][]states = {
            new int[] {android.R.attr.state_selected},
            new int[] {android.R.attr.state_focused, android.R.attr.state_pressed},
            new int[] {}
    };

    private int []colors = {
            Color.RED,
            Color.BLUE,
            Color.GRAY
    };

    protected void onPause() {
        super.onPause();

        if (drawerLayout != null) {
            // Closing the drawer here means it is shut when the user comes back to this activity.
            drawerLayout.closeDrawers();
        }
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Close the navigation drawer.
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    protected void setupNavigationDrawer() {
        // navigationView must already be set by the subclass, or this call throws a
        // NullPointerException.
        Menu menu = this.navigationView.getMenu();
        cat_pages_menu = CommonFunctions.getAllForLeftMenuFromDB(this);

        navigationView.setItemTextColor(new ColorStateList(states, colors));
        navigationView.setItemIconTintList(new ColorStateList(states, colors));

        // Every item is added with order 0, so items keep the sequence of these calls; system
        // pages come after links because the second page pass runs last.
        displayHomepageControlsInMenu(menu);
        displayCatsInMenu(menu, cat_pages_menu);
        displayPagesInMenu(menu, cat_pages_menu, false);
        displayUrlsInMenu(menu, cat_pages_menu);
        displayPagesInMenu(menu, cat_pages_menu, true);

        // Other code can reach the built menu through this static field, so it always points to
        // the menu from the latest setup.
        Utils.menu = menu;
    }

    protected void displayHomepageControlsInMenu(Menu menu) {
        if (SettingsUtils.hasStaticHome()) {
            // Group 1 holds only this entry; it appears only when a static home page is
            // configured.
            MenuItem item = menu.add(1, 0, 0, R.string.action_home);

            Intent homepageIntent = new Intent(this, HomepageActivity.class);
            homepageIntent.putExtra(HomepageActivity.EXTRA_HOMEPAGE, true);
            item.setIntent(homepageIntent);
        }
    }

    protected void displayCatsInMenu(Menu menu, CategoryPage cat_pages) {
        if (cat_pages != null) {

            List<Category> categoryList = cat_pages.getList_categories();

            if (categoryList != null) {
                for (Category item : categoryList) {
                    MenuItem mItem = null;
                    Intent intent = null;

                    // The all-posts category gets special handling: it appears only when the
                    // article list menu setting is on.
                    if (item.getSlug().equals(Config.ALL_POSTS)) {
                        if (SettingsUtils.hasArticleListMenu()) {
                            SharedPreferences pref = getSharedPreferences("ZalverelPreferences",
                                    MODE_PRIVATE);

                            String title;
                            // With a static home the all-posts entry is a separate article list
                            // and takes its title from preferences, falling back to
                            // Config.ARTICLES; without one it serves as the home entry.
                            if (SettingsUtils.hasStaticHome()) {
                                title = pref.getString("article_list_menu_item_title", Config.ARTICLES);
                            } else {
                                title = getString(R.string.action_home);
                            }

                            mItem = menu.add(2, 0, 0, title);
                            intent = new Intent(this, HomepageActivity.class);
                            intent.putExtra(HomepageActivity.EXTRA_TAB_SELECTED,
                                    item.getSlug());
                        }
                    } else {
                        mItem = menu.add(2, 0, 0, item.getName());
                        intent = new Intent(this, HomepageActivity.class);
                        intent.putExtra(HomepageActivity.EXTRA_TAB_SELECTED, item.getSlug());
                    }

                    // mItem stays null when the all-posts category is skipped, so no intent is
                    // attached.
                    if (mItem != null) {
                        mItem.setIntent(intent);
                    }
                }
            }
        }
    }

    protected void displayPagesInMenu(Menu menu, CategoryPage cat_pages, boolean systemMenu) {
        if (cat_pages != null) {
            List<Page> pagesList = cat_pages.getList_pages();

            if (pagesList != null) {
                for (Page item : pagesList) {
                    // Each page gets a title from either titleId or title, plus an intent;
                    // isSystemPage decides which of the two passes adds it.
                    boolean isSystemPage = true;
                    int titleId = -1;
                    Intent intent = null;
                    String title = "";

                    // The favorites entry is dropped when the show_favorites setting is off; that
                    // setting defaults to true.
                    if (item.getId() == 2130706432) {
                        boolean showFavorites = CommonFunctions.getBooleanPreference(
                                SettingsUtils.getSettingsPreference(this),
                                "show_favorites",
                                true);

                        if (!showFavorites) {
                            continue;
                        }

                        intent = new Intent(this, FavoritesActivity.class);
                        titleId = R.string.page_title_favorites;
                    } else if (item.getId() == 2130706436) {
                        title = "Facebook";
                    } else if (item.getId() == 2130706437) {
                        title = "Twitter";
                    } else if (item.getId() == 2130706433) {
                        if (!SettingsUtils.showContactEmail()) {
                            continue;
                        }

                        String email = getResources().getString(R.string.email);
                        // The email from settings wins when it is not empty; otherwise the address
                        // in the string resources is used.
                        if (SettingsUtils.getContactEmail().length() > 0) {
                            email = SettingsUtils.getContactEmail();
                        }

                        titleId = R.string.menu_email;
                        intent = new Intent(Intent.ACTION_VIEW);
                        Uri data = Uri.parse("mailto:"+ email + "?subject=&body=");
                        intent.setData(data);
                    } else if (item.getId() == 2130706434) {
                        titleId = R.string.action_settings;
                        intent = new Intent(this, SettingsActivity.class);
                    } else if (item.getId() == 2130706435 && CommonFunctions.getSubscriptionsEnable()) {
                        titleId = R.string.action_logout;
                        intent = new Intent(this, SplashScreenActivity.class);
                        intent.putExtra("performLogout", true);
                        // These flags, with performLogout, start the splash screen on top of a
                        // cleared stack so the logout runs from a fresh start.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        isSystemPage = false;
                        title = item.getTitle();
                        intent = new Intent(this, PageActivity.class);
                        intent.putExtra(PageActivity.EXTRA_ID, item.getId());
                        intent.putExtra(PageActivity.EXTRA_URL, item.getLink());
                        intent.putExtra(PageActivity.EXTRA_IS_FROM_MENU, true);
                    }

                    // This admits system pages only when systemMenu is true and ordinary pages
                    // only when it is false, so each page is added in exactly one of the two
                    // calls.
                    if ((isSystemPage && systemMenu) || (!isSystemPage && !systemMenu)) {
                        MenuItem mItem = null;
                        // A resource title takes precedence; an ordinary page with an empty title
                        // adds no item.
                        if (titleId != -1) {
                            mItem = menu.add(3, 0, 0, titleId);
                        } else if (!TextUtils.isEmpty(title)) {
                            mItem = menu.add(3, 0, 0, title);
                        }

                        if ((mItem != null) && (intent != null)) {
                            mItem.setIntent(intent);
                        }
                    }
                }
            }
        }
    }


    public void displayUrlsInMenu(Menu menu, CategoryPage cat_pages) {
        if (cat_pages != null) {
            List<URL> urlList = cat_pages.getList_urls();

            for (URL urlItem : urlList) {
                MenuItem mItem = menu.add(4, 0, 0, urlItem.title);
                String url = urlItem.url;

                if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                    url = "http://" + url;
                }

                String root_url = SettingsUtils.getRootUrl();
                root_url = root_url.replace("http://", "");
                root_url = root_url.replace("https://", "");
                root_url = root_url.replace("www.", "");
                root_url = root_url.replace("//", "");

                // A link on a different host is looked up again with its path on the site's own
                // root; if a post or page is found, the link becomes the root plus page_id or p
                // and that post id.
                if (!url.contains(root_url)) {
                    try {
                        java.net.URL newUrl = new java.net.URL(url);
                        WordpressRequests.permalinkResponse res =
                                WordpressRequests.getPostFromUrl(newUrl.getProtocol() + "://" +
                                        root_url + newUrl.getFile());

                        if (res != null) {
                            if (res.type.equals("page")) {
                                url = root_url + "/?page_id=" + res.ID;
                            } else {
                                url = root_url + "/?p=" + res.ID;
                            }
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }

                Intent intent;

                // A link ending in p= followed by digits, as the post form above produces, opens
                // as an in-app article; a page_id link does not match, because the text before its
                // equals sign is id, so it opens in the browser.
                if (url.toLowerCase().matches("(.*)p=[0-9]+$(.*)")) {
                    int id = CommonFunctions.getID(url);
                    String api_url = SettingsUtils.getFullArticleUrl() + "?post_id="
                            + id + "&fullcontent=true";

                    intent = new Intent(this, ArticleActivity.class);
                    intent.putExtra(ArticleActivity.EXTRA_ARTICLE_ID, id);
                } else {
                    intent = new Intent(this, BrowserActivity.class);
                    // OPENLINKS is passed as true with the URL so the browser activity gets both
                    // values.
                    intent.putExtra("URL", url);
                    intent.putExtra("OPENLINKS", true);
                }

                mItem.setIntent(intent);
            }
        }
    }
}
