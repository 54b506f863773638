package com.zalverel.object;

import com.zalverel.tools.SettingsUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A page of the site, or a built-in drawer entry known by its id, with its child pages.
 */
public class Page implements Serializable {

    public static class POST_FIELDS {
        public static final int LIST_TYPE_MENU = 1;
    }

    private int id;
    private String title;
    private String link;
    /** Where the app fetches the page's HTML; null for built-in entries. */
    private String ml_link;
    private int list_type;
    public List<Page> list_children = new ArrayList<Page>();

    public Page(int id) {
        this.id = id;
    }

    public Page(JSONObject json) throws JSONException {
        id = json.getInt("id");
        title = json.optString("title", null);
        link = json.optString("link", null);
        ml_link = json.optString("ml_link", SettingsUtils.getPageUrl() + id);
        JSONArray children = json.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            list_children.add(new Page(children.getJSONObject(i)));
        }
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getMl_link() {
        return ml_link;
    }

    public void setList_type(int list_type) {
        this.list_type = list_type;
    }
}
