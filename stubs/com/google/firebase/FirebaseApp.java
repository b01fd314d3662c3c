/* Stand-in for Firebase's app object (Google Play services are not here): it starts nothing. */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    public static FirebaseApp initializeApp(Context context) {
        return new FirebaseApp();
    }
}
