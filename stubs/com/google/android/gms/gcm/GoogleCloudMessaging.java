// Stand-in for Google Cloud Messaging (push token service): not served; makes
// a local token per sender id set and keeps new tokens so a run can read them.
// Sends nothing.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleCloudMessaging {

    public static final List<String> TOKENS = new CopyOnWriteArrayList<String>();

    private static GoogleCloudMessaging instance;

    private final Map<String, String> tokens = new HashMap<String, String>();

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("SERVICE_NOT_AVAILABLE: no sender id");
        }
        StringBuilder key = new StringBuilder();
        for (String id : senderIds) {
            if (id == null || id.length() == 0) {
                throw new IOException("SERVICE_NOT_AVAILABLE: empty sender id");
            }
            if (key.length() > 0) {
                key.append(',');
            }
            key.append(id);
        }
        String token = tokens.get(key.toString());
        if (token == null) {
            token = key + ":" + UUID.randomUUID();
            tokens.put(key.toString(), token);
            TOKENS.add(token);
        }
        return token;
    }
}
