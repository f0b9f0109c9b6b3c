/*
 * Plays one video either in the local video view or on a connected cast device. The cast path is
 * taken when the device is connected and its current item id matches this item. play() is the
 * entry point: it resumes on the device, launches remotely, loads the URI, starts a first session
 * or resumes locally, and then records the item in history. startVideo may run a preroll through
 * the ad view before playMainVideo starts local playback. The videoSessionStarted flag is shared
 * state: trackNewVideoSession sets it and onVideoEnd clears it, and it gates the session, pause
 * and unload analytics.
 */
package com.brarelia.newsappui.views

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.media.AudioManager
import com.comscore.streaming.StreamSenseEventType
import com.brarelia.newsappcommon.analyticssupport.AnalyticsEventTracker
import com.brarelia.newsappcommon.analyticssupport.VideoInitiate
import com.brarelia.newsappcommon.analyticssupport.VideoScreen
import com.brarelia.newsappcommon.application.ApplicationConfiguration
import com.brarelia.newsappcommon.chromecast.CastManager
import com.brarelia.newsappcommon.model.storables.NewsItem
import com.brarelia.newsappcommon.model.store.NBCModelStore
import com.brarelia.newsappcommon.model.structures.NBCVideoInfo
import com.brarelia.newsappcommon.rx.ReportErrorObserver
import com.brarelia.newsappcommon.utils.ToastUtils
import com.brarelia.newsappcommon.video.requestAudioFocus
import com.brarelia.newsappcommon.views.FreewheelAdView
import com.brarelia.newsappui.R
import com.brarelia.newsappui.fragments.VideoPlayerFragment
import com.brarelia.newsappui.injection.D
import java.util.Calendar
import java.util.Locale

/**
 * The parent is given the wrapped item's content source, caption URL and video type.
 */
