/*
 * A menu link read from JSON. Both title and url are required, and a missing one throws
 * JSONException.
 */
package com.zalverel.object;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A link of the site's app menu.
 */
public class URL implements Serializable {
    public String title;
    public String url;

    public URL(JSONObject json) throws JSONException {
        title = json.getString("title");
        url = json.getString("url");
    }
}
