package com.zalverel.object;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A category of the site; it travels to its list page in a Bundle.
 */
public class Category implements Serializable {

    public static class CATEGORY_FIELDS {
        public static final int LIST_TYPE_MENU = 1;
    }

    private int id;
    public String name;
    private String slug;
    private int list_type;
    /** Set once the category's list page has shown its posts. */
    public boolean loaded = false;
    /** The list layout the category's page was built with. */
    public boolean extended_view = true;

    public Category() {
    }

    public Category(JSONObject json) throws JSONException {
        id = json.getInt("id");
        name = json.getString("name");
        slug = json.getString("slug");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

    public void setList_type(int list_type) {
        this.list_type = list_type;
    }
}
