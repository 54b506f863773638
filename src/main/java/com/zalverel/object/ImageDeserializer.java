/*
 * Builds an Image.ImageStructure for Gson from either JSON form of an image size, with width and
 * height 0 when they are absent. Any other value, such as false or a string, yields null, so that
 * size stays null in Image.
 */
package com.zalverel.object;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * Reads an image size sent as WordPress's [url, width, height] or as {url, width, height}; a
 * missing size (false or "") gives null.
 */
public class ImageDeserializer implements JsonDeserializer<Image.ImageStructure> {
    @Override
    public Image.ImageStructure deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        Image.ImageStructure size = new Image.ImageStructure();
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            // For ["a.jpg", 300] this gives url a.jpg, width 300 and height 0.
            size.url = array.get(0).getAsString();
            size.width = array.size() > 1 ? array.get(1).getAsInt() : 0;
            size.height = array.size() > 2 ? array.get(2).getAsInt() : 0;
        } else if (json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();
            // In the object form the url may be missing and stay null, and Image's lookups then
            // pass over that size.
            size.url = object.has("url") ? object.get("url").getAsString() : null;
            size.width = object.has("width") ? object.get("width").getAsInt() : 0;
            size.height = object.has("height") ? object.get("height").getAsInt() : 0;
        } else {
            return null;
        }
        return size;
    }
}
