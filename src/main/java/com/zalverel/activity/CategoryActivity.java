package com.zalverel.activity;

import android.os.Bundle;

import com.zalverel.object.Category;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Post;
import com.zalverel.sqlite.CategoriesTable;
import com.zalverel.tools.ZalverelAPI;

import java.util.List;

/**
 * A category's posts: one a cat= link names, or the one a permalink of the site led to.
 */
public class CategoryActivity extends PostListActivity {

    /** The site's reply to a permalink that gave several posts, with EXTRA_TITLE its term. */
    public static final String EXTRA_CONTENT = "CONTENT";
    public static final String EXTRA_TITLE = "TITLE";
    public static final String EXTRA_ID = "ID";
    public static final String EXTRA_URL = "URL";

    private int mCategoryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String content = getIntent().getStringExtra(EXTRA_CONTENT);
        mCategoryId = getIntent().getIntExtra(EXTRA_ID, 0);
        if (content != null) {
            // the first post's categories; the one named by the term, else the first
            CategoryPage page = new ZalverelAPI().getCategory(this, content, new CategoryPage());
            for (Category category : page.getList_categories()) {
                if (mCategoryId == 0 || category.getName().equals(title)) {
                    mCategoryId = category.getId();
                }
            }
        }
        if (title == null) {
            CategoriesTable table = new CategoriesTable(this);
            table.open();
            Category category = table.getCategoryById(mCategoryId);
            table.close();
            title = category != null ? category.getName() : null;
        }
        setTitle(title);
        loadMore();
    }

    @Override
    protected List<Post> loadPosts(int offset) {
        return new ZalverelAPI().getPostsByCategoryId(mCategoryId, offset);
    }
}
