/*
 * Stand-in for the entry point of the Google Places SDK for Android
 * (com.google.android.libraries.places). The real library is not served to this build, and no
 * served Places version has initialize(Context, String), the only Places call of the app
 * (MapActivity). This keeps that call: it records the application context and the API key.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {

    private static Context applicationContext;
    private static String apiKey;

    private Places() {
    }

    /**
     * Records the key for the application; a later call replaces it, as a new key does.
     */
    public static synchronized void initialize(Context context, String key) {
        applicationContext = context.getApplicationContext();
        apiKey = key;
    }
}
