package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for FirebaseApp of the Firebase push service, which can't run here; only the
 * members the app calls. On a device Firebase's start-up provider registers the one default app
 * before the app runs; here the first call to either member does.
 */
public class FirebaseApp {
    private static final List<FirebaseApp> APPS = new ArrayList<>();

    public static FirebaseApp initializeApp(Context context) {
        synchronized (APPS) {
            if (APPS.isEmpty()) {
                APPS.add(new FirebaseApp());
            }
            return APPS.get(0);
        }
    }

    public static List<FirebaseApp> getApps(Context context) {
        initializeApp(context);
        synchronized (APPS) {
            return new ArrayList<>(APPS);
        }
    }
}
