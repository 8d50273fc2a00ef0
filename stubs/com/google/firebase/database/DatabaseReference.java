/* Stand-in for the Firebase Realtime Database client (see FirebaseDatabase). */
package com.google.firebase.database;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubs.rtdb.RtdbServer;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path, new LinkedHashMap<String, String>());
    }

    public DatabaseReference child(String child) {
        String clean = child.replaceAll("^/+|/+$", "");
        return new DatabaseReference(db, path.isEmpty() ? clean : path + "/" + clean);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** A new child with a time-ordered key, made on the client. */
    public DatabaseReference push() {
        return child(RtdbServer.pushKey(System.currentTimeMillis()));
    }

    public void setValue(Object value) {
        setValue(value, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        write("PUT", value, listener);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        write("PATCH", update, listener);
    }

    private void write(final String method, final Object value, final CompletionListener listener) {
        final String json = new GsonBuilder().serializeNulls().create().toJson(value);
        // Each write is one HTTP request on a worker thread, and the listener hears only after the
        // server answers; the real client applies writes to its local cache at once and queues
        // them while offline.
        db.executor.execute(() -> {
            DatabaseError error;
            Request request = new Request.Builder().url(url()).method(method, RequestBody.create(JSON, json)).build();
            try (Response response = db.client.newCall(request).execute()) {
                error = response.code() == 200 ? null : new DatabaseError(response.code() == 401 ? "Permission denied" : response.body().string());
            } catch (IOException e) {
                error = new DatabaseError(e.toString());
            }
            final DatabaseError failure = error;
            if (listener != null) db.mainHandler.post(() -> listener.onComplete(failure, this));
        });
    }
}
