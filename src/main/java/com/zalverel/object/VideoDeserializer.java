/*
 * Builds a Video for Gson from a bare URL string or from an object that holds url. Anything else,
 * including an object without url, yields null.
 */
package com.zalverel.object;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/**
 * Reads a video sent as its URL or as an object with a "url".
 */
public class VideoDeserializer implements JsonDeserializer<Video> {
    @Override
    public Video deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        Video video = new Video();
        if (json.isJsonPrimitive()) {
            // A non-string primitive, such as the number 12, is taken as its text "12".
            video.url = json.getAsString();
        } else if (json.isJsonObject() && json.getAsJsonObject().has("url")) {
            video.url = json.getAsJsonObject().get("url").getAsString();
        } else {
            return null;
        }
        return video;
    }
}
