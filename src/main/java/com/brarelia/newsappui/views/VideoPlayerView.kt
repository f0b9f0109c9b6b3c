/*
 * An abstract FrameLayout base for pager items that play video: createVideoView builds a fresh
 * NBCExoMediaVideoView, hands it to playbackTargetManager, mounts it in videoContainer and wires
 * prepared, completion and click callbacks. onStop pauses, saves the position and releases the
 * view, and onStart rebuilds it, reloads the target and seeks back. Subclasses must assign
 * videoController, videoContainer and playbackTargetManager before onStart or createVideoView
 * runs, or the lateinit access throws.
 */
package com.brarelia.newsappui.views

import android.content.Context
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.brarelia.newsappcommon.video.NBCExoMediaVideoView
import com.brarelia.newsappcommon.video.captions.CaptionsHelper
import com.brarelia.newsappcommon.video.captions.NoOpCaptionsHelper
import com.brarelia.newsappui.adapters.LifecyclePagerAdapter

/**
 * Base view to handle video playback.
 */
abstract class VideoPlayerView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
)
    : FrameLayout(context, attrs, defStyleAttr), LifecyclePagerAdapter.Item {

    var listener: Listener? = null
    /**
     * Defaults to a no-op helper so the field is never uninitialized for subclasses that set no
     * captions.
     */
    protected var captionsHelper: CaptionsHelper = NoOpCaptionsHelper("", TextView(context))

    /**
     * Saved in onStop and restored in onStart, and starts at 0, so the first start seeks to the
     * beginning.
     */
    private var lastPosition: Long = 0

    protected lateinit var videoView: NBCExoMediaVideoView
    protected lateinit var videoController: NBCMediaController
    protected lateinit var videoContainer: ViewGroup
    protected lateinit var playbackTargetManager: PlaybackTargetManager

    interface Listener {
        fun onVideoCompleted()
    }

    override fun onResume() {
    }

    override fun setVisibleHint(visible: Boolean) {
    }

    override fun onDestroy() {
    }

    override fun onPause() {
    }

    protected open fun createVideoView() {
        videoView = NBCExoMediaVideoView(context)
        playbackTargetManager.videoView = videoView
        // Clears the previous video view so each rebuild leaves only the new one in the container.
        videoContainer.removeAllViews()
        videoContainer.addView(videoView)

        videoView.setOnPreparedListener { onVideoViewPrepared(it) }
        videoView.setOnCompletionListener { listener?.onVideoCompleted() }

        setOnClickListener { performVideoClick(it) }
    }

    protected open fun onVideoViewPrepared(mediaPlayer: MediaPlayer?) {
        videoController.setIsBuffering(false)
    }

    protected open fun performVideoClick(view: View) {
        if (videoController.isShowing) {
            videoController.hide()
        } else {
            videoController.show()
        }
    }

    override fun onStop() {
        pauseVideo()
        // Read before release() so the position comes from the still-live player.
        lastPosition = videoView.currentPosition.toLong()
        videoView.release()
    }

    override fun onStart() {
        // Recreate the video view and restore the last playback position.
        createVideoView()
        playbackTargetManager.reload()
        // Seeks only after reload so the restored position applies to the reloaded target.
        videoView.seekTo(lastPosition.toInt())
    }

    fun pauseVideo() {
        playbackTargetManager.pauseLocal()
    }
}
