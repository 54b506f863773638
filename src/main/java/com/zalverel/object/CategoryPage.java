/*
 * Holds the menu as three lists: categories, pages and links. Each list starts empty so callers
 * can add to it directly. The class is Serializable, so CategoriesTable can keep its parts as
 * blobs.
 */
package com.zalverel.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The app menu: the site's categories, pages and links.
 */
public class CategoryPage implements Serializable {
    public List<Category> list_categories = new ArrayList<Category>();
    public List<Page> list_pages = new ArrayList<Page>();
    public List<URL> list_urls = new ArrayList<URL>();

    public List<Category> getList_categories() {
        return list_categories;
    }

    public List<Page> getList_pages() {
        return list_pages;
    }

    public List<URL> getList_urls() {
        return list_urls;
    }
}
