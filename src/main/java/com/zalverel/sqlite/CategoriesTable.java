/*
 * Keeps the app menu in two tables. Each category is a serialized blob, with its id and slug
 * beside it for lookups. Each page and link is a blob in menu, tagged with its kind. saveMenu
 * replaces everything in one transaction, and getMenu rebuilds a CategoryPage in stored order.
 * Callers open the table before use and close it after, as Table requires.
 */
package com.zalverel.sqlite;

import android.content.ContentValues;
import android.content.Context;

import com.zalverel.object.Category;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Page;
import com.zalverel.object.URL;

import java.io.Serializable;
import java.util.List;

/**
 * The app menu as the site last sent it: categories, and the pages and links beside them.
 */
public class CategoriesTable extends Table {

    public CategoriesTable(Context context) {
        super(context);
    }

    public Category getCategoryBySlug(String slug) {
        return first("slug = ?", slug);
    }

    public Category getCategoryById(int id) {
        return first("id = ?", String.valueOf(id));
    }

    private Category first(String where, String arg) {
        // Ordered by _id with a limit of 1, so with duplicate slugs or ids the first one stored
        // wins. The result is null when nothing matches.
        List<Category> list = fromBlobs(db.query("categories", new String[]{"data"}, where, new String[]{arg}, null, null, "_id", "1"));
        return list.isEmpty() ? null : list.get(0);
    }

    /** Replaces the stored menu with this one. */
    public void saveMenu(CategoryPage menu) {
        // The deletes and inserts share one transaction, so a failure part way keeps the old menu
        // instead of leaving a half-written one.
        db.beginTransaction();
        try {
            db.delete("categories", null, null);
            db.delete("menu", null, null);
            for (Category category : menu.getList_categories()) {
                ContentValues values = new ContentValues();
                values.put("id", category.getId());
                values.put("slug", category.getSlug());
                values.put("data", toBlob(category));
                db.insert("categories", null, values);
            }
            for (Page page : menu.getList_pages()) {
                insertMenuItem("page", page);
            }
            for (URL url : menu.getList_urls()) {
                insertMenuItem("url", url);
            }
            // Without this mark, endTransaction rolls everything back, the deletes included.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void insertMenuItem(String kind, Serializable item) {
        ContentValues values = new ContentValues();
        values.put("kind", kind);
        // Pages and links share one table; kind is what getMenu filters on to tell them apart.
        values.put("data", toBlob(item));
        db.insert("menu", null, values);
    }

    /** The stored menu, or null when none is stored. */
    public CategoryPage getMenu() {
        CategoryPage menu = new CategoryPage();
        menu.list_categories.addAll(Table.<Category>fromBlobs(db.query("categories", new String[]{"data"}, null, null, null, null, "_id")));
        menu.list_pages.addAll(Table.<Page>fromBlobs(db.query("menu", new String[]{"data"}, "kind = ?", new String[]{"page"}, null, null, "_id")));
        menu.list_urls.addAll(Table.<URL>fromBlobs(db.query("menu", new String[]{"data"}, "kind = ?", new String[]{"url"}, null, null, "_id")));
        // A menu with links only counts as none stored, so callers get null for it.
        return menu.list_categories.isEmpty() && menu.list_pages.isEmpty() ? null : menu;
    }

    public void clearMenu() {
        // After both deletes, getMenu returns null until saveMenu runs again.
        db.delete("categories", null, null);
        db.delete("menu", null, null);
    }
}
