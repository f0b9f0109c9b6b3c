/*
 * Stand-in for Adobe Primetime video heartbeat's HeartbeatConfig (no registry serves it): its settings.
 */
package com.adobe.primetime.va;

public class HeartbeatConfig {
    public Boolean debugLogging = false;
}
