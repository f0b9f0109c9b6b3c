/*
 * Stand-in for Adobe Primetime video heartbeat's AdInfo (no registry serves it): the tracking values of an ad.
 */
package com.adobe.primetime.va.plugins.videoplayer;

public class AdInfo {
    public String id;
    public Double length;
    public Long position;
}
