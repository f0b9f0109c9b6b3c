/*
 * Stand-in for Google App Indexing's AppIndexApi (not served): keeps the actions that are under
 * way and logs each start and end.
 */
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class AppIndexApi {
    private final List<Action> started = new ArrayList<>();

    public void start(GoogleApiClient client, Action action) {
        started.add(action);
        Log.d("AppIndex", "start " + action.type + " " + action.webUrl);
    }

    public void end(GoogleApiClient client, Action action) {
        started.remove(action);
        Log.d("AppIndex", "end " + action.type + " " + action.webUrl);
    }

    public List<Action> getStarted() {
        return started;
    }
}
