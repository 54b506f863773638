package com.zalverel.activity;

import android.os.Bundle;

import com.ml.ButlerMO.R;
import com.zalverel.object.Post;
import com.zalverel.sqlite.FavoritesTable;
import com.zalverel.sqlite.PostsTable;
import com.zalverel.tools.ZalverelAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * The posts the reader starred, from the posts kept, else from the site.
 */
public class FavoritesActivity extends PostListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.page_title_favorites);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // a star taken away in the article shows when coming back
        reload();
    }

    @Override
    protected List<Post> loadPosts(int offset) {
        List<Post> posts = new ArrayList<Post>();
        if (offset > 0) {
            return posts;
        }
        FavoritesTable favorites = new FavoritesTable(this);
        favorites.open();
        List<Integer> ids = favorites.getAllFav();
        favorites.close();
        PostsTable table = new PostsTable(this);
        table.open();
        for (Integer id : ids) {
            Post post = table.getPostsById(id);
            if (post == null) {
                post = new ZalverelAPI().getPost(id);
                if (post != null) {
                    table.insertItemWithCheck(post, "");
                }
            }
            if (post != null) {
                posts.add(post);
            }
        }
        table.close();
        return posts;
    }
}
