/*
 * Stand-in for the Firebase Realtime Database client: talks REST to the database named by the
 * app's string resource firebase_database_url (the stand-in server of stubs/stubs/rtdb).
 */
package com.google.firebase.database;

import android.app.ActivityThread;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    final String baseUrl;
    final OkHttpClient client = new OkHttpClient();
    final ExecutorService executor = Executors.newCachedThreadPool();
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FirebaseDatabase(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            Context context = ActivityThread.currentApplication();
            int id = context.getResources().getIdentifier("firebase_database_url", "string", context.getPackageName());
            instance = new FirebaseDatabase(context.getString(id));
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** Writes go out at once, so nothing is ever queued. */
    public void purgeOutstandingWrites() {
    }
}
