@file:JvmName("CaptionsHelperKt")

package com.brarelia.newsappcommon.video.captions

import android.media.MediaPlayer
import android.os.Build
import android.view.View
import android.widget.TextView

import com.devbrackets.android.exomedia.EMVideoView

@JvmField
val VIDEO_CAPTIONS_PREF = "VideoCaptionsEnabled"

/**
 * Never returns null: an unsupported view gets the no-op helper.
 */
fun captionsHelperFor(captionsUrl: String?, mediaPlayer: MediaPlayer?, videoView: View,
                      captionsView: TextView): CaptionsHelper {
    // The MediaPlayer path wins when a player exists, even if videoView is an EMVideoView.
    return if (mediaPlayer != null && Build.VERSION.SDK_INT >= 16) {
        MediaPlayerCaptionsHelper(mediaPlayer, captionsUrl, captionsView)
    } else if (videoView is EMVideoView) {
        ExoCaptionsHelper(videoView, captionsUrl, captionsView)
    } else {
        NoOpCaptionsHelper(captionsUrl, captionsView)
    }
}
