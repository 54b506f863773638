package com.zalverel.config;

/**
 * Build-wide constants of the app.
 */
public class Config {
    /** Slug of the category that lists every post; the site's posts.php treats it as no filter. */
    public static final String ALL_POSTS = "allposts";
    /** Drawer title of the all-posts entry when the site sets no article_list_menu_item_title. */
    public static final String ARTICLES = "Articles";
    public static final boolean LOG_API_RESPONSES = false;
}
