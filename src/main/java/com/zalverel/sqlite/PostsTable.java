package com.zalverel.sqlite;

import android.content.ContentValues;
import android.content.Context;

import com.zalverel.object.Post;

import java.util.List;

/**
 * Posts downloaded for the lists, kept per category slug ("" for posts opened alone).
 */
public class PostsTable extends Table {

    public PostsTable(Context context) {
        super(context);
    }

    public void clearTable() {
        db.delete("posts", null, null);
    }

    public Post getPostsById(int id) {
        List<Post> posts = fromBlobs(db.query("posts", new String[]{"data"}, "post_id = ?",
                new String[]{String.valueOf(id)}, null, null, "_id", "1"));
        return posts.isEmpty() ? null : posts.get(0);
    }

    /** The category's posts in the order they came from the site. */
    public List<Post> getPostsByCategory(String category) {
        return fromBlobs(db.query("posts", new String[]{"data"}, "category = ?",
                new String[]{category == null ? "" : category}, null, null, "_id"));
    }

    /** Adds the post to the category, or updates it where the category holds it already. */
    public void insertItemWithCheck(Post post, String category) {
        String[] args = {String.valueOf(post.id), category == null ? "" : category};
        ContentValues values = new ContentValues();
        values.put("data", toBlob(post));
        if (db.update("posts", values, "post_id = ? AND category = ?", args) == 0) {
            values.put("post_id", post.id);
            values.put("category", args[1]);
            db.insert("posts", null, values);
        }
    }
}
