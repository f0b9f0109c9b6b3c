/*
 * Stand-in for Adobe Primetime video heartbeat's VideoPlayerPlugin (no registry serves it): keeps each tracked event with the video name and playhead the delegate gives, and logs it.
 */
package com.adobe.primetime.va.plugins.videoplayer;

import android.util.Log;

import com.adobe.primetime.core.ICallback;
import com.adobe.primetime.core.plugin.IPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Each track call only appends "name video@playhead", built from the delegate's current VideoInfo,
 * to an in-memory list and logs it. trackComplete then calls its callback at once.
 */
public class VideoPlayerPlugin implements IPlugin {

    private final VideoPlayerPluginDelegate delegate;
    private final List<String> events = new ArrayList<>();
    private VideoPlayerPluginConfig config;

    public VideoPlayerPlugin(VideoPlayerPluginDelegate delegate) {
        this.delegate = delegate;
    }

    public void configure(VideoPlayerPluginConfig config) {
        this.config = config;
    }

    /** The events tracked so far, each as "name video@playhead". */
    public List<String> getEvents() {
        return events;
    }

    private void track(String name) {
        VideoInfo info = delegate.getVideoInfo();
        String event = name + (info == null ? "" : " " + info.name + "@" + info.playhead);
        events.add(event);
        Log.d("VideoPlayerPlugin", event);
    }

    public void trackVideoLoad() { track("videoLoad"); }

    public void trackVideoUnload() { track("videoUnload"); }

    public void trackSessionStart() { track("sessionStart"); }

    public void trackPlay() { track("play"); }

    public void trackPause() { track("pause"); }

    public void trackComplete(ICallback callback) {
        track("complete");
        if (callback != null) {
            callback.call(null);
        }
    }

    public void trackSeekStart() { track("seekStart"); }

    public void trackSeekComplete() { track("seekComplete"); }

    public void trackAdStart() { track("adStart"); }

    public void trackAdComplete() { track("adComplete"); }

    public void trackBufferStart() { track("bufferStart"); }

    public void trackBufferComplete() { track("bufferComplete"); }

    @Override
    public String getName() {
        return "player";
    }
}
