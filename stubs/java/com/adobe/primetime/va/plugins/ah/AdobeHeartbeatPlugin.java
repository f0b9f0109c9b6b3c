/*
 * Stand-in for Adobe Primetime video heartbeat's AdobeHeartbeatPlugin (no registry serves it): keeps its settings; it sends nothing.
 */
package com.adobe.primetime.va.plugins.ah;

import com.adobe.primetime.core.plugin.IPlugin;

public class AdobeHeartbeatPlugin implements IPlugin {

    private AdobeHeartbeatPluginConfig config;

    public AdobeHeartbeatPlugin(AdobeHeartbeatPluginDelegate delegate) {
    }

    public void configure(AdobeHeartbeatPluginConfig config) {
        this.config = config;
    }

    @Override
    public String getName() {
        return "adobe-heartbeat";
    }
}
