/*
 * Shows a swipeable pager of videos, built either from the video media inside a host item or from
 * the video stories of a playlist section, and keeps it in step with a cast session. The video,
 * host and playlist ids live in the fragment arguments. The setters write them and, once the
 * fragment is started, rebuild the pager through prepareVideos, whose Rx result replaces
 * currentVideos and the adapter before playVideo selects and plays the requested page. Lifecycle
 * callbacks are forwarded to the adapter. Cast callbacks either launch the current video on the
 * remote or rebuild local state from the remote item's ids. onViewCreated must run before any
 * method that touches videoPager.
 */
package com.brarelia.newsappui.fragments

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.cast.MediaStatus
import com.brarelia.newsappcommon.analyticssupport.VideoInitiate
import com.brarelia.newsappcommon.chromecast.CastManager
import com.brarelia.newsappcommon.model.storables.NewsItem
import com.brarelia.newsappcommon.model.structures.NBCVideoInfo
import com.brarelia.newsappcommon.model.utils.deepFindMediaItems
import com.brarelia.newsappcommon.rx.LogAndReturnNull
import com.brarelia.newsappui.R
import com.brarelia.newsappui.adapters.VideoPagerAdapter
import com.brarelia.newsappui.injection.D
import com.brarelia.newsappui.views.MobileFreewheelAdView
import com.brarelia.newsappui.views.VideoPageView
import com.brarelia.newsappui.views.VideoPlayerView
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

open class VideoPlayerFragment : NBCLeftDrawerFragment(), CastManager.Listener {

    private val apiManager = D.I().apiManager
    private val castManager = D.I().castManager
    /**
     * Keys into the arguments bundle, which must exist before any id is read or written.
     */
    private val ARGS_VIDEO_ID = "videoId"
    private val ARGS_HOST_ID = "hostId"
    private val ARGS_PLAYLIST_ID = "playlistId"

    var isStarted = false
        private set
    private lateinit var videoPager: ViewPager
    protected lateinit var freewheelAdView: MobileFreewheelAdView

    /**
     * Returns an empty string when unset, which prepareVideos treats as having no host or
     * playlist.
     */
    private val videoId: String
        get() = arguments.getString(ARGS_VIDEO_ID, "")

    private val hostId: String
        get() = arguments.getString(ARGS_HOST_ID, "")

    private val playlistId: String
        get() = arguments.getString(ARGS_PLAYLIST_ID, "")

    private var loadingSubscription: Subscription? = null
    var currentVideos: List<NBCVideoInfo> = emptyList()

    /**
     * Clearing the playlist id means the host branch of prepareVideos is taken whenever hostId is
     * non-empty and differs from videoId.
     */
    fun setVideoWithHost(videoId: String, hostId: String) {
        arguments.putString(ARGS_HOST_ID, hostId)
        arguments.putString(ARGS_PLAYLIST_ID, "")
        setVideo(videoId)
    }

    /**
     * Clearing the host id sends prepareVideos down the playlist branch.
     */
    fun setVideoWithPlaylist(videoId: String, playlistId: String) {
        arguments.putString(ARGS_PLAYLIST_ID, playlistId)
        arguments.putString(ARGS_HOST_ID, "")
        setVideo(videoId)
    }

