/*
 * Stand-in for comScore's StreamSense: keeps the playlist, the current clip and the events
 * notified against it, and logs them.
 */
package com.comscore.streaming;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StreamSense {

    private Map<String, String> playlist;
    private Map<String, String> clip = new HashMap<>();
    private final List<String> events = new ArrayList<>();

    public void setPlaylist(Map<String, String> labels) {
        playlist = labels;
    }

    public void setClip(Map<String, String> labels) {
        clip = labels;
    }

    public Map<String, String> getClip() {
        return clip;
    }

    public boolean notify(StreamSenseEventType event, long position) {
        events.add(event.getName() + "@" + position);
        Log.d("StreamSense", event.getName() + "@" + position + " " + clip);
        return true;
    }

    public List<String> getEvents() {
        return events;
    }
}
