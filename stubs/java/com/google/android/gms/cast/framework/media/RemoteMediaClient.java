/*
 * Stand-in for the Cast framework's RemoteMediaClient. It keeps the queue that was loaded, and
 * plays it as a remote player would report it (playing, paused, idle), so a run can read back
 * what went to the device.
 */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RemoteMediaClient {

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    public interface MediaChannelResult extends Result {
    }

    private final List<Listener> listeners = new ArrayList<>();
    private final List<MediaQueueItem> queue = new ArrayList<>();
    private int currentIndex = -1;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private long position;
    private long[] activeTrackIds = new long[0];

    public void addListener(Listener listener) { listeners.add(listener); }

    public void removeListener(Listener listener) { listeners.remove(listener); }

    /** The items loaded and appended, in queue order. */
    public List<MediaQueueItem> getQueueItems() { return new ArrayList<>(queue); }

    public MediaInfo getMediaInfo() {
        return currentIndex < 0 ? null : queue.get(currentIndex).getMedia();
    }

    public MediaStatus getMediaStatus() {
        return currentIndex < 0 ? null : new MediaStatus(playerState, MediaStatus.IDLE_REASON_NONE);
    }

    /**
     * Always 0 here, whereas the real client gives the current media's duration in milliseconds.
     */
    public long getStreamDuration() { return 0; }

    /**
     * Gives the last loaded or sought position unchanged, whereas the real client extrapolates it
     * from the time elapsed while playing.
     */
    public long getApproximateStreamPosition() { return position; }

    public long[] getActiveTrackIds() { return activeTrackIds; }

    /**
     * The state changes and the listeners are called synchronously before this returns, whereas
     * the real client sends the request to the receiver and reports the status once it answers.
     */
    public PendingResult<MediaChannelResult> queueLoad(MediaQueueItem[] items, int startIndex, int repeatMode, JSONObject customData) {
        queue.clear();
        queue.addAll(Arrays.asList(items));
        currentIndex = startIndex;
        MediaQueueItem item = queue.get(startIndex);
        position = (long) (item.getStartTime() * 1000);
        playerState = item.getAutoplay() ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
        for (Listener l : new ArrayList<>(listeners)) {
            l.onMetadataUpdated();
            l.onStatusUpdated();
        }
        return success();
    }

    public PendingResult<MediaChannelResult> queueAppendItem(MediaQueueItem item, JSONObject customData) {
        queue.add(item);
        for (Listener l : new ArrayList<>(listeners)) {
            l.onQueueStatusUpdated();
        }
        return success();
    }

    public PendingResult<MediaChannelResult> play() { return state(MediaStatus.PLAYER_STATE_PLAYING); }

    public PendingResult<MediaChannelResult> pause() { return state(MediaStatus.PLAYER_STATE_PAUSED); }

    public PendingResult<MediaChannelResult> stop() { return state(MediaStatus.PLAYER_STATE_IDLE); }

    public PendingResult<MediaChannelResult> seek(long position) {
        this.position = position;
        return state(playerState);
    }

    public PendingResult<MediaChannelResult> setActiveMediaTracks(long[] trackIds) {
        activeTrackIds = trackIds;
        return success();
    }

    private PendingResult<MediaChannelResult> state(int state) {
        playerState = state;
        for (Listener l : new ArrayList<>(listeners)) {
            l.onStatusUpdated();
        }
        return success();
    }

    private static PendingResult<MediaChannelResult> success() {
        return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return new Status(CommonStatusCodes.SUCCESS);
            }
        });
    }
}
