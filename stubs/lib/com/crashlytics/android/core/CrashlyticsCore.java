/*
 * Stand-in for the Crashlytics core kit (com.crashlytics.android.core), which no registry serves:
 * only the no-argument constructor the app calls, so it can be handed to Fabric.with.
 */
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {

    public CrashlyticsCore() {
    }
}
