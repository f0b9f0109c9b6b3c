/*
 * Stand-in for Adobe Primetime video heartbeat's AdobeNielsenPluginConfig (no registry serves it): its settings.
 */
package com.adobe.primetime.va.plugins.nielsen;

public class AdobeNielsenPluginConfig {
    public Boolean debugLogging = false;
    public String configKey;
}
