/*
 * Creates a media session and a controller bound to it, and passes each play and pause callback
 * from the session to every registered Listener. Transport controls used through mediaController
 * reach that same session callback.
 */
package com.brarelia.newsappui.utils

import android.content.Context
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat

class MediaSessionHelper(context: Context) {
    lateinit var mediaSession: MediaSessionCompat
    lateinit var mediaController: MediaControllerCompat

    /**
     * A set, so a listener added twice is notified once.
     */
    val listeners = HashSet<Listener>()

    init {
        mediaSession = MediaSessionCompat(context, "mediaSession")
        mediaSession.setCallback(object : MediaSessionCompat.Callback() {
            override fun onPlay() {
                listeners.forEach { it.onPlay() }
            }

            override fun onPause() {
                listeners.forEach { it.onPause() }
            }
        })
        mediaController = MediaControllerCompat(context, mediaSession)
    }

    interface Listener {
        fun onPlay()
        fun onPause()
    }
}
