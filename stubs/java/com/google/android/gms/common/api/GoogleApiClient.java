/*
 * Stand-in for Google Play services' GoogleApiClient: a connection that the stand-in services
 * accept at once.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

    public static final class Api {
        private final String name;

        public Api(String name) {
            this.name = name;
        }
    }

    private boolean connected;

    GoogleApiClient() {
    }

    /**
     * Connects at once, whereas the real client connects asynchronously and reports through its
     * callbacks.
     */
    public void connect() { connected = true; }

    public void disconnect() { connected = false; }

    public boolean isConnected() { return connected; }

    public boolean isConnecting() { return false; }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Api api) { return this; }

        public GoogleApiClient build() { return new GoogleApiClient(); }
    }
}
