package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for FirebaseApp of the Firebase push service, which can't run here; only the
 * members the app calls. initializeApp registers the one default app (on a device Firebase's
 * start-up provider does this); getApps lists the registered apps.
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
        synchronized (APPS) {
            return new ArrayList<>(APPS);
        }
    }
}
