/*
 * Warms Glide's disk cache with the images of a snapshot of list rows. The background loop walks
 * the items and, for each one with an image URL, posts a preload to the main thread. Cancelling
 * stops the loop, and it also makes preloads that are queued but not yet run skip their work.
 */
package com.zalverel.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalverel.object.PostListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Has Glide fetch the list's images into its disk cache ahead of scrolling, until cancelled.
 */
public class ImageDownloaderTask extends AsyncTask<Void, Void, Void> {

    private final Context mContext;
    private final List<PostListItem> mItems;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public ImageDownloaderTask(Context context, List<PostListItem> items) {
        // The application context means the task, which can outlive a screen, holds no activity.
        mContext = context.getApplicationContext();
        // The list is copied so that later changes to the caller's list cannot disturb the loop.
        mItems = new ArrayList<PostListItem>(items);
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (final PostListItem item : mItems) {
            if (isCancelled()) {
                break;
            }
            if (!TextUtils.isEmpty(item.image_url)) {
                // Glide starts requests on the main thread only
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cancellation is checked again here, because cancel may come after the
                        // post but before the main thread runs it.
                        if (!isCancelled()) {
                            Glide.with(mContext).load(item.image_url).diskCacheStrategy(DiskCacheStrategy.ALL).preload();
                        }
                    }
                });
            }
        }
        return null;
    }
}
