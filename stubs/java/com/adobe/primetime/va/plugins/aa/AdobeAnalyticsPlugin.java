/*
 * Stand-in for Adobe Primetime video heartbeat's AdobeAnalyticsPlugin (no registry serves it): keeps the video and ad metadata it is given.
 */
package com.adobe.primetime.va.plugins.aa;

import com.adobe.primetime.core.plugin.IPlugin;

import java.util.Map;

public class AdobeAnalyticsPlugin implements IPlugin {

    private AdobeAnalyticsPluginConfig config;
    private Map<String, String> videoMetadata;
    private Map<String, String> adMetadata;

    public AdobeAnalyticsPlugin(AdobeAnalyticsPluginDelegate delegate) {
    }

    public void configure(AdobeAnalyticsPluginConfig config) {
        this.config = config;
    }

    public void setVideoMetadata(Map<String, String> metadata) {
        videoMetadata = metadata;
    }

    public Map<String, String> getVideoMetadata() {
        return videoMetadata;
    }

    public void setAdMetadata(Map<String, String> metadata) {
        adMetadata = metadata;
    }

    public Map<String, String> getAdMetadata() {
        return adMetadata;
    }

    @Override
    public String getName() {
        return "adobe-analytics";
    }
}
