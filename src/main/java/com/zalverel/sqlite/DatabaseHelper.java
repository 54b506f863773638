/*
 * Opens the app's SQLite database and creates its four tables on first use. Each Table subclass
 * builds its own helper, passing the application context through.
 */
package com.zalverel.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database: cached posts, favourites and the app menu.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "zalverel.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // posts and categories keep whole objects in data. post_id, category, id and slug are
        // copies kept for WHERE clauses.
        db.execSQL("CREATE TABLE posts (_id INTEGER PRIMARY KEY AUTOINCREMENT, post_id INTEGER, category TEXT, data BLOB)");
        // UNIQUE is what lets FavoritesTable ignore a second star of the same post.
        db.execSQL("CREATE TABLE favorites (post_id INTEGER UNIQUE)");
        db.execSQL("CREATE TABLE categories (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, slug TEXT, data BLOB)");
        db.execSQL("CREATE TABLE menu (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, data BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
