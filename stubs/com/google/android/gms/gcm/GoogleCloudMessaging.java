// Stand-in for Google Cloud Messaging (the push token service): not served; makes
// one token per sender id and keeps the tokens given so a run can read them.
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

    private static final GoogleCloudMessaging instance = new GoogleCloudMessaging();

    private final Map<String, String> tokens = new HashMap<String, String>();

    public static GoogleCloudMessaging getInstance(Context context) {
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        String senders = String.join(",", senderIds);
        if (senders.length() == 0) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        String token = tokens.get(senders);
        if (token == null) {
            token = senders + ":" + UUID.randomUUID();
            tokens.put(senders, token);
            TOKENS.add(token);
        }
        return token;
    }
}
