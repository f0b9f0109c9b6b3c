/*
 * Drives an EMVideoView and its media controller for one video source. The first play resolves the
 * redirect of srcUrl, then on the main thread loads the resolved URI as HLS or MP4, passing
 * captions only for MP4. It then sets the controller's buffering and live state and starts
 * playback with audio focus; later plays resume the loaded video. The resolved URI, type and
 * caption URL are kept so reload can load the same video again. videoView must be assigned before
 * any method that uses it, and subclasses can override the play, pause and empty hook methods.
 */
package com.brarelia.newsappui.views

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.widget.Toast
import com.devbrackets.android.exomedia.EMVideoView
import com.devbrackets.android.exomedia.util.MediaUtil
import com.brarelia.newsappcommon.analyticssupport.VideoInitiate
import com.brarelia.newsappcommon.analyticssupport.VideoScreen
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappcommon.media.NBCVideoPlayer
import com.brarelia.newsappcommon.model.storables.NewsItem
import com.brarelia.newsappcommon.model.structures.NBCVideoInfo
import com.brarelia.newsappcommon.utils.NetworkUtils
import com.brarelia.newsappcommon.video.isHlsStream
import com.brarelia.newsappcommon.video.requestAudioFocus
import com.brarelia.newsappui.injection.D
import rx.android.schedulers.AndroidSchedulers

open class PlaybackTargetManager(protected val mediaController: NBCMediaController, private val srcUrl: String?, private val captionUrl: String?, private val videoType: NewsItem.VideoType?) : NBCVideoPlayer {
    /**
     * lateinit, so reading it before assignment throws, including from the focus listener.
     */
    lateinit var videoView: EMVideoView
    protected val context: Context = D.I().context
    private var lastVideoSource: Uri? = null
    private var lastCaptionUrl: String? = null
    private var lastVideoType: MediaUtil.MediaType? = null

    /**
     * Only a permanent focus loss pauses, and only while playing; transient losses are ignored.
     */
    protected val afChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        if (focusChange == android.media.AudioManager.AUDIOFOCUS_LOSS &&
                videoView.isPlaying) {
            pause()
        }
    }

    open fun play(initiate: VideoInitiate = VideoInitiate.MANUAL) {
        // A null URI means nothing is loaded yet; the load path starts playback itself once the
        // URL resolves.
        if (videoView.videoUri == null) {
            loadVideoInVideoView()
        } else {
            videoView.start()
            mediaController.setShowSeek(true)
            mediaController.setIsPlaying(true)
            mediaController.show()
        }
    }

    open fun pause() = pauseLocal()

    open fun pauseLocal() {
        videoView.pause()
        mediaController.show(0)
        mediaController.setIsPlaying(false)
    }

    open fun seekTo(msec: Long) {
        // Milliseconds are narrowed to Int, which holds at most 2147483647, about 24.8 days.
        videoView.seekTo(msec.toInt())
        mediaController.show()
    }

    open fun getDuration(): Long = videoView.duration.toLong()

    open fun getBuffer(): Int = videoView.bufferPercentage

    override fun getProgress(): Long = videoView.currentPosition.toLong()

    override fun getCurrentVideoScreen(): VideoScreen {
        return VideoScreen.NORMAL
    }

    protected fun loadVideoInVideoView() {
        NetworkUtils.rxGetRedirectedUrl(srcUrl)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val uri = Uri.parse(it)
                    lastVideoSource = Uri.parse(it)
                    if (uri.isHlsStream()) {
                        // HLS loads drop the caption URL, so a later reload also has no captions.
                        lastCaptionUrl = null
                        NBCLog.d("VideoPagerView", "Load HLS video: " + uri)
                        lastVideoType = MediaUtil.MediaType.HLS
                        videoView.setVideoURI(uri, lastVideoType)
                    } else {
                        lastCaptionUrl = captionUrl
                        lastVideoType = MediaUtil.MediaType.MP4
                        NBCLog.d("VideoPagerView", "Load standard video: " + uri.toString())
                        videoView.setVideoURI(uri, lastVideoType, captionUrl)
                    }
                    mediaController.setIsBuffering(true)
                    if (videoType === NewsItem.VideoType.Live) {
                        mediaController.setLiveStatus(true)
                    } else {
                        mediaController.setLiveStatus(false)
                    }
                    startVideo()
                }, {
                    // Nothing is loaded on failure, so videoUri stays null and the next play takes
                    // the load path again.
                    Toast.makeText(context, "Error getting video url", Toast.LENGTH_LONG).show()
                    val crashManager = D.I().crashManager
                    crashManager.reportNonfatal(it, "playVideo")
                })
    }

    /**
     * A hook subclasses can override; by default it plays the main video at once.
     */
    protected open fun startVideo() = playMainVideo()

    protected open fun playMainVideo() {
        mediaController.setShowSeek(true)
        mediaController.setIsPlaying(true)
        mediaController.hide(false)
        requestAudioFocus(context, afChangeListener)
        videoView.start()
    }

    open fun onVideoEnd() {
        //Override me
    }

    fun reload() {
        // Does nothing until a load has succeeded, and it reloads without starting playback.
        if (lastVideoSource != null && lastVideoType != null) {
            videoView.setVideoURI(lastVideoSource, lastVideoType, lastCaptionUrl)
        }
    }

    override fun getVideoInfo(): NBCVideoInfo? = null

    open fun resetLocal() {

    }

    open fun onCastLaunch() {

    }
}
