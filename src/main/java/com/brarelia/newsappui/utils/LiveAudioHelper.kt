/*
 * Tracks the playback state of the live audio service's media session so an activity's options
 * menu can follow it. At construction, if there is an activity, connecting is enabled and the
 * service is running, a MediaBrowserCompat connects to the service. Once connected, a
 * MediaControllerCompat is built from the session token, the current state is cached and the menu
 * is invalidated. A registered callback then re-caches the state and invalidates the menu on each
 * change. liveAudioPlaying reads the cached state, and onStop unregisters the callback and
 * disconnects.
 */
package com.brarelia.newsappui.utils

import android.content.ComponentName
import android.os.RemoteException
import android.support.v4.app.FragmentActivity
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat

import com.brarelia.newsappcommon.instrumentation.CrashManager
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappui.injection.D

class LiveAudioHelper(private val activity: FragmentActivity?, connectEnabled: Boolean) {
    private val TAG = "LiveAudio"

    private var crashManager: CrashManager = D.I().crashManager
    /**
     * Null until the browser connects, so liveAudioPlaying returns false before then or when no
     * connection was made.
     */
    private var liveAudioPlaybackState: PlaybackStateCompat? = null
    private var mediaBrowser: MediaBrowserCompat? = null
    private var mediaController: MediaControllerCompat? = null

    private val connectionCallbacks = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            super.onConnected()
            try {
                // The session token exists only after connection, which is why the controller is
                // built here and not in init.
                mediaController = MediaControllerCompat(activity, mediaBrowser?.sessionToken!!)
                liveAudioPlaybackState = mediaController?.playbackState
                // Rebuilds the menu against the state just cached.
                activity?.invalidateOptionsMenu()
                mediaController?.registerCallback(mediaControllerCallback)
            } catch (e: RemoteException) {
                crashManager.reportNonfatal(e, "LiveAudioHelper:MediaBrowserCompat.onConnected")
            }
        }
    }

    private val mediaControllerCallback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            // A state equal to the cached one skips the menu rebuild.
            if (state != liveAudioPlaybackState) {
                liveAudioPlaybackState = state
                activity?.invalidateOptionsMenu()
            }
        }
    }

    fun liveAudioPlaying(): Boolean {
        return liveAudioPlaybackState?.state == PlaybackStateCompat.STATE_PLAYING
    }

    fun onStop() {
        // Returns early when init created no browser, so the helper is inert if there was no
        // activity, connection was disabled or the service was not running.
        if (mediaBrowser == null) return
        NBCLog.v(TAG, "live audio helper stop")
        activity?.invalidateOptionsMenu()
        mediaController?.unregisterCallback(mediaControllerCallback)
        mediaBrowser?.disconnect()
    }

    init {
        if (activity != null && connectEnabled && LiveAudioService.isRunning) {
            NBCLog.v(TAG, "live audio helper init")
            mediaBrowser = MediaBrowserCompat(
                activity,
                ComponentName(activity, LiveAudioService::class.java),
                connectionCallbacks,
                null
            )
            mediaBrowser!!.connect()
        }
    }
}
