/*
 * Stand-in for Adobe Primetime video heartbeat's VideoPlayerPluginConfig (no registry serves it): its settings.
 */
package com.adobe.primetime.va.plugins.videoplayer;

public class VideoPlayerPluginConfig {
    public Boolean debugLogging = false;
}
