/*
 * Base of the app's tables. It owns a DatabaseHelper, opens the writable database into db, and
 * turns Serializable objects into byte blobs and back with Java serialization. Subclasses call
 * open before any query and close after. db is null until open runs.
 */
package com.zalverel.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Opening and closing of a table, and the objects it keeps whole as serialized blobs.
 */
public abstract class Table {
    private final DatabaseHelper helper;
    protected SQLiteDatabase db;

    public Table(Context context) {
        helper = new DatabaseHelper(context);
    }

    public void open() {
        db = helper.getWritableDatabase();
    }

    public void close() {
        // Closes the helper's database. db still refers to it, so open must be called again before
        // reuse.
        helper.close();
    }

    static byte[] toBlob(Serializable object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources flushes and closes the object stream before the bytes are taken, so
        // the blob is complete.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            // An in-memory stream fails here only for objects that cannot be serialized, and the
            // error surfaces as an unchecked exception.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** The objects in the "data" column of every row the cursor gives; it closes the cursor. */
    @SuppressWarnings("unchecked")
    static <T> List<T> fromBlobs(Cursor cursor) {
        List<T> list = new ArrayList<T>();
        try {
            while (cursor.moveToNext()) {
                // getColumnIndexOrThrow means every query passed here must select a column named
                // data.
                byte[] blob = cursor.getBlob(cursor.getColumnIndexOrThrow("data"));
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(blob))) {
                    list.add((T) in.readObject());
                } catch (IOException | ClassNotFoundException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                    Log.e("Table", "Error reading a kept object " + e.toString());
                }
            }
        } finally {
            // The cursor is closed in finally, so callers never close it themselves.
            cursor.close();
        }
        return list;
    }
}
