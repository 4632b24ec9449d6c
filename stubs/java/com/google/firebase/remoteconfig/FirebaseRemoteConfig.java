/*
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfig (com.google.firebase.remoteconfig),
 * which no registry serves. There is no config server here: a fetch completes unsuccessful (on the
 * main thread, through Task), so nothing is ever fetched or activated, and getString answers the
 * default, else "".
 */
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
    private final Map<String, String> defaults = new HashMap<>();

    private FirebaseRemoteConfig() {}

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        configSettings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(configSettings);
    }

    public void setDefaults(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        Log.i("FirebaseRemoteConfig", "stand-in: no config server, fetch fails");
        return new Task<>(false);
    }

    /** No fetch succeeds without a server, so there are never fetched values to activate. */
    public boolean activateFetched() {
        return false;
    }

    public String getString(String key) {
        if (defaults.containsKey(key)) {
            return defaults.get(key);
        }
        return "";
    }
}
