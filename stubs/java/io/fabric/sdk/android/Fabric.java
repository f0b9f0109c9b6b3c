/*
 * Stand-in for Fabric (not served): starts each kit under the app identifier and logs it.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static Fabric singleton;

    private final String appIdentifier;
    private final Kit<?>[] kits;

    private Fabric(String appIdentifier, Kit<?>[] kits) {
        this.appIdentifier = appIdentifier;
        this.kits = kits;
    }

    public static synchronized Fabric with(Fabric fabric) {
        if (singleton == null) {
            singleton = fabric;
            // Kits start here synchronously on the calling thread, one after another; Fabric
            // itself initializes kits in background tasks.
            for (Kit<?> kit : fabric.kits) {
                kit.onStart(fabric.appIdentifier);
            }
            Log.d("Fabric", "started " + fabric.kits.length + " kits for " + fabric.appIdentifier);
        }
        return singleton;
    }

    public static synchronized boolean isInitialized() {
        return singleton != null;
    }

    public static class Builder {
        private String appIdentifier;
        private Kit<?>[] kits = new Kit<?>[0];

        public Builder(Context context) {
            appIdentifier = context.getPackageName();
        }

        public Builder appIdentifier(String appIdentifier) {
            this.appIdentifier = appIdentifier;
            return this;
        }

        public Builder kits(Kit<?>... kits) {
            this.kits = kits;
            return this;
        }

        public Fabric build() {
            return new Fabric(appIdentifier, kits);
        }
    }
}
