/*
 * At process start, keeps a static reference to itself, passes itself to RelayManager.setLanguage,
 * wipes WebView cookies, web storage and the cache directory, and then registers two notification
 * channels. Any exception during the wipe is swallowed, so channel setup still runs.
 */
package com.telsavex.bucketcode;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import java.io.File;
import java.util.Iterator;

import kotlin.io.FilesKt;

import app.relay.Provider;

import app.devicekey.RelayManager;

public final class App extends Application {

    public static App instance;
    public final Provider brand = Provider.BUCKETCODE;

    @Override
    public final void onCreate() {
        super.onCreate();
        App.instance = this;
        RelayManager.INSTANCE.setLanguage(this);

        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(null);
            WebStorage webStorage = WebStorage.getInstance();
            webStorage.deleteAllData();
            // Walk the cache directory bottom-up and delete every entry.
            Iterator files = FilesKt.walkBottomUp(getCacheDir()).iterator();
            boolean deleted = true;
            while (files.hasNext()) {
                File file = (File) files.next();
                // A file counts as handled when delete succeeds or it no longer exists, and
                // bottom-up order empties each folder before its own delete is tried.
                deleted = (file.delete() || !file.exists()) && deleted;
            }
        } catch (Exception ignored) {
        }

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            NotificationChannel newsChannel = new NotificationChannel(
                    "news", getString(R.string.channel_news), NotificationManager.IMPORTANCE_DEFAULT);
            // Passing null for both the sound and its attributes makes the news channel silent.
            newsChannel.setSound(null, null);
            notificationManager.createNotificationChannel(newsChannel);

            // Errors use IMPORTANCE_HIGH, one level above the default importance of the news
            // channel.
            NotificationChannel errorChannel = new NotificationChannel(
                    "errors", getString(R.string.channel_errors), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(errorChannel);
        }
    }
}
