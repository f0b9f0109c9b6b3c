/*
 * Plays one live audio stream, taken from the app's stream config, either on a local EMAudioPlayer
 * or on a cast device through castManager, and keeps a media session and an ongoing notification
 * in step with it. Requests arrive from the media session, notification action intents through
 * onStartCommand, audio focus changes, the becoming-noisy broadcast and cast callbacks. Most of
 * them go through MediaSessionCallback, which calls back into notifyPlaybackStarted and
 * stopPlayback here. Shared state is the session's active flag, resumeOnFocusGain, the reused
 * notificationBuilder and the companion running flag. onCreate must build the player and session
 * before any callback can use them, and onDestroy releases them.
 */
package com.brarelia.newsappui.utils

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserServiceCompat
import android.support.v4.media.session.MediaButtonReceiver
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.app.NotificationCompat
import android.text.TextUtils
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.devbrackets.android.exomedia.EMAudioPlayer
import com.devbrackets.android.exomedia.listener.ExoPlayerListener
import com.google.android.gms.cast.MediaStatus
import com.brarelia.newsappcommon.analyticssupport.AnalyticsEventTracker
import com.brarelia.newsappcommon.analyticssupport.ComscoreComponent
import com.brarelia.newsappcommon.application.ApplicationConfiguration
import com.brarelia.newsappcommon.application.NBCApplication
import com.brarelia.newsappcommon.chromecast.CastManager
import com.brarelia.newsappcommon.image.AIMSDataModel
import com.brarelia.newsappcommon.instrumentation.CrashManager
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappcommon.media.NBCAudioPlayer
import com.brarelia.newsappcommon.model.structures.NBCAudioInfo
import com.brarelia.newsappcommon.network.ConnectivityHelper
import com.brarelia.newsappui.R
import com.brarelia.newsappui.injection.D
import de.greenrobot.event.EventBus

class LiveAudioService : MediaBrowserServiceCompat(), AudioManager.OnAudioFocusChangeListener, CastManager.Listener, NBCAudioPlayer {

