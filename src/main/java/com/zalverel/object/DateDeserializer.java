/*
 * Turns the site's date strings into Date objects for Gson. parse reads them as GMT with the US
 * locale and returns null for text it cannot read. deserialize passes only JSON primitives to
 * parse.
 */
package com.zalverel.object;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the site's dates, "Y-m-d H:i:s" in GMT; one that can't be read gives null.
 */
public class DateDeserializer implements JsonDeserializer<Date> {

    public static Date parse(String date) {
        // A new format is built on each call because SimpleDateFormat keeps mutable state.
        // Locale.US keeps the parsing the same whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Objects, arrays and JSON null give null instead of an exception.
        return json.isJsonPrimitive() ? parse(json.getAsString()) : null;
    }
}
