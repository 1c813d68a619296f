// Stands in for Fabric, the starter of the crash-reporting service: with() marks it started.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {
    private static volatile boolean initialized;

    private Fabric() {
    }

    /**
     * Unlike Fabric, this with() starts no kits, ignores the context and returns nothing; it only
     * sets the flag and logs.
     */
    public static void with(Context context, Kit... kits) {
        initialized = true;
        Log.d("Sermon", "Fabric started with " + kits.length + " kit(s)");
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
