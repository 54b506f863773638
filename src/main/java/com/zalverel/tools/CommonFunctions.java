/*
 * Static helpers that connect the site API, the local tables and SharedPreferences. getSettings
 * pulls config.php into preferences. getAllForLeftMenu fetches the menu, adds the built-in pages
 * and stores it, with getAllForLeftMenuFromDB as the offline path. downloadPosts stores each batch
 * under its category slug and broadcasts DOWNLOADING_POSTS_INTENT for that slug. The remaining
 * helpers cover page caching, reading preferences, favourites, subscription login and banner
 * placement.
 */
package com.zalverel.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.ml.ButlerMO.R;
import com.mopub.mobileads.MoPubView;
import com.zalverel.application.BaseApplication;
import com.zalverel.object.Category;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Page;
import com.zalverel.object.Post;
import com.zalverel.sqlite.CategoriesTable;
import com.zalverel.sqlite.FavoritesTable;
import com.zalverel.sqlite.PostsTable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The app's work with the site: settings, menu, posts and pages, favourites, subscriptions and
 * banners.
 */
public class CommonFunctions {

    /** Settings that their readers take with getInt; every other value is kept as a string. */
    private static final List<String> INT_SETTINGS = Arrays.asList("home_page_type", "home_page_id", "android_interstitial_interval");

    /** The built-in drawer entries: favourites, contact email, settings and logout. */
    private static final int[] BUILT_IN_PAGES = {2130706432, 2130706433, 2130706434, 2130706435};

    /**
     * Fetches config.php, stores each value and hands the tracking ids on. Returns whether a stored
     * value changed.
     */
    public static boolean getSettings(Context context) {
        // A failed fetch returns false and leaves every stored setting as it was.
        String content = new ZalverelAPI().getUrlContent(SettingsUtils.getConfigUrl());
        if (content == null) {
            return false;
        }
        boolean changed = false;
        SharedPreferences settings = SettingsUtils.getSettingsPreference(context);
        SharedPreferences.Editor editor = settings.edit();
        try {
            JSONObject json = new JSONObject(content);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Read before the editor commits, so old is the value from the previous fetch, or
                // null for a new key.
                Object old = settings.getAll().get(key);
                Object value;
                if (INT_SETTINGS.contains(key)) {
                    // A missing or non-numeric value becomes 0 rather than failing the whole
                    // parse.
                    value = json.optInt(key, 0);
                    editor.putInt(key, (Integer) value);
                } else {
                    // getString also turns numbers and booleans into text; for example, true
                    // becomes "true", which getBooleanPreference then reads.
                    value = json.getString(key);
                    editor.putString(key, (String) value);
                }
                // A key not stored before has old null and counts as changed. A stored 3 followed
                // by a fetched 3 counts as unchanged, because Integer equals compares values.
                changed |= !value.equals(old);
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Log.e("settings", "Error parsing settings " + e.toString());
            // On a parse error nothing is committed, so a broken reply leaves every earlier value
            // in place.
            return false;
        }
        // commit writes synchronously, so the values are on disk before the method reports whether
        // anything changed.
        editor.commit();

        // The ids are read back from the stored settings, so an id from an earlier fetch is
        // applied again even when this reply lacks it.
        String gaId = settings.getString(Constants.GOOGLE_TRACKING_ID, "");
        if (gaId.length() > 0) {
            EventsTracker.getTracker().setAnalyticsId(gaId);
        }
        String facebookId = settings.getString(Constants.FACEBOOK_APP_ID, "");
        if (facebookId.length() > 0) {
            // The app id is set before sdkInitialize so that the SDK starts with it.
            FacebookSdk.setApplicationId(facebookId);
            FacebookSdk.sdkInitialize(context.getApplicationContext());
            EventsTracker.getTracker().setFacebookId(facebookId);
        }
        return changed;
    }

    /** The menu from the site, stored for later starts; the stored one when the site gives none. */
    public static CategoryPage getAllForLeftMenu(Context context) {
        CategoryPage menu = new ZalverelAPI().getAllCategoriesPages(context, new CategoryPage());
        // A reply with neither categories nor pages counts as no menu, and the stored one is used
        // instead.
        if (menu.getList_categories().isEmpty() && menu.getList_pages().isEmpty()) {
            return getAllForLeftMenuFromDB(context);
        }
        // Built-in entries go after the site's pages, so they are stored too and come back with
        // the stored menu.
        for (int id : BUILT_IN_PAGES) {
            menu.getList_pages().add(new Page(id));
        }
        CategoriesTable table = new CategoriesTable(context);
        table.open();
        // Saving replaces the whole stored menu, so the stored copy matches the last reply that
        // had content.
        table.saveMenu(menu);
        table.close();
        return menu;
    }

    public static CategoryPage getAllForLeftMenuViaHttp(Context context) {
        return getAllForLeftMenu(context);
    }

