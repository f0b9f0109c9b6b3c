/*
 * Stand-in for Adobe Primetime video heartbeat's Heartbeat (no registry serves it): the tracking session over its plugins; it logs its life.
 */
package com.adobe.primetime.va;

import android.util.Log;

import com.adobe.primetime.core.plugin.IPlugin;

import java.util.ArrayList;
import java.util.List;

public class Heartbeat {

    private final List<IPlugin> plugins;
    private HeartbeatConfig config;
    private boolean destroyed;

    public Heartbeat(HeartbeatDelegate delegate, List<IPlugin> plugins) {
        this.plugins = new ArrayList<>(plugins);
    }

    public void configure(HeartbeatConfig config) {
        this.config = config;
        Log.d("Heartbeat", "configured with " + plugins.size() + " plugins");
    }

    public List<IPlugin> getPlugins() {
        return plugins;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void destroy() {
        destroyed = true;
        Log.d("Heartbeat", "destroyed");
    }
}
