/*
 * Stand-in for Adobe Primetime video heartbeat's AdBreakInfo (no registry serves it): the tracking values of an ad break.
 */
package com.adobe.primetime.va.plugins.videoplayer;

public class AdBreakInfo {
    public String playerName;
    public Long position;
}