    /**
     * Before onStart only the argument is stored, and the pager is built later from it.
     */
    private fun setVideo(videoId: String) {
        arguments.putString(ARGS_VIDEO_ID, videoId)
        if (isStarted) {
            prepareVideos()
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.video_player_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        videoPager = view.findViewById(R.id.video_pager) as ViewPager
        freewheelAdView = view.findViewById(R.id.ad) as MobileFreewheelAdView
        freewheelAdView.registerLifecycle(this.lifecycleObservable)
        view.findViewById<View>(R.id.close).setOnClickListener {
            nbcActivity.hideTopPane()
        }

        // Local videos are loaded only when the cast device is idle or playing audio. While a cast
        // video plays, the pager is built later by syncWithCast from the remote item's ids.
        if (!castManager.isPlaying || (castManager.isPlaying && castManager.isPlayingAudioStream)){
            prepareVideos()
        }

        castManager.addListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unsubscribing stops a late result from assigning an adapter to a destroyed pager.
        loadingSubscription?.unsubscribe()
        (videoPager.adapter as? VideoPagerAdapter)?.onDestroy()
        castManager.removeListener(this)
    }

    override fun onStart() {
        super.onStart()
        isStarted = true
        // syncWithCast posts its work to the pager, so any rebuild runs after this callback
        // returns.
        syncWithCast(castManager.currentItemId, castManager.currentPlaylistId, castManager.currentHostId)
        (videoPager.adapter as? VideoPagerAdapter)?.onStart()
    }

    override fun onStop() {
        super.onStop()
        isStarted = false
        (videoPager.adapter as? VideoPagerAdapter)?.onStop()
    }

    override fun onResume() {
        super.onResume()
        (videoPager.adapter as? VideoPagerAdapter)?.onResume()
    }

    override fun onPause() {
        super.onPause()
        (videoPager.adapter as? VideoPagerAdapter)?.onPause()
    }

    fun prepareVideos(){
        // Dropping the previous load lets only the latest ids set the adapter. Example: with
        // hostId "" and videoId "v1", the news item is fetched, then the section's stories
        // including v1 are filtered to videos and tagged with the feed's analytics id, title,
        // group and index. With hostId "h1", the host's media list is searched deeply for videos,
        // which are wrapped without playlist data.
        loadingSubscription?.unsubscribe()
        // A host item supplies its own video media; otherwise the playlist around the video is loaded
        val source = (if (hostId.isEmpty() || hostId == videoId)
            apiManager.getNewsItemIfNotLocal(videoId)
                    .flatMap{
                        modelStore.storiesForSectionIdIncludingStory(playlistId, videoId)
                                .map { it.filter { it.type == NewsItem.Type.Video } }
                    }.flatMap {
                stories ->
                modelStore.feedById(playlistId)
                        .map { feed ->
                            stories.mapIndexed {
                                index, item ->
                                NBCVideoInfo(item, feed?.analyticsPlaylistId, feed?.title, feed?.group, index)
                            }
                        }
            }

        else
            modelStore.getContent(hostId)
                    .map {
                        it?.mediaList?.let { it.deepFindMediaItems()?.filter { it.type == NewsItem.Type.Video } }
                    }.map {
                it?.map {
                    NBCVideoInfo(it, null, null, null)
                }
            })
        // Errors are logged and become null. A null list, from an error or a host with no media,
        // leaves the current pager untouched.
        loadingSubscription = source.observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(LogAndReturnNull("playVideoInPlaylist:$videoId in $playlistId"))
                .subscribe { items ->
                    if (items != null) {
                        currentVideos = items
                        videoPager.adapter = VideoPagerAdapter(items, playlistId, freewheelAdView, pageListener, this)
                        playVideo()
                    }
                }
    }

    private fun playVideo(){
        // When the id is not in the list, no page is selected explicitly, but the primary item is
        // still played.
        val index = currentVideos.indexOfFirst { it.videoItem.id == videoId }
        if (index >= 0){
            videoPager.setCurrentItem(index, true)
        }

        // Posted so the pager finishes updating after setCurrentItem before the primary item is
        // asked to play.
        videoPager.post(Runnable { primaryAdapterItem?.playVideo() })
    }

    protected val primaryAdapterItem: VideoPageView?
        get() = (videoPager.adapter as? VideoPagerAdapter)?.primaryItem

    private val pageListener = object: VideoPlayerView.Listener{
        override fun onVideoCompleted() {
            // Example: finishing page 2 of 5 moves to page 3 and plays it as continuous. On the
            // last page nothing happens.
            val nextIndex = videoPager.currentItem + 1
            if(nextIndex < videoPager.adapter.count){
                videoPager.setCurrentItem(nextIndex, true)
                primaryAdapterItem?.playVideo(VideoInitiate.CONTINUOUS)
            }
        }
    }

    fun launchCurrentVideoOnRemote() {
        // Hands over the list, ids, current page and playback position, which is 0 when there is
        // no primary item.
        castManager.launchVideoOnRemote(currentVideos, playlistId, hostId, videoPager.currentItem, primaryAdapterItem?.getPlaybackTimeMillis() ?: 0L)
    }

    override fun onConnected() {
        // Launches only when the remote is idle and holds a different playlist or host.
        if (!castManager.isPlaying && (castManager.currentPlaylistId != playlistId || castManager.currentHostId != hostId)) {
            launchCurrentVideoOnRemote()
        }
    }

    override fun onMediaStatusChange(status: MediaStatus) {
        if (castManager.isPlayingAudioStream) {
            nbcActivity.hideTopPane()
        }
    }

    override fun onDisconnected() {

    }

    override fun onMetadataChange(videoId: String?, playlistId: String?, hostId: String?) {
        if (isStarted) {
            syncWithCast(videoId, playlistId, hostId)
        }
    }

    private fun syncWithCast(videoId: String?, playlistId: String?, hostId: String?) {
        if (castManager.isPlayingAudioStream) return

        videoPager.post(Runnable {
            // With the same playlist and host, only the video id changes and the pager is rebuilt
            // directly. Otherwise the setters switch the source and rebuild only when started. If
            // neither a playlist nor a host id is present, nothing changes.
            if (playlistId == this@VideoPlayerFragment.playlistId && hostId == this@VideoPlayerFragment.hostId) {
                arguments.putString(ARGS_VIDEO_ID, videoId)
                prepareVideos()
            } else if (!videoId.isNullOrEmpty() && !playlistId.isNullOrEmpty()) {
                setVideoWithPlaylist(videoId!!, playlistId!!)
            } else if (!videoId.isNullOrEmpty() && !hostId.isNullOrEmpty()) {
                setVideoWithHost(videoId!!, hostId!!)
            }
        })
    }
}
