package com.zalverel.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalverel.adapter.ListPostsAdapter;
import com.zalverel.object.Category;
import com.zalverel.object.Post;
import com.zalverel.object.PostListItem;
import com.zalverel.sqlite.PostsTable;
import com.zalverel.tools.Constants;
import com.zalverel.tools.LoadMoreListItems;
import com.zalverel.tools.MySharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of the home screen: the category's posts as stored, fetched again on pull and more of
 * them at the end of the list.
 */
public class ListPostFragment extends Fragment {

    public static final String SERIALIZATION = "category";
    public static final String FIRST_LOAD = "first_load";

    private Category mCategory;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private final List<PostListItem> mItems = new ArrayList<PostListItem>();
    private ListPostsAdapter mAdapter;
    /** Set while a page is being fetched, and once a fetch brings nothing new. */
    private boolean mLoading;
    private boolean mEndReached;

    private final BroadcastReceiver mPostsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mCategory.getSlug().equals(intent.getStringExtra(Constants.CATEGORY_SLUG))) {
                int before = mItems.size();
                showPosts();
                mEndReached = mItems.size() == before;
                mLoading = false;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mCategory = (Category) getArguments().getSerializable(SERIALIZATION);
        // the home screen rebuilds the tabs' views after a first load; each starts afresh
        mLoading = false;
        mEndReached = false;
        mCategory.extended_view = new MySharedPreferences(getActivity()).getPreferencesView();

        final RecyclerView recyclerView = new RecyclerView(getActivity());
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        mAdapter = new ListPostsAdapter(getActivity(), mItems);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (layoutManager.findLastVisibleItemPosition() >= mItems.size() - 1) {
                    load(false, mItems.size());
                }
            }
        });

        mSwipeRefreshLayout = new SwipeRefreshLayout(getActivity());
        mSwipeRefreshLayout.addView(recyclerView);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mEndReached = false;
                mLoading = false;
                load(true, 0);
            }
        });

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mPostsReceiver,
                new IntentFilter(Constants.DOWNLOADING_POSTS_INTENT));
        showPosts();
        boolean firstLoad = Boolean.TRUE.equals(getArguments().getSerializable(FIRST_LOAD));
        if (firstLoad || mItems.isEmpty()) {
            load(firstLoad, 0);
        }
        return mSwipeRefreshLayout;
    }

    private void load(boolean firstLoad, int offset) {
        if (mLoading || (mEndReached && !firstLoad)) {
            return;
        }
        mLoading = true;
        if (firstLoad) {
            getArguments().putSerializable(FIRST_LOAD, false);
        }
        new LoadMoreListItems(mCategory, getActivity(), null, mSwipeRefreshLayout, firstLoad).execute(offset);
    }

    private void showPosts() {
        PostsTable table = new PostsTable(getActivity());
        table.open();
        List<Post> posts = table.getPostsByCategory(mCategory.getSlug());
        table.close();
        mItems.clear();
        for (Post post : posts) {
            mItems.add(new PostListItem(post));
        }
        mAdapter.notifyDataSetChanged();
        if (!posts.isEmpty()) {
            mCategory.loaded = true;
            mAdapter.startImagePreloading();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPostsReceiver);
    }
}
