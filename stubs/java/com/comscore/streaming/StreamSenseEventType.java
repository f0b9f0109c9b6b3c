/*
 * Stand-in for comScore's StreamSenseEventType: the streaming events.
 */
package com.comscore.streaming;

public enum StreamSenseEventType {
    PLAY("play"), PAUSE("pause"), END("end"), BUFFER("buffer"), KEEP_ALIVE("keep-alive");

    private final String eventName;

    StreamSenseEventType(String eventName) {
        this.eventName = eventName;
    }

    public String getName() {
        return eventName;
    }
}