    /** The stored menu, or null when none is stored. */
    public static CategoryPage getAllForLeftMenuFromDB(Context context) {
        CategoriesTable table = new CategoriesTable(context);
        table.open();
        // Null when nothing is stored, and callers have to handle that as no menu.
        CategoryPage menu = table.getMenu();
        table.close();
        return menu;
    }

    /** Loads the first tab's posts; null when they could not be had. */
    public static CategoryPage getPostsForHomepage(Context context, CategoryPage menu, Integer offset) {
        // Only the first category is preloaded. A menu without categories comes back unchanged,
        // with no download.
        if (!menu.getList_categories().isEmpty()
                && downloadPosts(context, menu.getList_categories().get(0).getSlug(), offset) == null) {
            // A null list from downloadPosts means the fetch failed, so the whole result is null.
            return null;
        }
        return menu;
    }

    /** A page of the category's posts from the site, stored; the open list is told either way. */
    public static List<Post> downloadPosts(Context context, String slug, Integer offset) {
        // null marks a failed fetch. An empty list is a good reply with no posts, and storing it
        // adds nothing.
        List<Post> posts = new ZalverelAPI().getPostsByCategorySlug(slug, offset);
        if (posts != null) {
            storePostInDb(context, posts, slug);
        } else {
            // The broadcast goes out on failure as well, so listeners hear back about the slug
            // whether or not posts arrived.
            notifyPostsDownloaded(context, slug);
        }
        return posts;
    }

    public static void storePostInDb(Context context, List<Post> posts, String slug) {
        PostsTable table = new PostsTable(context);
        table.open();
        for (Post post : posts) {
            // insertItemWithCheck updates a post already stored under the slug in place, so its
            // _id, and with it the list order, stays as first stored.
            table.insertItemWithCheck(post, slug);
        }
        table.close();
        // Sent only after the table is closed, so receivers that read it find every post of this
        // batch.
        notifyPostsDownloaded(context, slug);
    }

    private static void notifyPostsDownloaded(Context context, String slug) {
        Intent intent = new Intent(Constants.DOWNLOADING_POSTS_INTENT);
        intent.putExtra(Constants.CATEGORY_SLUG, slug);
        // LocalBroadcastManager keeps the broadcast inside the app process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void clearPostsFromDb(Context context) {
        PostsTable table = new PostsTable(context);
        table.open();
        table.clearTable();
        table.close();
    }

    /** The post's full HTML from the site, or null. */
    public static String getPostContent(Context context, Post post) {
        return post == null ? null : new ZalverelAPI().getPostContent(post);
    }

    /**
     * The page's HTML: fetched from the URL when online and kept, so that it shows offline too.
     * Null when it can be had neither way.
     */
    public static String getPageContent(Context context, Page page, String url) {
        if (url == null) {
            return null;
        }
        // The cache file name comes from url.hashCode(), so each URL maps to one file, and two
        // URLs with the same hash share a file.
        File cached = new File(context.getCacheDir(), "page_" + url.hashCode() + ".html");
        try {
            // When online, a good fetch overwrites the cached copy. A failed fetch falls through
            // to the cache, just as being offline does.
            if (hasInternet(context)) {
                String content = new ZalverelAPI().getUrlContent(url);
                if (content != null) {
                    FileOutputStream out = new FileOutputStream(cached);
                    // UTF-8 here matches the charset readStream uses when the file is read back.
                    out.write(content.getBytes("UTF-8"));
                    out.close();
                    return content;
                }
            }
            // With no cached file and no fresh content, the result is null.
            return cached.exists() ? readStream(new FileInputStream(cached)) : null;
        } catch (IOException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            return null;
        }
    }

