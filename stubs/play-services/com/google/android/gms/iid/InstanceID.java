// Stand-in for Google Play Services: gives this app instance a push token for a sender, made
// once per sender and scope and kept for the process.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class InstanceID {

    private static final InstanceID INSTANCE = new InstanceID();

    private final Map<String, String> tokens = new HashMap<>();

    public static InstanceID getInstance(Context context) {
        return INSTANCE;
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String key = authorizedEntity + ":" + scope;
        String token = tokens.get(key);
        if (token == null) {
            // Made locally, not fetched from the push servers as the real getToken does.
            token = authorizedEntity + ":" + UUID.randomUUID();
            tokens.put(key, token);
        }
        return token;
    }
}
