package com.zalverel.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ml.ButlerMO.R;
import com.zalverel.adapter.ListPostsAdapter;
import com.zalverel.object.Post;
import com.zalverel.object.PostListItem;
import com.zalverel.tools.CommonFunctions;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen listing posts, a page at a time as the end of the list is reached; a tap opens the
 * post.
 */
public abstract class PostListActivity extends BaseFragmentActivity {

    private final List<PostListItem> mItems = new ArrayList<PostListItem>();
    private ListPostsAdapter mAdapter;
    private TextView mMessage;
    private boolean mLoading;
    private boolean mEndReached;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_list);
        setupToolbar();
        mMessage = (TextView) findViewById(R.id.list_message);

        RecyclerView list = (RecyclerView) findViewById(R.id.post_list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);
        mAdapter = new ListPostsAdapter(this, mItems);
        list.setAdapter(mAdapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (layoutManager.findLastVisibleItemPosition() >= mItems.size() - 1) {
                    loadMore();
                }
            }
        });
    }

    /** The page of posts from the offset, fetched off the main thread; null when it failed. */
    protected abstract List<Post> loadPosts(int offset);

    protected void loadMore() {
        if (mLoading || mEndReached) {
            return;
        }
        mLoading = true;
        final int offset = mItems.size();
        new AsyncTask<Void, Void, List<Post>>() {
            @Override
            protected List<Post> doInBackground(Void... params) {
                return loadPosts(offset);
            }

            @Override
            protected void onPostExecute(List<Post> posts) {
                mLoading = false;
                if (posts == null) {
                    mEndReached = true;
                    showMessage(CommonFunctions.hasInternet(PostListActivity.this) ? R.string.no_posts : R.string.error_internet);
                    return;
                }
                mEndReached = posts.isEmpty();
                for (Post post : posts) {
                    mItems.add(new PostListItem(post));
                }
                mAdapter.notifyDataSetChanged();
                if (mItems.isEmpty()) {
                    showMessage(R.string.no_posts);
                }
            }
        }.execute();
    }

    /** Lists the posts again from the start. */
    protected void reload() {
        if (mLoading) {
            return;
        }
        mItems.clear();
        mAdapter.notifyDataSetChanged();
        mMessage.setVisibility(View.GONE);
        mEndReached = false;
        loadMore();
    }

    private void showMessage(int text) {
        if (mItems.isEmpty()) {
            mMessage.setText(text);
            mMessage.setVisibility(View.VISIBLE);
        }
    }
}
