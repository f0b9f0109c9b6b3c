/*
 * Stand-in for Adobe Primetime video heartbeat's AdobeAnalyticsPluginConfig (no registry serves it): its settings.
 */
package com.adobe.primetime.va.plugins.aa;

public class AdobeAnalyticsPluginConfig {
    public String channel;
    public Boolean debugLogging = false;
}
