/*
 * Shows one video page: cover art, a VideoBar, a media controller and a video view, driven through
 * a StandardPlaybackTargetManager. The constructor links these parts. The bar's save state follows
 * a model-store subscription held from onResume to onPause. The page's visibility hint registers
 * or removes a cast listener that moves playback between this device and the cast session.
 * Captions are set up once the player is prepared. The cover art is hidden while video plays and
 * shown again when it completes or the page is hidden.
 */
package com.brarelia.newsappui.views

import android.content.Context
import android.media.MediaPlayer
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.android.gms.cast.MediaStatus
import com.brarelia.newsappcommon.analyticssupport.VideoInitiate
import com.brarelia.newsappcommon.chromecast.CastManager
import com.brarelia.newsappcommon.image.AIMSDataModel
import com.brarelia.newsappcommon.image.AIMSUrlLoader
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappcommon.model.storables.NewsItem
import com.brarelia.newsappcommon.model.structures.NBCVideoInfo
import com.brarelia.newsappcommon.rx.ReportErrorObserver
import com.brarelia.newsappcommon.video.NBCExoPlayerErrorListener
import com.brarelia.newsappcommon.video.NBCMediaPlayerErrorListener
import com.brarelia.newsappcommon.video.captions.captionsHelperFor
import com.brarelia.newsappcommon.views.FreewheelAdView
import com.brarelia.newsappui.R
import com.brarelia.newsappui.fragments.VideoPlayerFragment
import com.brarelia.newsappui.injection.D
import com.brarelia.newsappui.utils.ShareUtils
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class VideoPageView : VideoPlayerView {
  private val eventTracker = D.I().eventTracker
  private val castManager = D.I().castManager
  private val modelStore = D.I().nbcModelStore
  private lateinit var item: NewsItem
  private val mainArtView: ImageView
  private val videoBar: VideoBar
  private val captionsView: TextView
  private var savedSubscription: Subscription? = null
  /**
   * True only between onResume and onPause. castListener reads it to decide whether to restart
   * local playback after a cast disconnect.
   */
  private var resumed: Boolean = false
  val videoInfo: NBCVideoInfo
  private val adView: FreewheelAdView

  constructor(context: Context, videoInfo: NBCVideoInfo, playlistId: String,
              adView: FreewheelAdView, listener: VideoPlayerView.Listener,
              videoPlayerFragment: VideoPlayerFragment):
    super(context) {
    this.videoInfo = videoInfo
    this.adView = adView
    item = videoInfo.videoItem
    View.inflate(context, R.layout.video_pager_item, this)

    mainArtView = findViewById(R.id.main_art) as ImageView

    videoBar = findViewById(R.id.videoBar) as VideoBar
    captionsView = findViewById(R.id.captionText) as TextView
    videoContainer = findViewById(R.id.videoContainer) as FrameLayout
    videoController = findViewById(R.id.video_controller) as NBCMediaController
    // The manager receives videoController, so the controller lookup must come before this line.
    playbackTargetManager = StandardPlaybackTargetManager(videoInfo, playlistId, videoController, adView, castManager, videoPlayerFragment)
    createVideoView()
    videoBar.listener = object: VideoBar.Listener {
      // The id is read once here, so the bar keeps using the item id from construction time.
      private val itemId: String? = item.id
      override fun getItemId() = itemId
      override fun onShare() {
        D.I().eventBus.post(ShareUtils.ShareNewsItemEvent(ShareableNewsItem(item)))
      }

      override fun onCaptionChanged() { captionsHelper.toggleCaptions() }
    }
    videoBar.updateVideoBarButtons()
    videoController.setListener(StandardVideoControllerListener(playbackTargetManager, videoInfo))
    videoController.setShowSeek(false)
    videoController.setTitle(videoInfo.videoItem.title)
    videoController.show(0)

    val url = item.coverArtUrl
    // Cover art loads only when the URL is non-null and non-empty. Otherwise mainArtView keeps
    // what the layout gives it.
    if (url != null && url.isNotEmpty()) {
      Glide.with(context).using(AIMSUrlLoader(mainArtView)).load(AIMSDataModel(item.coverArtUrl)).into(mainArtView)
    }
    // Wraps the caller's listener. On completion it shows the art, tracks the clip end at the
    // current position, resets local playback, tells the ad manager (if one exists) that the main
    // video is done, and then forwards to the caller's listener.
    this.listener = object : Listener {
      override fun onVideoCompleted() {
        mainArtView.visibility = View.VISIBLE
        eventTracker.trackActionClipEnd(videoInfo, playbackTargetManager.currentVideoScreen, videoView.getCurrentPosition())
        playbackTargetManager.resetLocal()
        adView.adManager?.apply { mainVideoIsComplete() }
        listener.onVideoCompleted()
      }
    }
  }

  override fun createVideoView() {
    super.createVideoView()
    // Error listeners for both the MediaPlayer and the ExoPlayer paths receive the item and the
    // view.
    videoView.setOnErrorListener(NBCMediaPlayerErrorListener(item, videoView))
    videoView.addExoPlayerListener(NBCExoPlayerErrorListener(item, videoView))
  }

  override fun onVideoViewPrepared(mp: MediaPlayer?) {
    super.onVideoViewPrepared(mp)
    mainArtView.visibility = View.GONE
    // The captions helper is built here, from the item's caption URL and the prepared player. So
    // toggling captions through the bar relies on an earlier prepare.
    captionsHelper = captionsHelperFor(item.getCaptionUrl(), mp, videoView, captionsView)
    captionsHelper.prepareCaptions()
  }

  override fun setVisibleHint(isVisible: Boolean) {
    // Visible pages listen for cast events. A hidden page stops local playback, shows its art and
    // stops listening, so only visible pages react to the cast session.
    if (isVisible) {
      connectToCast()
    } else {
      playbackTargetManager.resetLocal()
      mainArtView.visibility = View.VISIBLE
      disconnectFromCast()
    }
  }

  override fun onPause() {
    // Only the flag and the saved-state subscription are cleared here; playback is left untouched.
    resumed = false
    savedSubscription?.unsubscribe()
  }

  fun connectToCast() {
    videoBar.takeControlOfChromecast()
    castManager.addListener(castListener)
  }

  fun disconnectFromCast() {
    castManager.removeListener(castListener)
  }

  override fun onStop() {
    // Only pass on once a video session has started
    if ((playbackTargetManager as StandardPlaybackTargetManager).videoSessionStarted) {
      super.onStop()
    }
  }

  override fun onStart() {
    // Only pass on once a video session has started
    if ((playbackTargetManager as StandardPlaybackTargetManager).videoSessionStarted) {
      super.onStart()
    }
  }

  override fun onResume() {
    resumed = true
    // Each resume replaces the subscription, which onPause cancels. The emitted value is applied
    // to videoBar.isSaved on the main thread, and errors are reported under the given tag.
    savedSubscription = modelStore.isSaved(videoInfo.videoItem.id)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(ReportErrorObserver("videoPageView:checkisSaved", {
          saved ->
             videoBar.isSaved = saved
        }))
  }

  override fun onDestroy() {
    // The cast listener is removed here as well as in disconnectFromCast, so a page destroyed
    // while visible stops getting cast events.
    playbackTargetManager.onVideoEnd()
    castManager.removeListener(castListener)

  }

  fun playVideo(initiate: VideoInitiate = VideoInitiate.MANUAL) {
    playbackTargetManager.play(initiate)
  }

  /**
   * Registered by connectToCast and removed by disconnectFromCast or onDestroy.
   */
  val castListener = object: CastManager.Listener {
    override fun onConnected(){
      NBCLog.d("VideoPageView", "CastManager connect event: ${item.title}")
      // In case local playback was occurring, pause it
      videoView.pause()
      // The cast launch is handed to the manager only if castManager does not report that it is
      // already playing.
      if (!castManager.isPlaying) {
        playbackTargetManager.onCastLaunch()
      }
    }

    override fun onDisconnected() {
      // Resume local playback when the cast connection ends while the view is resumed
      if (resumed) {
        playVideo()
      }
    }

    override fun onMetadataChange(videoId: String?, playlistId: String?, hostId: String?) {
    }

    override fun onMediaStatusChange(mediaStatus: MediaStatus) {
      NBCLog.d("VideoPageView", "Media Event: {${mediaStatus.playerState} ${mediaStatus.idleReason}")
      // Both flags come from one player state. For example, PLAYER_STATE_BUFFERING gives playing
      // false and buffering true.
      videoController.setIsPlaying(mediaStatus.playerState == MediaStatus.PLAYER_STATE_PLAYING)
      videoController.setIsBuffering(mediaStatus.playerState == MediaStatus.PLAYER_STATE_BUFFERING)
      videoController.show(0)
    }
  }

  fun getPlaybackTimeMillis(): Long {
    return videoView.getCurrentPosition().toLong()
  }
}
