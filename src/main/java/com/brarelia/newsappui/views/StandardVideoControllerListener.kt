/*
 * Connects media controller callbacks to a PlaybackTargetManager. Position, duration and buffering
 * are read from the manager, and play, pause and seek are forwarded to it. Scrub start and
 * complete analytics are sent only when videoInfoForAnalytics is non-null.
 */
package com.brarelia.newsappui.views

import com.brarelia.newsappcommon.analyticssupport.AnalyticsEventTracker
import com.brarelia.newsappcommon.model.structures.NBCVideoInfo
import com.brarelia.newsappui.injection.D

class StandardVideoControllerListener(
        private val playbackTargetManager: PlaybackTargetManager,
        private val videoInfoForAnalytics: NBCVideoInfo?) : NBCMediaController.Listener {

    /**
     * Taken from the D.I() container during construction.
     */
    private val eventTracker: AnalyticsEventTracker

    override fun getCurrentPosition(): Long = playbackTargetManager.getProgress()

    override fun getCurrentDuration(): Long = playbackTargetManager.getDuration()

    override fun getCurrentBuffering(): Int = playbackTargetManager.getBuffer()

    init {
        eventTracker = D.I().eventTracker
    }

    override fun onPlay() {
        playbackTargetManager.play()
    }

    override fun onPause() {
        playbackTargetManager.pause()
    }

    override fun onStartSeek() {
        if (videoInfoForAnalytics != null) {
            eventTracker
                    .trackActionClipScrubStart(videoInfoForAnalytics, playbackTargetManager.currentVideoScreen)
        }
    }

    /**
     * Scrub completion is logged before the seek runs. The Int position is widened to Long for the
     * manager.
     */
    override fun onSeek(position: Int) {
        if (videoInfoForAnalytics != null) {
            eventTracker
                    .trackActionClipScrubComplete(videoInfoForAnalytics, playbackTargetManager.currentVideoScreen)
        }

        playbackTargetManager.seekTo(position.toLong())
    }
}