class StandardPlaybackTargetManager(private val videoInfo: NBCVideoInfo,
                                    private val playlistId: String,
                                    mediaController: NBCMediaController,
                                    private val adView: FreewheelAdView,
                                    private val castManager: CastManager,
                                    private val videoPlayerFragment: VideoPlayerFragment)
    : PlaybackTargetManager(mediaController, videoInfo.videoItem.contentSrc,
        videoInfo.videoItem.getCaptionUrl(), videoInfo.videoItem.videoType) {

    /**
     * Holds a day-of-year number, not a full date, so the same day number in a later year also
     * counts as already played.
     */
    private val LAST_PLAYBACK_DATE_PREF = "lastplaybackdate"

    private val eventTracker: AnalyticsEventTracker
    private val modelStore: NBCModelStore
    private val prefs: SharedPreferences
    private val appConfig: ApplicationConfiguration
    private val item: NewsItem

    /**
     * True from the first trackNewVideoSession until onVideoEnd, and play() uses it to choose
     * between starting a new session and resuming.
     */
    var videoSessionStarted = false
        private set

    init {
        eventTracker = D.I().eventTracker
        modelStore = D.I().nbcModelStore
        prefs = D.I().sharedPreferences
        appConfig = D.I().appConfig
        item = videoInfo.videoItem
    }

    /**
     * Pause, seek, progress, duration and buffer all branch on this check.
     */
    private fun isRelatedToCastingItem(): Boolean {
        return castManager.isConnected && item.id == castManager.currentItemId
    }

    override fun startVideo() {
        // The session is opened before the ad decision, so load and start analytics come before
        // any preroll.
        trackNewVideoSession()

        val lastPlaybackDay = prefs.getInt(LAST_PLAYBACK_DATE_PREF, 0)
        val dayOfYear = Calendar.getInstance(Locale.US).get(Calendar.DAY_OF_YEAR)
        // With skipOneAdEachDay on, the first video of a new day plays without an ad. For example,
        // stored 41 and today 42 takes the else branch and stores 42, so the next video today gets
        // the preroll. The default of 0 never equals a real day.
        if (lastPlaybackDay == dayOfYear || !appConfig.config.adConfig.videoPreroll.skipOneAdEachDay) {
            // The up-next toast is shown while the ad runs. It may be null, hence the safe call
            // when it is cancelled.
            val toast = ToastUtils.showUpNextToast(context, R.layout.up_next_toast,
                    R.id.up_next_toast_text, videoInfo.videoItem.title,
                    R.id.up_next_toast_image, videoInfo.videoItem.coverArtUrl,
                    R.string.up_next_html_template)

            // This callback starts the main video and then dismisses the toast.
            adView.begin(videoInfo, {
                playMainVideo()
                toast?.cancel()
            })
        } else {
            playMainVideo()

            prefs.edit().putInt(LAST_PLAYBACK_DATE_PREF, dayOfYear).apply()
        }
    }

    /**
     * Does nothing unless the player fragment is started. While casting, it still updates the
     * controller, analytics and audio focus, but leaves the local view stopped.
     */
    override fun playMainVideo() {

        if (videoPlayerFragment.isStarted) {
            mediaController.showSeek = true
            mediaController.setIsPlaying(true)
            mediaController.hide(false)

            eventTracker.trackStreamSenseClip(item)
            eventTracker.trackDeepalyticsVideoPlay(item.fileName, 0)
            eventTracker.trackActionClipPlay(videoInfo, currentVideoScreen)

            adView.adManager?.mainVideoIsPlaying()
            requestAudioFocus(context, afChangeListener)
            if (!castManager.isConnected) {
                videoView.start()
            }
        }
    }

    /**
     * Branches are checked in this order: the device already holds this item; a device is
     * connected; no URI is set yet; no session is running; the fragment is resumed. If every check
     * fails, nothing plays, but history is still written.
     */
    override fun play(initiate: VideoInitiate) {
        // record how this video was initiated.
        videoInfo.initiate = initiate

        if (isRelatedToCastingItem()) {
            videoInfo.resumed = true
            castManager.resumeVideo()
            mediaController.show(0)
            mediaController.showSeek = true

            trackNewVideoSession()
            eventTracker.trackActionClipPlay(videoInfo, currentVideoScreen)
            eventTracker.trackStreamSenseEvent(StreamSenseEventType.PLAY, progress)
            eventTracker.trackDeepalyticsVideoPlay(item.fileName, progress)
        } else if (castManager.isConnected) {
            onCastLaunch()
            mediaController.showSeek = true
            mediaController.show(0)
            videoPlayerFragment.launchCurrentVideoOnRemote()
        } else if (videoView.videoUri == null) {
            loadVideoInVideoView()
        } else {
            if (!videoSessionStarted) {
                startVideo()
            } else if (videoPlayerFragment.isResumed) {

                requestAudioFocus(context, afChangeListener)
                videoInfo.resumed = true
                videoView.start()
                mediaController.showSeek = true
                mediaController.setIsPlaying(true)
                mediaController.show()
                adView.adManager?.mainVideoIsPlaying()
                eventTracker.trackStreamSenseEvent(StreamSenseEventType.PLAY, progress)
                eventTracker.trackDeepalyticsVideoPlay(item.fileName, progress)
                eventTracker.trackActionClipPlay(videoInfo, currentVideoScreen)
            }
        }

        // Failures of the history write go to ReportErrorObserver under this tag instead of being
        // thrown.
        modelStore.addToHistory(item.id)
                .subscribe(ReportErrorObserver("VideoFragment:playMainVideo:addToHistory"))
    }

    /**
     * Opens a session if needed, and logs the clip and a play from position 0 for a remote launch.
     */
    override fun onCastLaunch() {
        trackNewVideoSession()
        eventTracker.trackActionClipPlay(videoInfo, currentVideoScreen)
        eventTracker.trackStreamSenseClip(item)
        eventTracker.trackDeepalyticsVideoPlay(item.fileName, 0)
    }

    /**
     * The flag limits load and session-start tracking to once per session. App indexing starts a
     * watch only when the config enables it.
     */
    private fun trackNewVideoSession() {
        if (!videoSessionStarted) {
            eventTracker.trackActionClipLoad(this, videoInfo, currentVideoScreen)
            eventTracker.trackActionVideoSessionStart(videoInfo, currentVideoScreen)
            videoSessionStarted = true
            if (appConfig.config.appIndexingEnabled) {
                D.I().appIndexer.startVideoWatch(videoInfo.videoItem)
            }
        }
    }

    /**
     * The ad manager is told about the pause before the base pause runs. The pause is logged only
     * if a session is active.
     */
    override fun pauseLocal() {
        adView.adManager?.mainVideoIsPaused()
        super.pauseLocal()

        trackPause()
    }

    /**
     * Clearing the URI makes a later play() take the load branch. onVideoEnd then closes the
     * session.
     */
    override fun resetLocal() {
        videoView.stopPlayback()
        videoView.setVideoURI(null)
        mediaController.show(0)
        mediaController.showSeek = false
        mediaController.setIsPlaying(false)
        onVideoEnd()
    }

    /**
     * When the device holds this item, the pause is sent there and logged. Otherwise the base
     * class handles it.
     */
    override fun pause() {
        if (isRelatedToCastingItem()) {
            castManager.pauseVideo()
            trackPause()
        } else {
            super.pause()
        }
    }

    private fun trackPause() {
        if (videoSessionStarted) {
            eventTracker.trackStreamSenseEvent(StreamSenseEventType.PAUSE, progress)
            eventTracker.trackActionClipPause(videoInfo, currentVideoScreen, progress)
        }
    }

    override fun seekTo(position: Long) {
        if (isRelatedToCastingItem()) {
            castManager.seekVideo(position)
        } else {
            super.seekTo(position)
        }
    }

    /**
     * Acts only while a session is running, so a second call does nothing. It releases audio
     * focus, clears the flag, notifies the ad manager, logs the unload and ends any indexing
     * watch.
     */
    override fun onVideoEnd() {
        if (videoSessionStarted) {
            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audio.abandonAudioFocus(afChangeListener)

            videoSessionStarted = false
            adView.adManager?.mainVideoIsStopped()
            eventTracker.trackActionClipUnload(videoInfo, currentVideoScreen)
            if (appConfig.config.appIndexingEnabled) {
                D.I().appIndexer.endVideoWatch(videoInfo.videoItem)
            }
        }
    }

    /**
     * Casting overrides orientation. Otherwise portrait maps to HALF and any other orientation
     * maps to FULL.
     */
    override fun getCurrentVideoScreen(): VideoScreen {
        if (castManager.isConnected) {
            return VideoScreen.CAST
        }

        return if (videoView.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            VideoScreen.HALF
        } else {
            VideoScreen.FULL
        }
    }

    override fun getVideoInfo(): NBCVideoInfo = videoInfo

    /**
     * Progress and duration from the cast device are converted to Long.
     */
    override fun getProgress(): Long {
        return if (isRelatedToCastingItem()) castManager.getVideoProgress().toLong() else super.getProgress()
    }

    override fun getDuration(): Long {
        return if (isRelatedToCastingItem()) castManager.getVideoDuration().toLong() else super.getDuration()
    }

    override fun getBuffer(): Int {
        // While casting, the buffer is always reported as fully loaded (100).
        return if (isRelatedToCastingItem()) 100 else super.getBuffer()
    }
}
