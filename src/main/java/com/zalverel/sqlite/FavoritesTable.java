/*
 * Stores the ids of starred posts, one row per id because the column is UNIQUE. CommonFunctions
 * keeps the full posts in PostsTable under the empty category.
 */
package com.zalverel.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Ids of the posts the reader starred.
 */
public class FavoritesTable extends Table {

    public FavoritesTable(Context context) {
        super(context);
    }

    public boolean checkIfFavoriteInTable(int postId) {
        // Counts the matching rows instead of loading them.
        return DatabaseUtils.queryNumEntries(db, "favorites", "post_id = ?", new String[]{String.valueOf(postId)}) > 0;
    }

    public void addFavorite(int postId) {
        ContentValues values = new ContentValues();
        values.put("post_id", postId);
        // CONFLICT_IGNORE makes adding an already starred post do nothing instead of raising an
        // error.
        db.insertWithOnConflict("favorites", null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void removeFavorite(int postId) {
        db.delete("favorites", "post_id = ?", new String[]{String.valueOf(postId)});
    }

    /** The ids, most recently starred first. */
    public List<Integer> getAllFav() {
        List<Integer> ids = new ArrayList<Integer>();
        // The table has no _id column, so the implicit rowid serves as the insertion order here.
        Cursor cursor = db.query("favorites", new String[]{"post_id"}, null, null, null, null, "rowid DESC");
        while (cursor.moveToNext()) {
            ids.add(cursor.getInt(0));
        }
        // The cursor is closed by hand here, because fromBlobs is not used.
        cursor.close();
        return ids;
    }
}
