package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Plain stand-in for FirebaseMessaging of the Firebase push service, which can't run here; only the
 * members the app calls. The push token is made here at random, once per process; no server is
 * asked for it.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized TokenTask getToken() {
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        return new TokenTask(token);
    }

    /** Stands in for the Task that getToken returns; the token is already there. */
    public static final class TokenTask {
        private final String token;

        TokenTask(String token) {
            this.token = token;
        }

        /** As on the real task, the listener runs later on the main thread. */
        public TokenTask addOnSuccessListener(OnSuccessListener<? super String> listener) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(token));
            return this;
        }
    }

    /** Stands in for the Task's success listener. */
    public interface OnSuccessListener<T> {
        void onSuccess(T result);
    }
}
