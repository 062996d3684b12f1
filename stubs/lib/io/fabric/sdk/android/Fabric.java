/*
 * Stand-in for the Fabric SDK (io.fabric.sdk.android), which no registry serves: only
 * Fabric.with(context, kits...), written from the app's call sites. The first call sets up the
 * process-wide instance; later calls return that instance. Nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static final String TAG = "Fabric";
    private static Fabric singleton;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        // Kits are only counted here and never started, unlike the real Fabric, which initializes
        // each kit it is given.
        if (singleton == null) {
            singleton = new Fabric();
            int count = kits == null ? 0 : kits.length;
            Log.d(TAG, "Initialized with " + count + " kit(s); reports stay local.");
        }
        return singleton;
    }
}
