/*
 * Stand-in for Adobe Primetime video heartbeat's AdobeNielsenPlugin (no registry serves it): reads the Nielsen metadata from its delegate when asked.
 */
package com.adobe.primetime.va.plugins.nielsen;

import com.adobe.primetime.core.plugin.IPlugin;

import java.util.HashMap;

public class AdobeNielsenPlugin implements IPlugin {

    private final AdobeNielsenPluginDelegate delegate;
    private AdobeNielsenPluginConfig config;

    public AdobeNielsenPlugin(AdobeNielsenPluginDelegate delegate) {
        this.delegate = delegate;
    }

    public void configure(AdobeNielsenPluginConfig config) {
        this.config = config;
    }

    public HashMap<String, String> getMetadata() {
        return delegate.getMetadataInfo();
    }

    @Override
    public String getName() {
        return "nielsen";
    }
}
