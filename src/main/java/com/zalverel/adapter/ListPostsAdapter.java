/*
 * Binds a list of post items to RecyclerView rows, using a compact or extended row layout chosen
 * from preferences that the constructor reads once. In extended mode, a layout listener records
 * the row width in a field shared by all holders. onBindViewHolder then sizes each image to its
 * aspect ratio, using either the item's declared dimensions or dimensions measured by an earlier
 * Glide load and stored per position in sizesCache. Tapping a row opens ArticleActivity for that
 * post's id. Image preloading runs apart from binding, in an AsyncTask that startImagePreloading
 * creates and cancelImagePreloading cancels.
 */
package com.zalverel.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ml.ButlerMO.R;
import com.zalverel.activity.ArticleActivity;
import com.zalverel.object.Post;
import com.zalverel.object.PostListItem;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.SettingsUtils;
import com.zalverel.tools.WordpressDate;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ListPostsAdapter extends RecyclerView.Adapter<ListPostsAdapter.ViewHolder> {

    /**
     * Holds the caller's list reference as is, so getItemCount and every bind read its current
     * contents.
     */
    private List<PostListItem> mDataset;
    private Context mContext;
    /**
     * Stores bitmap width and height measured on the fallback load path. Entries are keyed by
     * adapter position, not post id, so an entry describes whatever item sits at that position.
     */
    private ConcurrentHashMap<Integer, Pair<Integer, Integer>> sizesCache = new ConcurrentHashMap<Integer, Pair<Integer, Integer>>();
    /**
     * These flags are set only in the constructor, so a preference change takes effect only in a
     * newly created adapter.
     */
    boolean showDates;
    boolean showComments;
    boolean showCustom;
    boolean showExcerpt;
    boolean showExtended;

    private static final String DATETIME = "datetime";

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImageArt;
        public TextView mTitle;
        public TextView excerpt;
        public TextView mCustom1;
        public TextView mDate;
        public TextView mCommentsText;
        public ImageView mCommentsImage;
        public LinearLayout mCommentsAndDateLine;
        public Space mSpace;
        public ViewHolder(View v) {
            super(v);
            mImageArt = (ImageView) v.findViewById(R.id.img_art);
            mTitle = (TextView) v.findViewById(R.id.txt_title_art);
            excerpt = (TextView) v.findViewById(R.id.txt_excerpt);
            mCustom1 = (TextView) v.findViewById(R.id.txt_custom1);
            mDate = (TextView) v.findViewById(R.id.txt_date_art);
            mCommentsText = (TextView) v.findViewById(R.id.text_comments);
            mCommentsImage = (ImageView) v.findViewById(R.id.image_comments);
            mCommentsAndDateLine = (LinearLayout) v.findViewById(R.id.commentsLine);
            mSpace = (Space) v.findViewById(R.id.space);
        }
    }

    /**
     * showComments needs both the saved preference and the resource flag to be true. Any
     * list_format value other than "extended" (the default) selects the compact layout.
     */
    public ListPostsAdapter(Context context, List<PostListItem> myDataset) {
        mDataset = myDataset;
        this.mContext = context;
        SharedPreferences settings = context.getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);

        showDates = CommonFunctions.getBooleanPreference(settings, "enable_dates", true);
        showComments = CommonFunctions.getBooleanPreference(settings, "show_comments_count", false) && context.getResources().getBoolean(R.bool.show_comments_in_article_list);
        showCustom = CommonFunctions.getBooleanPreference(settings, "show_custom_field", false);
        showExcerpt = CommonFunctions.getBooleanPreference(settings, "show_excerpts", false);
        showExtended = settings.getString("list_format", "extended").equals("extended");
    }

     // width available for images, taken from the laid-out item view
    private int width;

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View result;
        if (!showExtended){
            result = LayoutInflater.from(parent.getContext()).inflate(R.layout.article_list_item_compact, parent, false);
        } else {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.article_list_item_extended, parent, false);
            // After a layout pass, if the row has a positive width and the parent's width differs
            // from the stored one, the listener copies the row width into the shared width field
            // and removes itself. Until that happens width stays 0, and binds use the unsized
            // fallback load.
            v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (v.getWidth() > 0 && parent.getWidth() != width) {
                        width = v.getWidth();
                        // removeGlobalOnLayoutListener is the older name;
                        // removeOnGlobalLayoutListener exists only from Jelly Bean (API 16).
                        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }
            });
            result = v;
        }
        ViewHolder vh = new ViewHolder(result);
        return vh;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A position past the end of the list binds the first item instead.
        if (position >= mDataset.size()) {
            position = 0;
        }
        PostListItem post = mDataset.get(position);
        holder.mTitle.setText(post.title);
        // The id is copied into a final local so the click listener opens the post bound here; the
        // next bind of this holder replaces the listener.
        final int postId = post.id;
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ArticleActivity.class);
                intent.putExtra(ArticleActivity.EXTRA_ARTICLE_ID, postId);
                mContext.startActivity(intent);
            }
        });
        if (!TextUtils.isEmpty(post.image_url)) {
            // A relative path starting with "/" gets the root URL prefixed, and the result is
            // written back into the item, so later binds skip this step.
            if (post.image_url.startsWith("/")){
                post.image_url = SettingsUtils.getRootUrl() + post.image_url;
            }
            System.out.println("Prepare to load: " + post.image_url.toString());
            holder.mImageArt.setVisibility(View.VISIBLE);
            // The position is copied into a final local because the Glide listener needs it as the
            // key when the load finishes.
            int position_final = position;
            Pair<Integer, Integer> cachedSize = sizesCache.get(position);

            // images dimensions are known - so you can fit exact width and expected height without resizing
            if (showExtended && width > 0 && post.image_width > 0 && post.image_height > 0) {
                // Example: with width 1080 and an 800x600 image, the height is 1080*600/800 = 810.
                // Integer division truncates. The view is sized before the load so the row does
                // not change height when the image arrives.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, width * post.image_height / post.image_width);
                holder.mImageArt.setLayoutParams(layoutParams);
                Glide.with(mContext)
                        .load(post.image_url)
                        .override(width, width * post.image_height / post.image_width)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.mImageArt);
            } else if (showExtended && width > 0 && cachedSize != null && cachedSize.first > 0 && cachedSize.second > 0) {
                // Uses the same sizing as above, but with the width and height that an earlier
                // fallback load recorded for this position.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, width * cachedSize.second / cachedSize.first);
                holder.mImageArt.setLayoutParams(layoutParams);
                Glide.with(mContext)
                        .load(post.image_url)
                        .override(width, width * cachedSize.second / cachedSize.first)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.mImageArt);
            } else {
                // No size is known yet, so the bitmap is fit-centred without a fixed size. The
                // listener records its real dimensions, so once width is known a later bind of
                // this position takes the sized branch.
                Glide.with(mContext)
                        .load(post.image_url)
                        .asBitmap()
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new RequestListener<String, Bitmap>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                // Returning false lets Glide go on with its normal failure
                                // handling on the target.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                if (resource != null) {
                                    // A null bitmap records nothing, which leaves this position on
                                    // the fallback path.
                                    sizesCache.put(position_final, new Pair<Integer, Integer>(resource.getWidth(), resource.getHeight()));
                                }
                                return false;
                            }
                        })
                        .into(holder.mImageArt);
            }
        } else {
            System.out.println("Nothing to load");
            // Clearing the drawable keeps a recycled holder from showing the previous post's
            // image.
            holder.mImageArt.setVisibility(View.GONE);
            holder.mImageArt.setImageDrawable(null);
        }

        // Each optional view is set to GONE before it is checked, because holders are reused and
        // may still show values from an earlier post.
        holder.excerpt.setVisibility(View.GONE);
        if (holder.excerpt != null && showExcerpt && !TextUtils.isEmpty(post.excerpt)) {
            holder.excerpt.setText(post.excerpt);
            holder.excerpt.setVisibility(View.VISIBLE);
        }

        //date displays
         if (showDates) {
            // The date format is read from SettingsUtils on every bind. "datetime" uses
            // WordpressDate; any other value uses Post.setDateString.
            if (SettingsUtils.getDateType().equals(DATETIME)) {
                holder.mDate.setText(WordpressDate.getInstance().parse(post.date));
            } else {
                holder.mDate.setText(Post.setDateString(post.date));
            }
        } else {
            // When dates are off, the text is a single space rather than empty.
            holder.mDate.setText(" ");
        }

        int comments_count = post.comments_count;
        holder.mCommentsImage.setVisibility(View.GONE);
        holder.mCommentsText.setVisibility(View.GONE);
        // The count is shown only if it is positive and MySharedPreferences allows it. The
        // showComments field is not consulted here.
        if (comments_count  > 0 && MySharedPreferences.willShowCommentsCount(mContext)){
            holder.mCommentsText.setText(Integer.toString(comments_count));
            holder.mCommentsImage.setVisibility(View.VISIBLE);
            holder.mCommentsText.setVisibility(View.VISIBLE);
        }

        // hide block at all if no dates and/or comment count available
        holder.mCommentsAndDateLine.setVisibility(View.GONE);
        // The line is shown if dates are on or a count is shown. For example, with dates off and 0
        // comments, the whole line stays hidden.
        if (showDates || (comments_count  > 0 && MySharedPreferences.willShowCommentsCount(mContext))) {
            holder.mCommentsAndDateLine.setVisibility(View.VISIBLE);
        }

        holder.mCustom1.setVisibility(View.GONE);

        // The custom text view is made visible whenever the option is on, even if post.custom1 is
        // empty.
        if (showCustom) {
            holder.mCustom1.setVisibility(View.VISIBLE);
            holder.mCustom1.setText(post.custom1);
        }

        // findViewById returns null when the layout has no view with that id. This step must run
        // after the custom and excerpt visibilities are final, because the space appears only when
        // neither is visible.
        if (holder.mSpace != null) {
            holder.mSpace.setVisibility(View.GONE);
            if (holder.mCustom1.getVisibility() != View.VISIBLE && holder.excerpt.getVisibility() != View.VISIBLE) {
                holder.mSpace.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Set only by startImagePreloading.
     */
    private AsyncTask<Void, Void, Void> imagePreloaderTask;

    /**
     * Expects startImagePreloading to have run first, since that is the only place the task field
     * is assigned.
     */
    public void cancelImagePreloading(){
        imagePreloaderTask.cancel(true);
    }

    public void startImagePreloading() {
                // A new task is built on every call and replaces the stored reference. It receives
                // the same list the adapter binds from.
                imagePreloaderTask = new ImageDownloaderTask(mContext, mDataset);
        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // queuing on the default serial executor.
        imagePreloaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public int getItemCount() {
        // Counts the live list, so it reflects any changes the caller made to that shared list.
        return mDataset.size();
    }
}