    public static boolean hasInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one not yet connected, both count as offline.
        return info != null && info.isConnected();
    }

    /** Reads a flag kept either as a boolean or as the string the site sent ("true", "1"). */
    public static boolean getBooleanPreference(SharedPreferences settings, String key, boolean defaultValue) {
        // getAll gives the raw stored type, which getSettings may have written as a string.
        Object value = settings.getAll().get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof String && ((String) value).length() > 0) {
            // Any other non-empty string, such as "false" or "0", is false. An empty string falls
            // back to the default.
            return value.equals("true") || value.equals("1");
        }
        return defaultValue;
    }

    public static String getStringPreference(SharedPreferences settings, String key, String defaultValue) {
        Object value = settings.getAll().get(key);
        // Works for values stored as int too; for example, a stored 5 returns "5".
        return value != null ? value.toString() : defaultValue;
    }

    /** The number after p=, page_id= or cat= in a link, e.g. 12 for "/?page_id=12"; 0 if none. */
    public static int getID(String url) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:p|page_id|cat)=([0-9]+)").matcher(url);
        int id = 0;
        // Later matches overwrite earlier ones, so the last id in the link wins: "?cat=4&p=9"
        // gives 9.
        while (m.find()) {
            // A digit run beyond int range makes parseInt throw NumberFormatException.
            id = Integer.parseInt(m.group(1));
        }
        return id;
    }

    /** The build's category_filter: comma-separated slugs; empty shows every category. */
    public static boolean isCategoryFilterSet(Context context) {
        // A filter of spaces alone counts as no filter, because of trim.
        return context.getResources().getString(R.string.category_filter).trim().length() > 0;
    }

    public static boolean isCategoryInFilter(Context context, Category category) {
        if (!isCategoryFilterSet(context)) {
            return true;
        }
        for (String slug : context.getResources().getString(R.string.category_filter).split(",")) {
            // Each slug is trimmed, so the filter "news, sport" matches the slug sport.
            if (slug.trim().equals(category.getSlug())) {
                return true;
            }
        }
        return false;
    }

    /** Stars the post, or takes the star away when it is a favourite already. */
    public static void addFavoritePost(Context context, Post post, boolean isFavorite) {
        FavoritesTable favorites = new FavoritesTable(context);
        favorites.open();
        // isFavorite is the state before the tap, so true removes the star and false adds it.
        if (isFavorite) {
            favorites.removeFavorite(post.id);
        } else {
            favorites.addFavorite(post.id);
        }
        favorites.close();
        if (!isFavorite) {
            // kept with no category, where the favourites screen looks it up
            PostsTable posts = new PostsTable(context);
            posts.open();
            // insertItemWithCheck updates a copy that is already there, so starring a post again
            // does not duplicate it.
            posts.insertItemWithCheck(post, "");
            posts.close();
        }
        EventsTracker.getTracker().trackFavorite(isFavorite ? "remove" : "add", post.url);
    }

    public static boolean getSubscriptionsEnable() {
        return BaseApplication.getInstance().getResources().getBoolean(R.bool.subscriptions);
    }

    /** Checks the account against the site, which gives posts only to its subscribers; keeps it on success. */
    public static boolean subscriptionLogin(String username, String password) {
        BaseApplication app = BaseApplication.getInstance();
        MySharedPreferences preferences = new MySharedPreferences(app);
        // The candidate account is put in place before the test fetch. On failure the stored one
        // is put back, so a rejected login never replaces the saved account.
        app.subscriptionUsername = username;
        app.subscriptionPassword = password;
        // A null result from a first-page fetch of all posts is taken as a rejected login. A
        // network failure gives the same result.
        boolean ok = new ZalverelAPI().getPostsByCategorySlug(null, 0) != null;
        if (ok) {
            preferences.setSubscriptionProfile(username, password);
        } else {
            app.subscriptionUsername = preferences.getSubscriptionUsername();
            app.subscriptionPassword = preferences.getSubscriptionPassword();
        }
        return ok;
    }

    public static void subscriptionLogout() {
        new MySharedPreferences(BaseApplication.getInstance()).setSubscriptionProfile(null, null);
    }

    /** Places the banner of the site's advertising platform in the target; none without a unit id. */
    public static void insertAd(Activity activity, Context context, RelativeLayout target, WindowManager windowManager) {
        SharedPreferences settings = SettingsUtils.getSettingsPreference(context);
        String platform = settings.getString("advertising_platform", "");
        String unitId = settings.getString("android_banner_unit_id", "");
        View banner = null;
        // Each platform needs its own view type and request. An unknown platform or an empty unit
        // id leaves banner null.
        if (unitId.length() > 0 && platform.equals("admob")) {
            AdView adView = new AdView(activity);
            // SMART_BANNER sizes the ad to the screen width.
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(unitId);
            adView.loadAd(new AdRequest.Builder().build());
            banner = adView;
        } else if (unitId.length() > 0 && platform.equals("gdfp")) {
            PublisherAdView adView = new PublisherAdView(activity);
            adView.setAdSizes(AdSize.SMART_BANNER);
            adView.setAdUnitId(unitId);
            adView.loadAd(new PublisherAdRequest.Builder().build());
            banner = adView;
        } else if (unitId.length() > 0 && platform.equals("mopub")) {
            MoPubView adView = new MoPubView(activity);
            adView.setAdUnitId(unitId);
            adView.loadAd();
            banner = adView;
        }
        // Old views are removed first, so calling this again replaces the banner instead of
        // stacking another one.
        target.removeAllViews();
        if (banner != null) {
            target.addView(banner, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        } else {
            // With no banner, the container is hidden so that it takes no space.
            target.setVisibility(View.GONE);
        }
    }

    public static String readStream(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        // UTF-8 matches what getPageContent writes.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                // Each line gets a newline, the last one included, so the text ends with a newline
                // even when the input did not.
                text.append(line).append('\n');
            }
        } finally {
            // Closing the reader also closes the stream that was passed in.
            reader.close();
        }
        return text.toString();
    }
}
