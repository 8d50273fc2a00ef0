/* Stand-in for the Firebase Realtime Database client (see FirebaseDatabase). */
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import stubs.rtdb.RtdbServer;

public class Query {

    static final Gson GSON = new Gson();

    final FirebaseDatabase db;
    final String path;
    private final Map<String, String> params;
    private final Set<ValueEventListener> removed = Collections.newSetFromMap(new WeakHashMap<ValueEventListener, Boolean>());

    Query(FirebaseDatabase db, String path, Map<String, String> params) {
        this.db = db;
        this.path = path;
        this.params = params;
    }

    private Query with(String name, Object value) {
        Map<String, String> p = new LinkedHashMap<>(params);
        p.put(name, value instanceof Integer ? value.toString() : GSON.toJson(value));
        // Filters or limits with no order chosen are sent ordered by key here; the real client
        // orders by priority when no order is chosen.
        if (!p.containsKey("orderBy")) p.put("orderBy", GSON.toJson("$key"));
        return new Query(db, path, p);
    }

    public Query orderByChild(String child) { return with("orderBy", child); }
    public Query orderByKey() { return with("orderBy", "$key"); }
    public Query orderByValue() { return with("orderBy", "$value"); }
    public Query startAt(String value) { return with("startAt", value); }
    public Query startAt(double value) { return with("startAt", value); }
    public Query startAt(boolean value) { return with("startAt", value); }
    public Query endAt(String value) { return with("endAt", value); }
    public Query endAt(double value) { return with("endAt", value); }
    public Query endAt(boolean value) { return with("endAt", value); }
    public Query equalTo(String value) { return with("equalTo", value); }
    public Query equalTo(double value) { return with("equalTo", value); }
    public Query equalTo(boolean value) { return with("equalTo", value); }
    public Query limitToFirst(int limit) { return with("limitToFirst", limit); }
    public Query limitToLast(int limit) { return with("limitToLast", limit); }

    String url() {
        return db.baseUrl + path + ".json";
    }

    /** Reads once on a worker thread and answers on the main thread. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        // Every read is a fresh HTTP GET with no local cache, so a read that cannot reach the
        // server ends in onCancelled; the real client can answer from data it already holds.
        db.executor.execute(() -> {
            HttpUrl.Builder url = HttpUrl.parse(url()).newBuilder();
            for (Map.Entry<String, String> p : params.entrySet()) url.addQueryParameter(p.getKey(), p.getValue());
            DataSnapshot snapshot = null;
            DatabaseError error;
            try (Response response = db.client.newCall(new Request.Builder().url(url.build()).build()).execute()) {
                String body = response.body().string();
                if (response.code() == 200) {
                    Object value = RtdbServer.toJava(JsonParser.parseString(body), 0);
                    String key = path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
                    snapshot = new DataSnapshot(key, value);
                    error = null;
                } else {
                    error = new DatabaseError(response.code() == 401 ? "Permission denied" : body);
                }
            } catch (IOException e) {
                error = new DatabaseError(e.toString());
            }
            final DataSnapshot result = snapshot;
            final DatabaseError failure = error;
            db.mainHandler.post(() -> {
                if (removed.contains(listener)) return;
                if (failure == null) listener.onDataChange(result);
                else listener.onCancelled(failure);
            });
        });
    }

    public void removeEventListener(ValueEventListener listener) {
        removed.add(listener);
    }
}
