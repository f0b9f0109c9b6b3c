/*
 * Serves the Adobe Primetime video analytics plugin, which pulls video, ad and ad-break info from
 * this delegate. The setters store each object, and getVideoInfo refreshes the stored video
 * playhead from the player on every call.
 */
package com.brarelia.newsappcommon.analyticssupport

import com.adobe.primetime.va.plugins.videoplayer.AdBreakInfo
import com.adobe.primetime.va.plugins.videoplayer.AdInfo
import com.adobe.primetime.va.plugins.videoplayer.VideoInfo
import com.adobe.primetime.va.plugins.videoplayer.VideoPlayerPluginDelegate
import com.brarelia.newsappcommon.media.NBCMediaPlayer

class NBCVideoPlayerPluginDelegate(private val player: NBCMediaPlayer) : VideoPlayerPluginDelegate() {
    private var videoInfoInternal: VideoInfo? = null
    private var adInfoInternal: AdInfo? = null
    private var adBreakInfoInternal: AdBreakInfo? = null

    /**
     * Returns null without reading the player until setVideoInfo has been called.
     */
    override fun getVideoInfo(): VideoInfo? {
        videoInfoInternal?.let {
            // Progress is in milliseconds, so 90500 becomes a playhead of 90.5.
            val progress = player.progress.toDouble()

            // SDK expects Playhead in seconds.
            it.playhead = progress / 1000.0
        }

        return videoInfoInternal
    }

    fun setVideoInfo(videoInfo: VideoInfo) {
        videoInfoInternal = videoInfo
    }

    override fun getAdInfo(): AdInfo? {
        return adInfoInternal
    }

    /**
     * Ad and ad-break info can be cleared with null; video info cannot, because its setter takes
     * only a non-null value.
     */
    fun setAdInfo(adInfo: AdInfo?) {
        adInfoInternal = adInfo
    }

    override fun getAdBreakInfo(): AdBreakInfo? {
        return adBreakInfoInternal
    }

    fun setAdBreakInfo(adBreakInfo: AdBreakInfo?) {
        adBreakInfoInternal = adBreakInfo
    }

}
