/*
 * Stand-in for Adobe Primetime video heartbeat's VideoPlayerPluginDelegate (no registry serves it): the player reports its video, ad and ad break through it.
 */
package com.adobe.primetime.va.plugins.videoplayer;

public abstract class VideoPlayerPluginDelegate {
    public abstract VideoInfo getVideoInfo();

    public AdInfo getAdInfo() {
        return null;
    }

    public AdBreakInfo getAdBreakInfo() {
        return null;
    }
}
