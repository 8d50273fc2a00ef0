/*
 * Stand-in for Firebase Remote Config: values are the defaults, unless a test's own call to
 * setFetchedValues gives the next fetch something to activate.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final Map<String, Object> defaults = new HashMap<>();
    private final Map<String, String> fetched = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private static final Map<String, String> remote = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /** What the console would serve; only a test's own call sets it. */
    public static synchronized void setFetchedValues(Map<String, String> values) {
        remote.clear();
        remote.putAll(values);
    }

    public void setDefaults(Map<String, Object> values) {
        defaults.putAll(values);
    }

    /**
     * cacheExpirationSeconds is ignored, so every call fetches, where the real client reuses a
     * fresh enough cache.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        synchronized (FirebaseRemoteConfig.class) {
            fetched.clear();
            fetched.putAll(remote);
        }
        return Tasks.forResult(null);
    }

    public boolean activateFetched() {
        if (fetched.isEmpty()) return false;
        active.putAll(fetched);
        fetched.clear();
        return true;
    }

    public String getString(String key) {
        if (active.containsKey(key)) return active.get(key);
        Object value = defaults.get(key);
        return value == null ? "" : String.valueOf(value);
    }
}
