/*
 * Stand-in for Adobe Primetime video heartbeat's IPlugin (no registry serves it): what every plugin is.
 */
package com.adobe.primetime.core.plugin;

public interface IPlugin {
    String getName();
}