  /**
   * Only a client from this app's own package gets a root; any other package gets null, which
   * refuses the connection.
   */
  override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
    return if (TextUtils.equals(clientPackageName, packageName)) {
      BrowserRoot(getString(R.string.app_name), null)
    } else {
      null
    }
  }

  /**
   * Sends null for every parent, so a connected browser sees no browsable items.
   */
  override fun onLoadChildren(parentId: String, result: Result<List<MediaBrowserCompat.MediaItem>>) {
    result.sendResult(null)
  }

  /**
   * Set in initMediaPlayer during onCreate; internal so MediaSessionCallback can prepare, start
   * and stop it.
   */
  internal lateinit var audioPlayer: EMAudioPlayer
  private lateinit var mediaSession: MediaSessionCompat
  /**
   * Set only on a transient focus loss; read when focus returns, and by notifyPlaybackStopped to
   * keep focus held while a resume is pending.
   */
  private var resumeOnFocusGain: Boolean = false

  private val nbcApplication: NBCApplication = D.I().application
  private val eventTracker: AnalyticsEventTracker = D.I().eventTracker
  /**
   * Supplies the stream URL, title, description and images used by audioInfo, the notification and
   * the cast launch.
   */
  internal val audioStreamConfig: ApplicationConfiguration.Config.LiveAudioStream = D.I().appConfig.config.liveAudioStream
  private val connectivityHelper: ConnectivityHelper = D.I().connectivityHelper
  private val crashManager: CrashManager = D.I().crashManager
  internal val castManager: CastManager = D.I().castManager
  private val eventBus: EventBus = D.I().eventBus

  internal val TAG = "LiveAudio"

  /**
   * Posted on the event bus for every player state change, carrying the player's raw state value.
   */
  class StateChangedEvent(val playbackState: Int)
  /**
   * Posted just before the service stops itself.
   */
  class OnStopServiceEvent

  /**
   * Playback position in milliseconds beyond which a player error reopens the stream instead of
   * stopping.
   */
  private val MINIMUM_ERROR_PLAYBACK_DURATION_MS = 10000

  override val audioInfo = NBCAudioInfo(
      audioStreamConfig.streamUrl,
      audioStreamConfig.title,
      audioStreamConfig.description)

  /**
   * The player is created before the session, and buildNotification reads the session token, so
   * both must exist before any play request.
   */
  override fun onCreate() {
    super.onCreate()
    NBCLog.v(TAG, "tunein service create")
    castManager.addListener(this)
    initMediaPlayer()
    initMediaSession()
    initNoisyReceiver()
  }

  /**
   * Keeps the last built builder so player state changes can rewrite its content text; while it is
   * null, state changes only post events.
   */
  private var notificationBuilder: NotificationCompat.Builder? = null

  private fun initMediaPlayer() {
    audioPlayer = EMAudioPlayer(D.I().context)
    // A partial wake lock keeps the CPU running while the stream plays with the screen off.
    audioPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK)
    audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
    audioPlayer.setOnErrorListener(object : MediaPlayer.OnErrorListener {
      override fun onError(player: MediaPlayer, what: Int, extra: Int): Boolean {
        NBCLog.e(TAG, "Audio player onError $what $extra")
        // The network toast appears only when no active network exists; the recovery below runs
        // either way.
        if (connectivityHelper.getActiveNetworkInfo(this@LiveAudioService) == null) {
          Toast.makeText(this@LiveAudioService, R.string.network_failure_live_audio, Toast.LENGTH_LONG).show()
        }
        // While casting, a local player error is only logged, because the remote device owns
        // playback.
        if (!castManager.isConnected) {
          // Example: an error at position 15000 ms is past the 10000 ms threshold, so the stream
          // is reopened from its URL; an error at 4000 ms stops playback and shows the Play
          // notification.
          if (audioPlayer.getCurrentPosition() > MINIMUM_ERROR_PLAYBACK_DURATION_MS) {
            mediaSessionCallback.onPlayFromUri(Uri.parse(audioInfo.streamUrl), null)
          } else {
            stopPlayback()
          }
        }

        return true
      }
    })
    audioPlayer.addExoPlayerListener(object : ExoPlayerListener {
      override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {

      }

      // Exceptions are reported as non-fatal; a null exception is ignored.
      override fun onError(e: Exception?) {
        if (e != null) {
          crashManager.reportNonfatal(e, "exoplayerListener:onError")
        }
      }


      // Updates the existing notification in place, keeping its action and image: states 2 and 3
      // show "Buffering ...", any other state clears the text.
      override fun onStateChanged(playWhenReady: Boolean, playbackState: Int) {
        if (notificationBuilder != null) {
          when (playbackState) {
            2, 3 -> {
              NotificationManagerCompat.from(applicationContext).notify(NOTIFICATION_ID, notificationBuilder!!.setContentText("Buffering ...").build())
            }
            else -> {
              NotificationManagerCompat.from(applicationContext).notify(NOTIFICATION_ID, notificationBuilder!!.setContentText("").build())
            }
          }
        }

        eventBus.post(StateChangedEvent(playbackState))
      }
    })
  }

  private fun initMediaSession() {
    val mediaButtonReceiver = ComponentName(this, MediaButtonReceiver::class.java)
    // The session routes media buttons and transport controls to mediaSessionCallback.
    mediaSession = MediaSessionCompat(this, "Tag", mediaButtonReceiver, null)
    mediaSession.setCallback(mediaSessionCallback)
    mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)

    val mediaButtonIntent = Intent(Intent.ACTION_MEDIA_BUTTON)
    mediaButtonIntent.setClass(this, MediaButtonReceiver::class.java)
    val pendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0)
    mediaSession.setMediaButtonReceiver(pendingIntent)

    // Publishing the token lets browser clients reach this session; buildNotification also
    // attaches it to the media style.
    sessionToken = mediaSession.getSessionToken()

    NBCLog.v(TAG, "tunein sessiontoken $sessionToken")
  }

  /**
   * On the becoming-noisy broadcast, such as headphones being unplugged, stops playback only if
   * the local player is playing.
   */
  private val noisyReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (audioPlayer.isPlaying()) {
        mediaSessionCallback.onStop()
      }
    }


  }

  /**
   * Registered once in onCreate and unregistered in onDestroy.
   */
  private fun initNoisyReceiver() {
    val filter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
    registerReceiver(noisyReceiver, filter)
  }

  /**
   * Asks for permanent focus on the music stream with this service as listener; anything other
   * than a granted result returns false.
   */
  private fun successfullyRetrievedAudioFocus(): Boolean {
    val result: Int

    val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Request audio focus for playback
    result = audioManager.requestAudioFocus(this, // Use the music stream.
        AudioManager.STREAM_MUSIC, // Request permanent focus.
        AudioManager.AUDIOFOCUS_GAIN)

    return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
  }

  /**
   * A playing state offers pause and any other state offers play, both with toggle; position is
   * unknown and speed is 0.
   */
  internal fun setMediaPlaybackState(state: Int) {
    val playbackstateBuilder = PlaybackStateCompat.Builder()
    if (state == PlaybackStateCompat.STATE_PLAYING) {
      playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PAUSE)
    } else {
      playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PLAY)
    }
    playbackstateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0f)
    mediaSession.setPlaybackState(playbackstateBuilder.build())
  }

  /**
   * Tapping the action starts this service with actionName, which handleIntent then dispatches. It
   * shares request code 1 with the delete intent, but intent matching compares actions, so the two
   * stay distinct.
   */
  internal fun generateAction(icon: Int, title: String, actionName: String): android.support.v4.app.NotificationCompat.Action {
    val stopIntent = Intent(applicationContext, LiveAudioService::class.java)
    stopIntent.action = actionName
    val stop = PendingIntent.getService(applicationContext, 1, stopIntent, 0)

    return android.support.v4.app.NotificationCompat.Action.Builder(icon, title, stop).build()
  }

  /**
   * Loads the controller image at the notification's pixel size and then posts the notification. A
   * failed load posts it without a large icon. Both paths use the same notification id, so a later
   * call replaces an earlier one. With startForeground true, the service is also promoted to the
   * foreground.
   */
  internal fun launchNotificationPlayer(action: android.support.v4.app.NotificationCompat.Action, isOngoing: Boolean, startForeground: Boolean) {
    val width = applicationContext.resources.getDimensionPixelSize(R.dimen.notif_pic_width)
    val height = applicationContext.resources.getDimensionPixelSize(R.dimen.notif_pic_height)
    val url = AIMSDataModel(audioStreamConfig.controllerImage).buildUrl(width, height, AIMSDataModel.AIMSMode.CENTER_CROP)

    Glide.with(nbcApplication)
        .load(url)
        .asBitmap()
        .into(object : SimpleTarget<Bitmap>() {
          override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
            val notification = buildNotification(action, isOngoing)
            NotificationManagerCompat.from(applicationContext).notify(NOTIFICATION_ID, notification)
            if (startForeground)
              startForeground(NOTIFICATION_ID, notification)
          }

          override fun onResourceReady(resource: Bitmap, glideAnimation: GlideAnimation<in Bitmap>?) {
            val notification = buildNotification(action, isOngoing, resource)
            NotificationManagerCompat.from(applicationContext).notify(NOTIFICATION_ID, notification)
            if (startForeground)
              startForeground(NOTIFICATION_ID, notification)
          }
        })
  }

  /**
   * Rebuilds the builder on every call and stores it for onStateChanged. Swiping the notification
   * away and pressing cancel both send action_close, which stops the service. A content tap opens
   * the main activity with the launch_live_audio extra; FLAG_UPDATE_CURRENT refreshes the extras
   * on an existing PendingIntent.
   */
  private fun buildNotification(action: android.support.v4.app.NotificationCompat.Action, isOngoing: Boolean, bitmap: Bitmap? = null) : Notification {
    val deleteIntent = Intent(applicationContext, LiveAudioService::class.java)
    deleteIntent.action = "action_close"
    val pendingDeleteIntent = PendingIntent.getService(applicationContext, 1, deleteIntent, 0)

    val mediaStyle = android.support.v4.media.app.NotificationCompat.MediaStyle()
    val intent = ActivityStarter.getMainActivityIntent(applicationContext, null)
    intent.putExtra("launch_live_audio", true)

    notificationBuilder = NotificationCompat.Builder(this@LiveAudioService)
        .setSmallIcon(R.drawable.icon_livestream_small)
        .setLargeIcon(bitmap)
        .setOngoing(isOngoing)
        .setContentTitle(audioInfo.title)
        .setContentIntent(PendingIntent.getActivity(this@LiveAudioService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
        .setStyle(mediaStyle)
        .setDeleteIntent(pendingDeleteIntent)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .addAction(action)
        .setGroup("live_audio_notifications")
        .setShowWhen(false) as NotificationCompat.Builder

    // Index 0 is the single added action, play or stop, shown in compact view.
    mediaStyle.setShowActionsInCompactView(0)
        .setMediaSession(mediaSession.sessionToken)
        .setShowCancelButton(true)
        .setCancelButtonIntent(pendingDeleteIntent)

    return notificationBuilder!!.build()
  }



  /**
   * Created together with the service; it drives the service through its internal members.
   */
  private val mediaSessionCallback: MediaSessionCallback = MediaSessionCallback(this)

  /**
   * While casting, focus changes are ignored because the remote device is playing.
   */
  override fun onAudioFocusChange(focusChange: Int) {
    if (castManager.isConnected) {
      return
    }

    when (focusChange) {
      AudioManager.AUDIOFOCUS_GAIN -> { // resume playback
        // Resumes only after a transient loss; after a permanent loss the flag is false, so
        // regaining focus just restores the volume.
        if (resumeOnFocusGain) {
          resumeOnFocusGain = false
          if (!audioPlayer.isPlaying()) {
            mediaSessionCallback.onPlayFromUri(Uri.parse(audioInfo.streamUrl), null)
          }
        }
        // Restores full volume after ducking, which leaves the resume flag alone.
        audioPlayer.setVolume(1.0f, 1.0f)
      }

      // A permanent loss stops playback without a later resume; because the flag is false,
      // notifyPlaybackStopped also abandons focus.
      AudioManager.AUDIOFOCUS_LOSS -> {
        resumeOnFocusGain = false
        mediaSessionCallback.onStop()
      }
      // The flag is set before onStop so that notifyPlaybackStopped keeps the focus request and a
      // later gain can resume.
      AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
        resumeOnFocusGain = true
        mediaSessionCallback.onStop()
      }
      // Ducking lowers both channels to 0.3; a focus gain sets them back to 1.0.
      AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> // lower the volume
        audioPlayer.setVolume(0.3f, 0.3f)
    }
  }

  /**
   * START_NOT_STICKY means the system does not recreate the service after killing it.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    NBCLog.v(TAG, "Live audio service onStartCommand $intent")
    handleIntent(intent)
    super.onStartCommand(intent, flags, startId)
    return Service.START_NOT_STICKY
  }

  /**
   * Clears running, removes the notification, abandons focus, unregisters the receiver and
   * releases the player and session, so none of them may be used afterwards.
   */
  override fun onDestroy() {
    NBCLog.v(TAG, "Live audio service onDestroy")
    running = false
    NotificationManagerCompat.from(applicationContext).cancel(NOTIFICATION_ID)
    val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
    audioManager.abandonAudioFocus(this@LiveAudioService)
    unregisterReceiver(noisyReceiver)

    audioPlayer.release()
    mediaSession.release()
    castManager.removeListener(this)
  }

  /**
   * Removing the app's task from recents stops the service.
   */
  override fun onTaskRemoved(rootIntent: Intent?) {
    super.onTaskRemoved(rootIntent)

    stopService()
  }

  /**
   * A null intent or an unknown action does nothing, as with the plain start from
   * notifyPlaybackStarted.
   */
  private fun handleIntent(intent: Intent?) {
    when (intent?.action) {
      "action_play" -> mediaSessionCallback.onPlayFromUri(Uri.parse(audioInfo.streamUrl), null)
      "action_stop" -> mediaSessionCallback.onStop()
      "action_close" -> stopService()
    }
  }

  /**
   * The stopped state and Play notification are published first, then the cast or local player is
   * halted.
   */
  internal fun stopPlayback() {
    notifyPlaybackStopped()
    if (castManager.isConnected) {
      castManager.stopPlayback()
    } else {
      audioPlayer.stopPlayback()
    }
  }

  /**
   * Focus stays held while a transient-loss resume is pending. stopForeground(false) leaves the
   * non-ongoing Play notification showing.
   */
  private fun notifyPlaybackStopped() {
    if (!resumeOnFocusGain) {
      val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
      audioManager.abandonAudioFocus(this)
    }

    mediaSession.isActive = false
    setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED)

    launchNotificationPlayer(generateAction(R.drawable.icon_livestream_notif_play, "Play", "action_play"), false, false)
    stopForeground(false)
    eventTracker.trackActionAudioUnload()
  }

  /**
   * Starting the service explicitly keeps it started apart from bound clients. Without focus it
   * returns early, so the session state, analytics and running flag stay as they were.
   */
  internal fun notifyPlaybackStarted() {
    startService(Intent(applicationContext, LiveAudioService::class.java))
    if (!successfullyRetrievedAudioFocus()) {
      return
    }

    mediaSession.isActive = true
    setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING)
    eventTracker.trackActionAudioLoad(this)
    eventTracker.trackActionAudioSessionStart()
    eventTracker.trackActionAudioPlay()
    eventTracker.trackStreamSenseAudio(ComscoreComponent.COMSCORE_CODING_DEFAULT, "ExampleNet", audioInfo)

    running = true
  }

  /**
   * True when the app has no running activities.
   */
  override val isBackground: Boolean get() = nbcApplication.runningActivities < 1

  /**
   * When a cast device connects, the stream restarts through onPlayFromUri's cast branch.
   */
  override fun onConnected() {
    mediaSessionCallback.onPlayFromUri(Uri.parse(audioInfo.streamUrl), null)
  }

  override fun onDisconnected() {
    stopPlayback()
  }

  /**
   * Mirrors the remote player. Playing or buffering while the session is inactive promotes the
   * service to the foreground with a Stop action and marks playback started. Idle while the
   * session is active marks playback stopped. Other combinations are ignored, so repeated statuses
   * do not repeat the work.
   */
  override fun onMediaStatusChange(status: MediaStatus) {
    NBCLog.v(TAG, "Cast state: ${status.playerState}. Is playing audio stream: ${castManager.isPlayingAudioStream}")
    if (!(mediaSession.isActive) && (status.playerState == MediaStatus.PLAYER_STATE_PLAYING || status.playerState == MediaStatus.PLAYER_STATE_BUFFERING)) {
      launchNotificationPlayer(generateAction(R.drawable.icon_livestream_notif_stop, "Stop", "action_stop"), true, true)
      notifyPlaybackStarted()
    } else if (mediaSession.isActive && status.playerState == MediaStatus.PLAYER_STATE_IDLE) {
      notifyPlaybackStopped()
    }
  }

  override fun onMetadataChange(videoId: String?, playlistId: String?, hostId: String?) {
    NBCLog.v(TAG, "Cast metadata change: $videoId, $playlistId, $hostId")
    // Any cast content other than this stream URL, including a null id, ends the service.
    if (videoId != audioInfo.streamUrl) {
      stopService()
    }
  }

  private fun stopService() {
    // The event is posted before stopSelf, so subscribers hear about it before onDestroy runs.
    eventBus.post(OnStopServiceEvent())
    stopSelf()
  }

  /**
   * Position in milliseconds, widened to Long.
   */
  override fun getProgress(): Long = audioPlayer.getCurrentPosition().toLong()

  companion object {
    private const val NOTIFICATION_ID = 723872

    // Shared by every instance; set true only after focus is granted in notifyPlaybackStarted, and
    // false in onDestroy.
    private var running = false

    val isRunning: Boolean
      get() = running
  }
}
