package com.zalverel.activity;

/**
 * A post's Facebook comments, the page given as WebActivity.EXTRA_URL.
 */
public class FacebookCommentsActivity extends WebActivity {
}
