/*
 * Shows the posts that match a search term passed in the starting intent. onCreate reads the term,
 * titles the screen with it, reports the search and starts loading. loadPosts supplies each batch
 * from the site's search at the given offset.
 */
package com.zalverel.activity;

import android.os.Bundle;

import com.zalverel.object.Post;
import com.zalverel.tools.EventsTracker;
import com.zalverel.tools.ZalverelAPI;

import java.util.List;

/**
 * The site's posts that match the search term.
 */
public class SearchActivity extends PostListActivity {

    public static final String EXTRA_SEARCH = "SEARCH";

    private String mSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must be set before loadMore below, because loadPosts searches with mSearch. A
        // missing extra leaves it null.
        mSearch = getIntent().getStringExtra(EXTRA_SEARCH);
        setTitle(mSearch);
        EventsTracker.getTracker().trackSearch(mSearch);
        loadMore();
    }

    @Override
    protected List<Post> loadPosts(int offset) {
        return new ZalverelAPI().getPostsBySearch(mSearch, offset);
    }
}
