/*
 * Part of the stand-in for Firebase Remote Config (com.google.firebase.remoteconfig), which no
 * registry serves: the "server" side, the parameters a fetch() receives. Not a class of the real
 * library. Its defaults make the app start plainly (its version is current, no forced update, DFU
 * allowed); a test changes them with put/remove/clear and puts them back with reset().
 */
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

public final class RemoteConfigServer {

    private static final Map<String, String> PARAMETERS = new HashMap<>();

    static {
        reset();
    }

    private RemoteConfigServer() {
    }

    /** Sets a parameter that the next fetch() receives. */
    public static synchronized void put(String key, String value) {
        PARAMETERS.put(key, value);
    }

    public static synchronized void remove(String key) {
        PARAMETERS.remove(key);
    }

    /** Removes every parameter. */
    public static synchronized void clear() {
        PARAMETERS.clear();
    }

    /** Back to the defaults. */
    public static synchronized void reset() {
        PARAMETERS.clear();
        PARAMETERS.put("android_latest_version_name", "1.0");
        PARAMETERS.put("android_forced_app_update", "0");
        PARAMETERS.put("android_allow_DFU", "1");
    }

    /** A copy of the current parameters. */
    static synchronized Map<String, String> snapshot() {
        return new HashMap<>(PARAMETERS);
    }
}
