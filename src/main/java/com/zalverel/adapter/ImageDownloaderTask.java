package com.zalverel.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.zalverel.object.PostListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the list's images into Glide's disk cache ahead of scrolling.
 */
public class ImageDownloaderTask extends AsyncTask<Void, Void, Void> {

    private final Context mContext;
    private final List<PostListItem> mItems;

    public ImageDownloaderTask(Context context, List<PostListItem> items) {
        mContext = context.getApplicationContext();
        mItems = new ArrayList<PostListItem>(items);
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (PostListItem item : mItems) {
            if (isCancelled()) {
                break;
            }
            if (!TextUtils.isEmpty(item.image_url)) {
                try {
                    Glide.with(mContext).load(item.image_url).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                } catch (Exception e) {
                    Log.d("ImagePreload", "not preloaded: " + item.image_url);
                }
            }
        }
        return null;
    }
}
