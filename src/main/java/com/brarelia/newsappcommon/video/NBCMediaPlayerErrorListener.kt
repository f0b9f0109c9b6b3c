/*
 * Handles MediaPlayer errors for one news video, taking a path based on whether playback had
 * begun. If it had, the user is told it is retrying, the error is tracked with the position, and
 * past MINIMUM_ERROR_PLAYBACK_DURATION the video is reloaded and restarted. If it had not, the
 * active network's type and state are tracked alongside a toast.
 */
package com.brarelia.newsappcommon.video

import android.media.MediaPlayer
import android.net.NetworkInfo
import android.widget.Toast
import com.brarelia.newsappcommon.R
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappcommon.model.storables.NewsItem

class NBCMediaPlayerErrorListener(private val vidItem: NewsItem, val videoView: NBCExoMediaVideoView) : MediaPlayer.OnErrorListener {
  override fun onError(player: MediaPlayer?, errType: Int, extra: Int): Boolean {

    NBCLog.e("VideoErrorHelper", "Failed to play video: ${vidItem.id}")
    NBCLog.e("VideoErrorHelper", "contentSrc: ${vidItem.contentSrc}")

    // Error after playback had started: notify, track and retry by reloading the video.
    if (videoView.currentPosition > 0) {
      Toast.makeText(context, "${context.resources.getString(R.string.network_failure_video)} ${context.resources.getString(R.string.retrying)}", Toast.LENGTH_LONG).show()

      eventTracker.trackEventVideoErrorDuringPlay(errType, extra, videoView.currentPosition, vidItem.id, vidItem.contentSrc)

      // E.g. an error at 4000ms is only reported, while one at 12000ms reloads the video.
      if (videoView.currentPosition > MINIMUM_ERROR_PLAYBACK_DURATION) {
        videoView.reloadVideo()
        // start() is posted so it runs from the view's message queue after this callback returns.
        videoView.post {
          videoView.start()
        }
      }

      return true
    }

    // Playback never started: report the current network state.
    val subtext: String

    // Stays UNKNOWN when there is no active network.
    var netState: NetworkInfo.State = NetworkInfo.State.UNKNOWN

    val activeNet = connectivityHelper.getActiveNetworkInfo(context)
    if (activeNet == null) {
      NBCLog.w("DEBUG", "mp error no net")
      Toast.makeText(context, R.string.network_failure_video_no_conn, Toast.LENGTH_LONG).show()

      subtext = "no internet connection"
    } else {
      NBCLog.w("DEBUG", "mp error something else")
      subtext = connectivityHelper.getNetTypeStringForCode(activeNet.type)
      netState = activeNet.state

      Toast.makeText(context, R.string.network_failure_video, Toast.LENGTH_LONG).show()
    }

    eventTracker.trackEventVideoErrorDidNotStart(errType, extra, subtext, netState, vidItem.id, vidItem.contentSrc)

    // Returning true marks the error handled, so MediaPlayer does not go on to call its completion
    // listener.
    return true
  }
}
