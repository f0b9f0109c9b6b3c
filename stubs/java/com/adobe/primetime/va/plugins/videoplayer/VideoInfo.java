/*
 * Stand-in for Adobe Primetime video heartbeat's VideoInfo (no registry serves it): the tracking values of a video.
 */
package com.adobe.primetime.va.plugins.videoplayer;

public class VideoInfo {
    public String id;
    public String name;
    public Double length;
    public String streamType;
    public String playerName;
    public Double playhead;
    public Boolean resumed;
}
