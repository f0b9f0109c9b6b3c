/*
 * Stand-in for Adobe Primetime video heartbeat's AdobeAnalyticsPluginDelegate (no registry serves it): told of plugin errors.
 */
package com.adobe.primetime.va.plugins.aa;

public class AdobeAnalyticsPluginDelegate {
    public void onError(Object errorInfo) {
    }
}
