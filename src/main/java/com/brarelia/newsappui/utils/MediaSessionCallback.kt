/*
 * Turns media session transport commands into actions on LiveAudioService, choosing the cast
 * device or the local player by castManager.isConnected. A local play shows an ongoing Stop
 * notification, sets the state to connecting and resolves the stream's redirected URL. The player
 * is then prepared, and once it is ready onPlay marks playback started and starts it.
 */
package com.brarelia.newsappui.utils

import android.net.Uri
import android.os.Bundle
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import com.brarelia.newsappcommon.injection.D
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappcommon.utils.NetworkUtils
import com.brarelia.newsappui.R

import rx.android.schedulers.AndroidSchedulers

class MediaSessionCallback(private val service: LiveAudioService) : MediaSessionCompat.Callback() {

  /**
   * Playback is marked started before the local player starts; while casting, the remote device
   * plays instead.
   */
  override fun onPlay() {
    super.onPlay()
    service.notifyPlaybackStarted()
    if (!service.castManager.isConnected) {
      service.audioPlayer.start()
    }
  }

  override fun onStop() {
    super.onStop()
    // Stops only if the cast device or the local player is playing, so repeated stops do nothing.
    if ((service.castManager.isConnected && service.castManager.isPlaying) || service.audioPlayer.isPlaying()) {
      service.stopPlayback()
    }
  }

  override fun onPlayFromUri(uri: Uri?, extras: Bundle?) {
    super.onPlayFromUri(uri, extras)

    if (service.castManager.isConnected) {
      // Marks the session playing and halts the local player, so only the remote device plays.
      onPlay()
      if (service.audioPlayer.isPlaying()) {
        service.audioPlayer.stopPlayback()
      }

      service.castManager.launchAudioOnRemote(service.audioInfo.streamUrl, service.audioInfo.title, service.audioInfo.description, service.audioStreamConfig.fullScreenImage)
    } else {
      service.launchNotificationPlayer(service.generateAction(R.drawable.icon_livestream_notif_stop, "Stop", "action_stop"), true, true)

      try {
        service.setMediaPlaybackState(PlaybackStateCompat.STATE_CONNECTING)
        // The result is delivered on the main thread before the player is touched.
        NetworkUtils.rxGetRedirectedUrl(uri.toString())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({ s ->
          service.audioPlayer.setDataSource(service, Uri.parse(s))
          service.audioPlayer.prepareAsync()
          service.audioPlayer.setOnPreparedListener { player ->
            NBCLog.v(service.TAG, "tunein asset onPrepared")
            onPlay()
          }
        }, { e ->
          // A failed lookup, or a player that is no longer idle, is reported; a stream that is
          // not playing goes back to stopped, so play can be pressed again.
          D.I().crashManager.reportNonfatal(e, "MediaSessionCallback:onPlayFromUri")
          // After a failed lookup, a player that is not playing is returned to stopped, so play
          // can be pressed again.
          if (!service.audioPlayer.isPlaying()) {
            service.stopPlayback()
          }
        })
      } catch (e: IllegalStateException) {
        // Covers an IllegalStateException thrown while setting up the request; it is only logged.
        NBCLog.e(service.TAG, "IllegalStateException in onPlayFromUri")
      }
    }
  }
}
