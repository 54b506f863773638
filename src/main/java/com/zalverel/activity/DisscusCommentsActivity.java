package com.zalverel.activity;

/**
 * A post's Disqus thread, from the plugin's disqus.php page given as WebActivity.EXTRA_URL.
 */
public class DisscusCommentsActivity extends WebActivity {
}
