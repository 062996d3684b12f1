/*
 * Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig), which no registry
 * serves: only the members the app calls, written from its call sites. fetch() copies the
 * parameters of RemoteConfigServer (this stand-in's "server") into a fetched set and completes
 * its task; activateFetched() makes the fetched set the one getString reads. An unknown key reads
 * as "".
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private FirebaseRemoteConfigSettings settings =
            new FirebaseRemoteConfigSettings.Builder().build();
    private Map<String, String> fetched;
    private Map<String, String> active = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        if (settings == null) {
            throw new NullPointerException("settings must not be null");
        }
        this.settings = settings;
    }

    /** Receives the server's parameters into the fetched set; they apply after activateFetched(). */
    public Task<Void> fetch() {
        // Always takes the current server parameters, unlike Remote Config, which serves its cache
        // for 12 hours by default. The developer-mode setting is stored but never read.
        Map<String, String> received = RemoteConfigServer.snapshot();
        synchronized (this) {
            fetched = received;
        }
        return Tasks.forResult(null);
    }

    /** Makes the fetched set current. Returns false when nothing was fetched since the last call. */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    /** The activated value of key, or "" when there is none. */
    public synchronized String getString(String key) {
        String value = active.get(key);
        return value != null ? value : "";
    }
}
