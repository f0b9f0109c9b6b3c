/*
 * Reacts to ExoPlayer events for one news video. Buffering while playback is wanted is tracked
 * with the current position. Errors are reported to the crash manager and the event tracker before
 * a toast is shown.
 */
package com.brarelia.newsappcommon.video

import android.widget.Toast
import com.devbrackets.android.exomedia.EMVideoView
import com.devbrackets.android.exomedia.listener.ExoPlayerListener
import com.brarelia.newsappcommon.model.storables.NewsItem

class NBCExoPlayerErrorListener(private val vidItem: NewsItem, private val videoView: EMVideoView) : ExoPlayerListener {

  override fun onStateChanged(playWhenReady: Boolean, playbackState: Int) {
    // 3 is the buffering state
    if (playWhenReady && playbackState == 3) {
      eventTracker.trackDeepalyticsVideoBuffering(vidItem.fileName, videoView.currentPosition)
    }
  }

  override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
  }

  override fun onError(e: Exception) {
    // context, eventTracker and crashManager are the file-level getters from VideoUtils, looked up
    // through D.I() on each use.
    crashManager.reportNonfatal(e, "exoplayerListener:onError")
    eventTracker.trackEventExoplayerError(e.message, vidItem.id, vidItem.contentSrc)
    Toast.makeText(context, "Problem loading video.", Toast.LENGTH_LONG).show()
  }
}
