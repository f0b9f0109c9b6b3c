/*
 * Stand-in for Adobe Primetime video heartbeat's AdobeNielsenPluginDelegate (no registry serves it): the app supplies the Nielsen metadata through it.
 */
package com.adobe.primetime.va.plugins.nielsen;

import java.util.HashMap;

public abstract class AdobeNielsenPluginDelegate {
    public HashMap<String, String> getMetadataInfo() {
        return null;
    }

    public HashMap<String, String> getAdMetadataInfo() {
        return null;
    }

    public HashMap<String, String> getChannelInfo() {
        return null;
    }
}
