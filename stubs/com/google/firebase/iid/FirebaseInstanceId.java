/*
 * Stand-in for Firebase's instance ID, which is not to be had here.
 * It keeps one instance id and one push token, and makes new ones after deleteInstanceId.
 */
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String id;
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getId() {
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
        }
        return id;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = getId() + ":" + UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }

    public synchronized void deleteInstanceId() throws IOException {
        id = null;
        token = null;
    }
}
