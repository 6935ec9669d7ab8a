// Stand-in for Firebase's (removed) FirebaseInstanceId: hands out one random token per process,
// since there is no Firebase server to register with.
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        // Never null here; the library returns null until a token exists.
        return token;
    }
}
