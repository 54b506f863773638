/*
 * Parses a post from a JSONObject by turning it back into text and letting a shared Gson fill a
 * temporary Post, whose fields are then copied over. The Gson has adapters for dates, image sizes
 * and videos. Gson failures come out as JSONException, so callers handle a single exception type.
 * Posts are Serializable so that PostsTable can store them whole as blobs, and setDateString
 * formats a date relative to now.
 */
package com.zalverel.object;

import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A post (or page) as the site's posts.php sends it.
 */
public class Post implements Serializable {

    /**
     * Built once and shared by every parse. Hierarchy adapters also cover subclasses of Date,
     * ImageStructure and Video.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeHierarchyAdapter(Date.class, new DateDeserializer())
            .registerTypeHierarchyAdapter(Image.ImageStructure.class, new ImageDeserializer())
            .registerTypeHierarchyAdapter(Video.class, new VideoDeserializer())
            .create();

    public int id;
    public String type;
    public String url;
    public String title;
    public String content;
    public String excerpt;
    public Date date;
    public int comments_count;
    public String custom1;
    private List<Image> images = new ArrayList<Image>();
    private List<Video> videos = new ArrayList<Video>();

    public Post() {
    }

    public Post(JSONObject json) throws JSONException {
        // Checked up front because Gson would otherwise leave id at 0 for a body without one.
        if (!json.has("id")) {
            throw new JSONException("post without id");
        }
        Post post;
        try {
            // Malformed input from Gson surfaces as JsonParseException, which is rewrapped below.
            post = GSON.fromJson(json.toString(), Post.class);
        } catch (JsonParseException e) {
            throw new JSONException(e.getMessage());
        }
        id = post.id;
        type = post.type;
        url = post.url;
        title = post.title;
        content = post.content;
        excerpt = post.excerpt;
        date = post.date;
        comments_count = post.comments_count;
        custom1 = post.custom1;
        // The lists are taken over as Gson built them, not copied.
        images = post.images;
        videos = post.videos;
    }

    public int getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getURL() {
        return url;
    }

    public List<Image> getList_images() {
        return images;
    }

    /** The date as the list shows it when the site asks for no "datetime": e.g. "2 days ago". */
    public static String setDateString(Date date) {
        // A missing date shows as an empty string instead of failing.
        if (date == null) {
            return "";
        }
        return DateUtils.getRelativeTimeSpanString(date.getTime()).toString();
    }
}
