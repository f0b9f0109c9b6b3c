/*
 * Plays a video muted in a ScalableVideoView. Each bind sets the source from the stored context
 * and uri, applies looping, and starts playback once async preparation finishes.
 */
package com.brarelia.newsappui.adapters.component

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import com.yqritc.scalablevideoview.ScalableVideoView

class VideoComponent protected constructor()
    : Component<ScalableVideoView>(0, ScalableVideoView::class.java) {
    private lateinit var videoUri: Uri
    private lateinit var context: Context
    private var shouldLoop: Boolean = false

    override fun onBind(view: ScalableVideoView) {
        view.setDataSource(context, videoUri)
        view.setLooping(shouldLoop)
        view.prepareAsync(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer) {
                // Zero volume on both channels keeps playback silent.
                mp.setVolume(0f, 0f)
                mp.start()
            }
        })
    }
}
