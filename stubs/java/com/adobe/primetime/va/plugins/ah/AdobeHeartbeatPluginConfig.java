/*
 * Stand-in for Adobe Primetime video heartbeat's AdobeHeartbeatPluginConfig (no registry serves it): the tracking server and publisher.
 */
package com.adobe.primetime.va.plugins.ah;

public class AdobeHeartbeatPluginConfig {
    public final String trackingServer;
    public final String publisher;
    public Boolean debugLogging = false;

    public AdobeHeartbeatPluginConfig(String trackingServer, String publisher) {
        this.trackingServer = trackingServer;
        this.publisher = publisher;
    }
}
