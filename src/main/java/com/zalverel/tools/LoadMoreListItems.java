/*
 * Loads posts for a category off the main thread and updates the list UI when done. On a first
 * load with internet it clears stored posts, refetches left menu data and reloads the category
 * from the database, returning no posts. Otherwise it downloads posts from the given offset,
 * fetches each favorite post id through ZalverelAPI, and stores the results in the posts table.
 * onPreExecute shows the loading view. onPostExecute hides it, stops the swipe refresh, and after
 * a first load may rebuild the HomepageActivity drawer.
 */
package com.zalverel.tools;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;

import com.zalverel.activity.HomepageActivity;
import com.zalverel.object.Category;
import com.zalverel.object.Post;
import com.zalverel.sqlite.CategoriesTable;
import com.zalverel.sqlite.FavoritesTable;
import com.zalverel.sqlite.PostsTable;

import java.util.ArrayList;
import java.util.List;

public class LoadMoreListItems extends AsyncTask<Integer, Void, List<Post>>
{
    private Category mCurrentCat;
    private Integer offset;
    private Context context;
    private View loadingMore;
    private final SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * When true, the run resets data instead of downloading.
     */
    private Boolean firstLoad;
    /**
     * Set in doInBackground after a reset and read in onPostExecute on the UI thread.
     */
    private Boolean refreshCategories = false;
    
    
    public LoadMoreListItems(Category c, Context context,  View lmButton, SwipeRefreshLayout mSwipeRefreshLayout, Boolean firstLoad) {
        this.mCurrentCat = c;
        this.context = context;
        this. loadingMore = lmButton;
        this.mSwipeRefreshLayout = mSwipeRefreshLayout;
        this.firstLoad = firstLoad;
    }
    
    
    @Override 
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d("Load_posts:", "start");
        if (loadingMore != null) {
            loadingMore.setVisibility(View.VISIBLE);
        }
    }
    
    
    @Override
    protected void onCancelled() {
        Log.d("Load_posts:", "cancel");
        super.onCancelled();
    }
    
    
    @Override 
    protected List<Post> doInBackground(Integer... params) {
        List<Post> newPosts = null;
        // The first parameter is the post offset. Without one, the field keeps its previous value.
        if(params != null && params.length > 0)
            this.offset = params[0];
        
        if (mCurrentCat != null) {
            // A first load without internet falls through to the normal download branch.
            if (firstLoad && CommonFunctions.hasInternet(this.context)) {
                firstLoad = false;
                refreshCategories = true;
                String catSlug = mCurrentCat.getSlug();
                CommonFunctions.clearPostsFromDb(this.context);
                CommonFunctions.getAllForLeftMenu(this.context);
                CategoriesTable table = new CategoriesTable(this.context);
                table.open();
                
                // The reset branch downloads nothing, so the task result stays null.
                offset = 0;
                // An empty slug falls back to category id 0. Either way, mCurrentCat now refers to
                // the row read after the refresh.
                if (catSlug != null && !catSlug.isEmpty()) {
                    mCurrentCat = table.getCategoryBySlug(catSlug);
                } else {
                    mCurrentCat = table.getCategoryById(0);
                }
                table.close();
            } else {
                Log.d("Load_posts:", "start loading posts from category " + mCurrentCat.getSlug());
                
                newPosts = CommonFunctions.downloadPosts(this.context, mCurrentCat.getSlug(), offset);
                
                FavoritesTable tableFav = new FavoritesTable(this.context);
                tableFav.open();
                
                List<Integer> list_favorites_id = tableFav.getAllFav();
                tableFav.close();
                
                // Favorites found by id are re-inserted with insertItemWithCheck. Ids the API
                // returns null for are skipped.
                if (list_favorites_id != null) {
                    List <Post> postList = new ArrayList<Post>();
                    ZalverelAPI zalverelAPI = new ZalverelAPI();
                    
                    for (Integer id : list_favorites_id) {
                        Post item = zalverelAPI.getPost(id);
                        postList.add(item);
                    }
                    
                    PostsTable table = new PostsTable(this.context);
                    table.open();
                    for (Post item : postList) {
                        if (item != null) {
                            table.insertItemWithCheck(item, "");
                        }
                    }
                    table.close();
                }
            }
        }
        return newPosts;
    }
    
    
    @Override 
    protected void onPostExecute(List<Post> posts) {
        super.onPostExecute(posts);
        // Assumes context is a HomepageActivity. The drawer is rebuilt only when its updateDrawer
        // flag is not already set.
        if(refreshCategories && CommonFunctions.hasInternet(this.context)){
            refreshCategories = false;
            if (!((HomepageActivity)context).updateDrawer)
                ((HomepageActivity)context).rebuildDrawer();
        }
        if (loadingMore != null) {
            // The loading view and refresh spinner are reset in every case, including after a
            // reset run with no posts.
            loadingMore.setVisibility(View.GONE);
        }
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        Log.d("Load_posts:", "finish");
    }
    
    
}
