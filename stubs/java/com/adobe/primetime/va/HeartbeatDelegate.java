/*
 * Stand-in for Adobe Primetime video heartbeat's HeartbeatDelegate (no registry serves it): told of heartbeat errors.
 */
package com.adobe.primetime.va;

public class HeartbeatDelegate {
    public void onError(Object errorInfo) {
    }
}
