/*
 * Stand-in for Adobe Primetime video heartbeat's ICallback (no registry serves it): a callback.
 */
package com.adobe.primetime.core;

public interface ICallback {
    Object call(Object result);
}
