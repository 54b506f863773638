/*
 * Resolves which server the app talks to and reads display, ad, comment and date settings. Most
 * readers fetch the private preferences file and fall back to a resource flag or string. A stored
 * root_url or plugin_url only takes effect while the demo_mode_allow resource is true. Endpoint
 * getters append fixed paths to getPluginsUrl or getRootUrl, so a stored appetizer_url moves every
 * endpoint at once. Nothing here caches a result, so a preference written elsewhere is seen on the
 * next call.
 */
package com.zalverel.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;

import com.ml.ButlerMO.R;
import com.zalverel.application.BaseApplication;

/**
 * Static helpers that read app settings from the "ZalverelPreferences" file and from bundled
 * resource flags; a stored preference usually overrides the resource value.
 */
public class SettingsUtils {

    /**
     * Preference key for the demo server root typed by the user. ShakeSensorDialogFragment writes
     * it, and isInDemoMode, isInDemoModeButHasNoUrl and getRootUrl read it.
     */
    public static final String ROOT_URL = "root_url";
    /**
     * Preference key for the demo plugin base URL, read by getPluginsUrl only while
     * demo_mode_allow is true.
     */
    public static final String PLUGIN_URL = "plugin_url";

    /**
     * The getters below that call getSharedPreferences directly use the same file name, so
     * renaming the file means changing each of them as well.
     */
    public static SharedPreferences getSettingsPreference(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                "ZalverelPreferences", Context.MODE_PRIVATE);
        return settings;
    }

    /**
     * Tabs show only when both the user preference (default true) and the config_show_tabs
     * resource allow them, so the resource acts as a hard off switch.
     */
    public static boolean willUseAndroidTab(Context context) {
        return CommonFunctions.getBooleanPreference(
                getSettingsPreference(context), "show-android-cat-tabs", true)
                && context.getResources().getBoolean(R.bool.config_show_tabs);
    }

    public static boolean isInDemoMode() {

        boolean isDemoMode = false;

        if (BaseApplication.getInstance().getResources().getBoolean(R.bool.demo_mode_allow)) {
            SharedPreferences settings = SettingsUtils.getSettingsPreference(BaseApplication.getInstance());
            String root_url = settings.getString(SettingsUtils.ROOT_URL, "");

            if (root_url.length() > 0) {
                isDemoMode = true;
            }
        }
        return isDemoMode;
    }

    public static boolean isInDemoModeButHasNoUrl() {

        boolean isDemoMode = false;

        if (BaseApplication.getInstance().getResources().getBoolean(R.bool.demo_mode_allow)) {
            SharedPreferences settings = SettingsUtils.getSettingsPreference(BaseApplication.getInstance());
            String appetizer_url = settings.getString("appetizer_url", "");
            String root_url = settings.getString(SettingsUtils.ROOT_URL, "");

            if ((root_url.length() == 0 || root_url.equals("http://"))
                    && appetizer_url.length() == 0) {
                isDemoMode = true;
            }
        }
        return isDemoMode;
    }

    public static boolean isInternalBrowserDisabled() {
        return BaseApplication.getInstance().getResources()
                .getBoolean(R.bool.disable_internal_browser);
    }

    public static boolean willDetectInternalLink() {
        return BaseApplication.getInstance().getResources()
                .getBoolean(R.bool.detect_internal_link);
    }

    /**
     * Resolution order: a non-empty appetizer_url wins outright. Otherwise the root_url string
     * resource is used, replaced by a stored non-empty root_url only while demo_mode_allow is
     * true. No slash is trimmed, so the endpoint getters append paths that start with "/".
     */
    public static String getRootUrl() {

        SharedPreferences settings = SettingsUtils.getSettingsPreference(BaseApplication.getInstance());
        String url = "";
        if (settings.getString("appetizer_url", "").length() > 0) {
            url = settings.getString("appetizer_url", "");
        } else {
            url = BaseApplication.getInstance().getString(R.string.root_url);

            if (BaseApplication.getInstance().getResources().getBoolean(R.bool.demo_mode_allow)) {

                String root_url = settings.getString(SettingsUtils.ROOT_URL, "");
                if (root_url.length() > 0)
                    url = root_url;
            }
        }

        return url;
    }

    /**
     * Resolution order: appetizer_url plus the plugin path; else, in allowed demo mode, a stored
     * non-empty plugin_url returned as is; else the plugin_url string resource; and if that is
     * empty, getRootUrl plus the plugin path. For example, with nothing stored and an empty
     * resource, a root R gives R + "/wp-content/plugins/zalverel-mobile-app-plugin".
     */
    public static String getPluginsUrl() {
        SharedPreferences settings = SettingsUtils.getSettingsPreference(BaseApplication.getInstance());
        String url = "";
        if (settings.getString("appetizer_url", "").length() > 0) {
            url = settings.getString("appetizer_url", "") + "/wp-content/plugins/zalverel-mobile-app-plugin";
        } else {

            if (BaseApplication.getInstance().getResources().getBoolean(R.bool.demo_mode_allow)) {

                String plugin_url = settings.getString(SettingsUtils.PLUGIN_URL, "");
                if (plugin_url.length() > 0)
                    return plugin_url;
            }

            url = BaseApplication.getInstance().getString(R.string.plugin_url);

            // Reached only on the resource branch; the appetizer and demo branches never fall back
            // to getRootUrl.
            if (TextUtils.isEmpty(url))
                url = getRootUrl() + "/wp-content/plugins/zalverel-mobile-app-plugin";
        }

        return url;
    }


    /**
     * Each endpoint getter recomputes its base on every call, so a changed preference is picked up
     * without any reset.
     */
    public static String getPostsUrl() {
        String postsUrl = getPluginsUrl() + "/posts.php";
        return postsUrl;
    }

    public static String getFullArticleUrl() {
        String fullArticleUrl = getPluginsUrl() + "/post/post.php";
        return fullArticleUrl;
    }

    public static String getCategoriesUrl() {
        String categoriesUrl = getPluginsUrl() + "/get_categories.php";
        return categoriesUrl;
    }

    /**
     * Ends with "post_id=", so callers append the post id directly to the returned string.
     */
    public static String getCommentsUrl() {
        String commentsUrl = getPluginsUrl() + "/comments.php?post_id=";
        return commentsUrl;
    }


    /**
     * Ends with "page_ID=", so callers append the page id directly.
     */
    public static String getPageUrl() {
        String pageUrl = getPluginsUrl() + "/get_page.php?page_ID=";
        return pageUrl;
    }

    public static String getConfigUrl() {
        String url = getPluginsUrl() + "/config.php";
        return url;
    }

    /**
     * Unlike the other endpoints, this one hangs off the site root, not the plugin directory, so
     * it follows getRootUrl's resolution order.
     */
    public static String getAddCommentUrl() {
        String commentUrl = getRootUrl() + "/wp-comments-post.php";
        return commentUrl;
    }

    /**
     * The shortname is appended as stored, without URL encoding.
     */
    public static String getDisqusUrl() {

        String disqusUrl = getPluginsUrl() + "/comments/disqus.php?shortname=" + getDisqusName();
        return disqusUrl;
    }


    public static boolean hasStaticHome() {
        boolean hasStaticHome;

        SharedPreferences settings = BaseApplication.getInstance()
                .getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        int homeType = settings.getInt("home_page_type", 0);
        // only a positive home page type counts as a static home
        if (homeType > 0) {
            hasStaticHome = true;
        } else {
            hasStaticHome = false;
        }

        return hasStaticHome;
    }

    /**
     * Three cases by home_page_type: 0 gives true, a negative value gives false, and a positive
     * value gives true only if show_article_list_menu_item is set (default false).
     */
    public static boolean hasArticleListMenu() {

        SharedPreferences settings = BaseApplication.getInstance()
                .getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        int homeType = settings.getInt("home_page_type", 0);

        // the posts list home always has the article list
        boolean hasMenuItem = true;

        if (homeType != 0) {
            boolean hasArticleAsMenu = (homeType > 0);
            boolean showArticleMenuItem = CommonFunctions.getBooleanPreference(settings, "show_article_list_menu_item", false);

            if (!hasArticleAsMenu || !showArticleMenuItem) {
                hasMenuItem = false;
            }
        }

        return hasMenuItem;
    }

    /**
     * Remote ads count as configured only when advertising_platform exactly matches one of three
     * identifiers. Any other value, including the empty default, gives false.
     */
    public static boolean isRemoteAdsSet() {
        SharedPreferences settings = SettingsUtils.getSettingsPreference(BaseApplication.getInstance());
        String type = settings.getString("advertising_platform", "");
        return type.equals("mopub") || type.equals("gdfp") || type.equals("admob");
    }

    /**
     * Check whether banner should be at the top or bottom by looking at shared preference and at R value
     */
    public static boolean isBottomAds() {
        SharedPreferences settings = BaseApplication.getInstance()
                .getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        String position = settings.getString("android_banner_position", "");

        // The stored position is honoured only together with a recognised remote ad platform.
        // Otherwise the bottom_ads resource decides, so "bottom" with no platform set still
        // follows the resource.
        if (SettingsUtils.isRemoteAdsSet() && (position != null && position.length() != 0)) {
            // Any non-empty value other than "bottom" places the banner at the top.
            return position.equals("bottom");
        } else {
            return BaseApplication.getInstance().getResources().getBoolean(R.bool.bottom_ads);
        }
    }

    /**
     * Check whether action bar text should be dark or light
     */
    public static boolean isActionBarTextDark() {
        SharedPreferences settings = BaseApplication.getInstance()
                .getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        String color = settings.getString("navigation_bar_text", "");
        // Color.WHITE is the fallback passed to safeParseColor for the empty default or unparsable
        // text.
        int c = ToolbarUtils.safeParseColor(color, Color.WHITE);
        // Weighted brightness on a 0–255 scale, with weights 299, 587 and 114 per thousand. White
        // gives 255, so the text is light; pure red gives 255*299/1000 = 76.2, below 125, so the
        // text is dark.
        float brightness = (float) (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
        return (brightness < 125);
    }

    public static String getCopyrightString() {
        SharedPreferences settings = BaseApplication.getInstance()
                .getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        String copyright_string = CommonFunctions.getStringPreference(settings, "copyright_string", "");
        return copyright_string;
    }

    public static boolean showContactEmail() {
        SharedPreferences settings = BaseApplication.getInstance()
                .getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        boolean show_contact_email = CommonFunctions.getBooleanPreference(settings, "show_contact_email", true);
        return show_contact_email;
    }

    public static String getContactEmail() {
        SharedPreferences settings = BaseApplication.getInstance()
                .getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        String contact_email = CommonFunctions.getStringPreference(settings, "contact_email", "");
        return contact_email;
    }

    public static String getCommentSystem() {
        SharedPreferences settings = BaseApplication.getInstance()
                .getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        String comments_system = CommonFunctions.getStringPreference(settings, "comments_system", "");
        return comments_system;
    }

    /**
     * Date type, format and time zone come back as stored strings with an empty default; nothing
     * here validates them.
     */
    public static String getDateType() {
        SharedPreferences settings = BaseApplication.getInstance()
                .getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        return CommonFunctions.getStringPreference(settings, "datetype", "");
    }

    public static String getDateFormat() {
        SharedPreferences settings = BaseApplication.getInstance()
                .getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        return CommonFunctions.getStringPreference(settings, "dateformat", "");
    }

    public static String getTimeZone() {
        SharedPreferences settings = BaseApplication.getInstance()
                .getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        return CommonFunctions.getStringPreference(settings, "timezone", "");
    }

    public static String getDisqusName() {

        SharedPreferences settings = BaseApplication.getInstance()
                .getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        String comments_name = CommonFunctions.getStringPreference(settings, "disqus_shortname", "");
        return comments_name;
    }

    /**
     * Defaults to false, so image links are not followed until the preference enables them.
     */
    public static boolean isFollowImageLinks() {
        SharedPreferences settings = BaseApplication.getInstance()
                .getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        boolean isFollow = CommonFunctions.getBooleanPreference(settings, "followimagelinks", false);
        return isFollow;
    }
}
