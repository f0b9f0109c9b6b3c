/*
 * Stand-in for Adobe Primetime video heartbeat's AdobeHeartbeatPluginDelegate (no registry serves it): told of plugin errors.
 */
package com.adobe.primetime.va.plugins.ah;

public class AdobeHeartbeatPluginDelegate {
    public void onError(Object errorInfo) {
    }
}
