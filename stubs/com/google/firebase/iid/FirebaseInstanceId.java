/*
 * Stand-in for Firebase's instance id (FCM's server is not here): the push token is random, made
 * once and then kept for the process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();
    private final String mToken = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public String getToken() {
        return mToken;
    }
}
