/*
 * Connects the app's video and audio playback to a Chromecast receiver through the Google Cast
 * framework. initCastContext registers a session listener. When a session starts, that listener
 * captures the session's RemoteMediaClient and attaches a media listener, and both listeners pass
 * their events on to registered CastManager.Listener objects. The launch methods resolve a
 * redirected stream URL through NetworkUtils, load the first item with queueLoad on the main
 * thread, and after a successful load append the rest of the playlist. Playback controls act only
 * while isConnected is true, and progress reads prefer a pending seek target over the remote
 * stream position.
 */
package com.brarelia.newsappcommon.chromecast

import android.net.Uri
import android.os.Handler
import android.text.TextUtils
import android.view.Menu
import android.content.Context
import com.devbrackets.android.exomedia.util.MediaUtil
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.images.WebImage
import com.brarelia.newsappcommon.R
import com.brarelia.newsappcommon.image.AIMSDataModel
import com.brarelia.newsappcommon.injection.D
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappcommon.model.storables.NewsItem
import com.brarelia.newsappcommon.model.structures.NBCVideoInfo
import com.brarelia.newsappcommon.rx.LogAndReturnNull
import com.brarelia.newsappcommon.rx.ReportErrorObserver
import com.brarelia.newsappcommon.utils.NetworkUtils
import com.brarelia.newsappcommon.video.captions.VIDEO_CAPTIONS_PREF
import com.brarelia.newsappcommon.video.getHighResVideoNewsItem
import com.brarelia.newsappcommon.video.isHlsStream
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class CastManager {

    /**
     * The single caption track id, shared by subtitleTracksForVideo and setCaptionsEnabled; the
     * two must agree, or enabling captions would activate a track the receiver never got.
     */
    private val ENGLISH_TRACK_ID = 1
    /**
     * Custom metadata keys written into every MediaMetadata built here and read back in
     * onMetadataUpdated to work out which playlist, video and host the receiver is now playing.
     */
    private val MEDIA_METADATA_KEY_PLAYLIST_ID = "PLAYLISTID"
    internal val MEDIA_METADATA_KEY_VIDEO_ID = "VIDEOID"
    private val MEDIA_METADATA_KEY_HOST_ID = "HOSTID"

    private val appVals = D.I().appVals
    private val application = D.I().application
    private val crashManager = D.I().crashManager

    internal val prefs = D.I().sharedPreferences
    internal val eventTracker = D.I().eventTracker

    /**
     * Last known remote position in milliseconds, as an Int; it is written directly by the public
     * setter and by the runnable posted from the private setVideoProgress.
     */
    private var videoProgress = 0
    /**
     * Target of a seek still in flight, or -1 for none; seekVideo sets it and onStatusUpdated
     * clears it once the player leaves the buffering state.
     */
    private var pendingSeekPosition: Int = -1

    /**
     * A Handler built with no Looper argument binds to the looper of the thread that constructs
     * CastManager; remote position reads and queue appends are posted to it.
     */
    internal val handler: Handler = Handler()

    /**
     * Set true in onSessionStarted and false in onSessionEnded; every playback control and launch
     * method checks it first.
     */
    var isConnected = false

    /**
     * Set by the launch methods before the load is attempted, so it reflects the last request
     * rather than confirmed remote playback.
     */
    var isPlayingAudioStream = false
        private set

    // Chromecast infrastructure
    private lateinit var sessionManager: SessionManager

    /**
     * Only the start and end callbacks act; suspend and resume events are ignored, so isConnected
     * stays true through a suspension.
     */
    private val sessionManagerListener = object : SessionManagerListener<Session> {

        override fun onSessionStarting(session: Session?) {}

        override fun onSessionStarted(session: Session?, sessionId: String?) {
            // The client comes from the manager's current cast session, not from the callback's
            // session argument; if it is null, the controls below quietly do nothing.
            remoteMediaClient = sessionManager.currentCastSession?.remoteMediaClient
            isConnected = true
            remoteMediaClient?.addListener(remoteListener)
            announceConnectEvent()
            eventTracker.trackEventCastConnected()
        }

        override fun onSessionStartFailed(session: Session?, error: Int) {}

        override fun onSessionEnded(session: Session?, error: Int) {
            // Detaching first keeps the ended session's client from calling back. The reference
            // itself is left in place. teardown reads isConnected to track the disconnect.
            remoteMediaClient?.removeListener(remoteListener)
            teardown()
            isConnected = false
        }

        override fun onSessionResumed(session: Session?, wasSuspended: Boolean) {}

        override fun onSessionResumeFailed(session: Session?, error: Int) {}

        override fun onSessionSuspended(session: Session?, reason: Int) {}

        override fun onSessionEnding(session: Session?) {}

        override fun onSessionResuming(p0: Session?, p1: String?) {}
    }

    /**
     * Null until the first session starts; onSessionEnded does not clear it, so the next session
     * start overwrites it.
     */
    internal var remoteMediaClient: RemoteMediaClient? = null


    /**
     * Only metadata and status updates act; the other receiver callbacks are no-ops.
     */
    private val remoteListener = object : RemoteMediaClient.Listener {

        override fun onAdBreakStatusUpdated() {}

        override fun onSendingRemoteMediaRequest() {}

        override fun onPreloadStatusUpdated() {}

        override fun onQueueStatusUpdated() {}

        override fun onMetadataUpdated() {
            remoteMediaClient?.mediaInfo?.apply {
                val fromPlaylistId = metadata.getString(MEDIA_METADATA_KEY_PLAYLIST_ID)
                val fromItemId = metadata.getString(MEDIA_METADATA_KEY_VIDEO_ID)
                val fromHostId = metadata.getString(MEDIA_METADATA_KEY_HOST_ID)

                // Listeners hear of a change only when at least one of the three ids differs from
                // the stored ones. For example, if the receiver resends metadata for the same
                // video with a new title, no event fires; storing the ids afterwards suppresses
                // repeats, and teardown nulls them so the first update after a reconnect is
                // announced.
                if (fromPlaylistId != currentPlaylistId ||
                        fromItemId != currentItemId ||
                        fromHostId != currentHostId) {

                    NBCLog.i(TAG, "Meta data change: $fromItemId $fromPlaylistId $fromHostId")
                    announceMetadataEvent(fromItemId, fromPlaylistId, fromHostId)

                    currentItemId = fromItemId
                    currentPlaylistId = fromPlaylistId
                    currentHostId = fromHostId
                }
            }
        }

        override fun onStatusUpdated() {
            remoteMediaClient?.mediaStatus?.apply {
                // Any state other than buffering ends the pending seek. For example, after
                // seekVideo(30000), getVideoProgress keeps reporting 30000 while the player
                // buffers; once PLAYING arrives, the remote position is read again.
                if (playerState != MediaStatus.PLAYER_STATE_BUFFERING)
                    pendingSeekPosition = -1
                NBCLog.i(TAG, "Player state change: $playerState $idleReason")
                // announceMediaEvent reads mediaStatus again rather than receiving this one, so a
                // status that turns null in between reaches no listener.
                announceMediaEvent()
            }
        }
    }

    /**
     * Removing the listener before adding it keeps repeated calls from registering it twice. If
     * getSharedInstance throws, the error is reported as non-fatal and sessionManager stays
     * unassigned.
     */
    fun initCastContext(context: Context) {
        if (!isCastSupported()) return
        try {
            val castContext = CastContext.getSharedInstance(context)
            sessionManager = castContext.sessionManager
            sessionManager.removeSessionManagerListener(sessionManagerListener)
            sessionManager.addSessionManagerListener(sessionManagerListener)
        }
        catch (ex: Exception) {
            crashManager.reportNonfatal(ex, "initCastContext")
        }

    }

    /**
     * A disconnect is tracked only when a session was actually connected, but the ids are always
     * reset and listeners are always told about the disconnect.
     */
    private fun teardown() {
        if (isConnected) {
            eventTracker.trackEventCastDisconnected()
        }
        currentItemId = null
        currentPlaylistId = null
        currentHostId = null
        announceDisconnectEvent()
    }


    ///////////////////
    //// Listeners ////
    ///////////////////
    interface Listener {
        fun onConnected()
        fun onDisconnected()
        fun onMetadataChange(videoId: String?, playlistId: String?, hostId: String?)
        fun onMediaStatusChange(mediaStatus: MediaStatus)
    }

    /**
     * An ArrayList accepts duplicates, so a listener added twice is called twice; removeListener
     * drops only the first occurrence.
     */
    private val listeners = ArrayList<CastManager.Listener>()

    fun addListener(listener: Listener): Boolean {
        return listeners.add(listener)
    }

    fun removeListener(listener: Listener): Boolean {
        return listeners.remove(listener)
    }

    private fun announceMediaEvent() {
        listeners.forEach {
            // When the client or its status is null, this listener is skipped without a callback.
            remoteMediaClient?.mediaStatus?.apply {
                it.onMediaStatusChange(this)
            }
        }
    }

    private fun announceConnectEvent() {
        listeners.forEach {
            it.onConnected()
        }
    }

    private fun announceDisconnectEvent() {
        listeners.forEach {
            it.onDisconnected()
        }
    }

    var currentItemId: String? = null

    var currentPlaylistId: String? = null

    var currentHostId: String? = null

    private fun announceMetadataEvent(videoId: String?, playlistId: String?, hostId: String?) {
        listeners.forEach {
            it.onMetadataChange(videoId, playlistId, hostId)
        }
    }



    // Make sure google play services exists
    fun isCastSupported(): Boolean {
        // Returns false for the "nightly" app identity, and otherwise only when Play services
        // reports 0 (ConnectionResult.SUCCESS), so the cast button and context are never set up
        // without Play services.
        return !TextUtils.equals(appVals.appIdentity, "nightly") && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(application) == 0
    }

    fun associateWithButton(menu: Menu, menuItemId: Int) {
        if(!isCastSupported()) return

        NBCLog.d(TAG, "setupChromeCast")
        // Binds the cast route button to the given menu item, using the application context.
        CastButtonFactory.setUpMediaRouteButton(application, menu, menuItemId)
    }

    fun getVideoDuration(): Int {
        // The remote stream duration in milliseconds, or 0 when disconnected, when there is no
        // client, or when there is no duration.
        return if (isConnected) remoteMediaClient?.streamDuration?.toInt() ?: 0 else 0
    }

    fun setVideoProgress(videoProgress: Int) {
        this.videoProgress = videoProgress
    }

    /**
     * The remote read is posted, so the value returned can lag by one call. For example, with 5000
     * stored and the receiver at 6000, this returns 5000, and a later call returns 6000 once the
     * posted runnable has run.
     */
    fun getVideoProgress(): Int {
        setVideoProgress()
        return videoProgress
    }

    // A pending seek wins; otherwise the remote position is read on the handler's thread
    private fun setVideoProgress() {
        // A seek to position 0 leaves pendingSeekPosition at 0, which fails this test, so the
        // remote position is used instead.
        if (pendingSeekPosition >= 1) {
            this.videoProgress = pendingSeekPosition
        } else {
            if (isConnected) {
                handler.post {
                    setVideoProgress(remoteMediaClient?.approximateStreamPosition?.toInt() ?: 0)
                }
            } else {
                this.videoProgress = 0
            }
        }
    }

    /**
     * True only while connected and the receiver reports PLAYING; buffering and paused both read
     * as false.
     */
    val isPlaying: Boolean
        get() = isConnected && remoteMediaClient?.mediaStatus?.run {
            playerState == MediaStatus.PLAYER_STATE_PLAYING
        } ?: false

    /**
     * Like resume, stop, seek and captions below, this does nothing when disconnected and reports
     * any exception from the client as non-fatal instead of rethrowing it.
     */
    fun pauseVideo() {
        try {
            if (isConnected) {
                remoteMediaClient?.pause()
            }
        } catch (e: Exception) {
            crashManager.reportNonfatal(e, "${TAG}:pauseVideo")
        }
    }

    fun resumeVideo() {
        try {
            if (isConnected) {
                remoteMediaClient?.play()
            }
        } catch (e: Exception) {
            crashManager.reportNonfatal(e, "${TAG}:resumeVideo")
        }
    }

    fun stopPlayback() {
        try {
            if (isConnected) {
                remoteMediaClient?.stop()
            }
        } catch (e: Exception) {
            crashManager.reportNonfatal(e, "${TAG}:stopPlayback")
        }
    }

    /**
     * The target is recorded before the seek is sent, so a getVideoProgress call made right away
     * reports it instead of the old remote position; the Long is narrowed to Int.
     */
    fun seekVideo(position: Long) {
        try {
            if (isConnected) {
                pendingSeekPosition = position.toInt()
                remoteMediaClient?.seek(position)
            }
        } catch (ex: Exception) {
            crashManager.reportNonfatal(ex, "${TAG}:seekVideo")
        }
    }

    /**
     * Enabling activates only the English track id, and an empty array turns all text tracks off;
     * the receiver only has that track if subtitleTracksForVideo supplied it at load time.
     */
    fun setCaptionsEnabled(enable: Boolean) {
        try {
            if (isConnected) {
                remoteMediaClient?.setActiveMediaTracks(
                        if (enable) longArrayOf(ENGLISH_TRACK_ID.toLong())
                        else LongArray(0)
                )
            }
        } catch (ex: Exception) {
            crashManager.reportNonfatal(ex, "${TAG}:captions")
        }
    }

    /**
     * Cover art is added only when the URL is non-empty and is requested as a square, with
     * cast_art_size used for both width and height. Title and summary are copied into the album
     * keys as well, and the three ids go under the custom keys that onMetadataUpdated compares.
     */
    internal fun mediaMetadataForVideo(item: NewsItem, playlistId: String, hostId: String) =
        MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE).apply {
            item.coverArtUrl?.run {
                if (item.coverArtUrl!!.isNotEmpty()) {
                    val dataModel = AIMSDataModel(item.coverArtUrl!!)
                    addImage(WebImage(Uri.parse(dataModel.buildUrl(
                            application.resources.getInteger(R.integer.cast_art_size),
                            application.resources.getInteger(R.integer.cast_art_size),
                            AIMSDataModel.AIMSMode.SMART_T_CROP))))
                }
            }

            putString(MediaMetadata.KEY_TITLE, item.title)
            putString(MediaMetadata.KEY_SUBTITLE, item.summary)
            putString(MediaMetadata.KEY_ALBUM_TITLE, item.title)
            putString(MediaMetadata.KEY_ALBUM_ARTIST, item.summary)

            putString(MEDIA_METADATA_KEY_PLAYLIST_ID, playlistId)
            putString(MEDIA_METADATA_KEY_VIDEO_ID, item.id)
            putString(MEDIA_METADATA_KEY_HOST_ID, hostId)
        }

    /**
     * Yields one English caption track when the item has a WebVTT link and an empty list
     * otherwise.
     */
    internal fun subtitleTracksForVideo(item: NewsItem): List<MediaTrack> =
            item.captionLinks?.webVtt?.run {
                listOf(MediaTrack.Builder(ENGLISH_TRACK_ID.toLong(), MediaTrack.TYPE_TEXT)
                        .setName("English Subtitle")
                        .setSubtype(MediaTrack.SUBTYPE_CAPTIONS)
                        .setContentId(item.captionLinks!!.webVtt)
                        .setLanguage("en-US").build())
            } ?: emptyList<MediaTrack>()

    /**
     * Does nothing when disconnected. The stream URL is stored as the video id and the playlist
     * and host ids are empty, so a change of stream shows up in onMetadataUpdated. A single item
     * is loaded at index 0 with repeat off and autoplay on, and a failed redirect lookup is
     * reported as non-fatal.
     */
    fun launchAudioOnRemote(streamUrl: String,
                            title: String,
                            description: String,
                            imageUrl: String) {
        if (!isConnected) return

        val mediaMetadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK)
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, title)
        mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, description)
        mediaMetadata.putString(MEDIA_METADATA_KEY_PLAYLIST_ID, "")
        mediaMetadata.putString(MEDIA_METADATA_KEY_VIDEO_ID, streamUrl)
        mediaMetadata.putString(MEDIA_METADATA_KEY_HOST_ID, "")

        val model = AIMSDataModel(imageUrl)
        mediaMetadata.addImage(WebImage(Uri.parse(model.buildUrl(application.resources.getInteger(R.integer.cast_art_size),
                application.resources.getInteger(R.integer.cast_art_size),
                AIMSDataModel.AIMSMode.SMART_T_CROP))))

        isPlayingAudioStream = true

        NetworkUtils.rxGetRedirectedUrl(streamUrl)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ url: String ->
                    remoteMediaClient?.run {
                        queueLoad(arrayOf(MediaQueueItem.Builder(getMediaInfo(url, "audio/mpeg", mediaMetadata))
                                .setAutoplay(true).build()), 0, MediaStatus.REPEAT_MODE_REPEAT_OFF, null)
                    }
                }, { crashManager.reportNonfatal(it, "CastManager:launchAudioOnRemote") })
    }

    fun launchVideoOnRemote(vidItems: List<NBCVideoInfo>, playlistId: String, hostId: String,
                            itemPosition: Int, playbackPosition: Long) {
        if (!isConnected) return

        // itemPosition must be a valid index into vidItems, or this throws before anything is
        // sent.
        val item = vidItems[itemPosition].videoItem

        // Create metadata for the item
        val mediaMetadata = mediaMetadataForVideo(item, playlistId, hostId)
        val tracks = subtitleTracksForVideo(item)
        // Playback position is in milliseconds, while the queue item start time is in seconds; for
        // example, 90500 becomes 90.5.
        val startTime = playbackPosition.toDouble() / 1000

        isPlayingAudioStream = false

        NetworkUtils.rxGetRedirectedUrl(item.contentSrc)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ReportErrorObserver("CastManager: launchVideoOnRemote") {
                    url: String ->
                    NBCLog.i(TAG, "Launch url original: ${item.contentSrc}")
                    NBCLog.i(TAG, "Launch url redirected: $url")

                    val uri = Uri.parse(url)
                    // HLS URLs load at once; other URLs first try to fetch a high-res version of
                    // the item.
                    if (uri.isHlsStream()) {
                        NBCLog.i(TAG, "Launch HLS: $url")
                        val mediaInfo = getMediaInfo(url, MediaUtil.MediaType.HLS.mimeType, mediaMetadata, tracks)
                        val newItem = MediaQueueItem.Builder(mediaInfo)
                                .setAutoplay(true).setStartTime(startTime).build()
                        // Only after a successful load are the saved caption preference applied,
                        // the cast tracked and the items after itemPosition queued; on failure,
                        // nothing else is appended.
                        remoteMediaClient?.queueLoad(arrayOf(newItem), 0, MediaStatus.REPEAT_MODE_REPEAT_OFF, null)?.apply {
                            setResultCallback { result ->
                                if (result.status.isSuccess) {
                                    setCaptionsEnabled(prefs.getBoolean(VIDEO_CAPTIONS_PREF, false))
                                    eventTracker.trackEventCastedVideo(mediaMetadata.getString(MEDIA_METADATA_KEY_VIDEO_ID))
                                    // Queue up the rest of the videos
                                    loadQueueItems(vidItems, itemPosition, playlistId, hostId)
                                }
                            }
                        }
                    }
                    else {
                        // Lookup errors become null through onErrorReturn; observing on io keeps
                        // the blocking getRedirectedUrl call below off the main thread.
                        getHighResVideoNewsItem(item.id)
                                .onErrorReturn(LogAndReturnNull("CastManager: getHighResVideoNewsItem"))
                                .observeOn(Schedulers.io())
                                .subscribe(ReportErrorObserver("CastManager: launchVideoOnRemote") {
                                    // The HD URL is used only when the fetched item has a
                                    // non-empty contentSrc; otherwise the URL already redirected
                                    // above is loaded as standard-definition MP4.
                                    if (it != null && !it.contentSrc.isNullOrEmpty()) {
                                        NBCLog.i(TAG, "Fetched video by url: ${it.id}")
                                        val hdUrl = NetworkUtils.getRedirectedUrl(it.contentSrc)
                                        NBCLog.i(TAG, "Launch HD mp4: $hdUrl")
                                        launchMP4Video(startTime, mediaMetadata, hdUrl, tracks, vidItems, playlistId, hostId, itemPosition)
                                    } else {
                                        NBCLog.i(TAG, "Launch SD mp4: $url")
                                        launchMP4Video(startTime, mediaMetadata, url, tracks, vidItems, playlistId, hostId, itemPosition)
                                    }
                        })
                    }
                })
    }


    /**
     * Loads videoUrl as an MP4 item at startTime, then follows the same success path as the HLS
     * branch: captions preference, cast tracking and queueing of the remaining items.
     */
    internal fun launchMP4Video(startTime: Double, mediaMetadata: MediaMetadata,
                                videoUrl: String, tracks: List<MediaTrack>,
                                vidItems: List<NBCVideoInfo>, playlistId: String,
                                hostId: String, itemPosition: Int) {
        NetworkUtils.rxGetRedirectedUrl(videoUrl)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ReportErrorObserver("CastManager: launchMP4Video") {
                    val mediaInfo = getMediaInfo(videoUrl, MediaUtil.MediaType.MP4.mimeType, mediaMetadata, tracks)
                    val newItem = MediaQueueItem.Builder(mediaInfo).setAutoplay(true).setStartTime(startTime).build()
                    remoteMediaClient?.queueLoad(arrayOf(newItem), 0, MediaStatus.REPEAT_MODE_REPEAT_OFF, null)?.apply {
                        setResultCallback { result ->
                            if (result.status.isSuccess) {
                                setCaptionsEnabled(prefs.getBoolean(VIDEO_CAPTIONS_PREF, false))
                                eventTracker.trackEventCastedVideo(mediaMetadata.getString(MEDIA_METADATA_KEY_VIDEO_ID))
                                // Queue up the rest of the videos
                                loadQueueItems(vidItems, itemPosition, playlistId, hostId)
                            }
                        }
                    }
                })
    }

    /**
     * Appends every item after [itemPosition] to the remote queue,
     * preferring HLS or the high-res mp4 and falling back to the standard mp4.
     */
    internal fun loadQueueItems(list: List<NBCVideoInfo>, itemPosition: Int,
                                playlistId: String, hostId: String) {
        // Items after itemPosition are taken in list order, and concatMap finishes each lookup
        // before starting the next, so the remote queue keeps that order. For example, with five
        // items and itemPosition 1, items 2, 3 and 4 are appended in turn; when itemPosition is
        // the last index, the sublist is empty and nothing is appended.
        Observable.from(list.subList(itemPosition + 1, list.size)).observeOn(Schedulers.io())
                .concatMap { videoInfo ->

                    val item = videoInfo.videoItem
                    val mediaMetadata = mediaMetadataForVideo(item, playlistId, hostId)
                    val tracks = subtitleTracksForVideo(item)
                    // This redirect lookup runs synchronously on the io scheduler set by observeOn
                    // above.
                    val itemUrl = NetworkUtils.getRedirectedUrl(item.contentSrc)

                    NBCLog.i(TAG, "Load url original: ${item.contentSrc}")
                    NBCLog.i(TAG, "Load url redirected: $itemUrl")

                    val itemUri = Uri.parse(itemUrl)
                    if (itemUri.isHlsStream()) {
                        NBCLog.i(TAG, "Load HLS $itemUrl")
                        val mediaInfo = getMediaInfo(itemUrl, MediaUtil.MediaType.HLS.mimeType, mediaMetadata, tracks)
                        // HLS items skip the high-res lookup and are wrapped directly as a
                        // one-element stream.
                        Observable.just(MediaQueueItem.Builder(mediaInfo).setAutoplay(true).build())
                    }
                    else {
                        getHighResVideoNewsItem(item.id)
                                .onErrorReturn(LogAndReturnNull<NewsItem>("CastManager:loadQueueItems"))
                                .observeOn(Schedulers.io())
                                .map {
                                    // A null or failed high-res result falls back to the standard
                                    // mp4 url.
                                    if (it != null) {
                                        NBCLog.i(TAG, "Fetched video by url: ${it.id}")
                                        val hdUrl = NetworkUtils.getRedirectedUrl(it.contentSrc)
                                        NBCLog.i(TAG, "Load HD mp4 $hdUrl")
                                        val mediaInfo = getMediaInfo(hdUrl, MediaUtil.MediaType.MP4.mimeType, mediaMetadata, tracks)
                                        MediaQueueItem.Builder(mediaInfo).setAutoplay(true).build()
                                    } else {
                                        NBCLog.i(TAG, "Load SD mp4 $itemUrl")
                                        val mediaInfo = getMediaInfo(itemUrl, MediaUtil.MediaType.MP4.mimeType, mediaMetadata, tracks)
                                        MediaQueueItem.Builder(mediaInfo).setAutoplay(true).build()
                                    }
                                }
                    }
                }
                .subscribe(ReportErrorObserver("CastManager: populatequeue") {
                    // The item is built on an io thread, but the append is posted to the handler
                    // so that the client is called on the handler's thread.
                    handler.post {
                        remoteMediaClient?.queueAppendItem(it, null)
                    }
                })
    }

    /**
     * The stream type is always set to buffered, including for HLS; when tracks is null, no media
     * tracks are attached.
     */
    internal fun getMediaInfo(url: String, contentType: String, metadata: MediaMetadata, tracks: List<MediaTrack>? = null): MediaInfo =
            MediaInfo.Builder(url).run {
                setContentType(contentType)
                setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                setMetadata(metadata)
                tracks?.run { setMediaTracks(tracks) }
                build()
            }

    companion object {
        /**
         * Tag used for all of this class's log lines and non-fatal report labels.
         */
        private const val TAG = "CastManager"
    }
}
