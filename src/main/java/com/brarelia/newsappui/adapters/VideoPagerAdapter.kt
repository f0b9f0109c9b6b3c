/*
 * Turns each video info into a video page in a pager. Every page shares the adapter's playlist id,
 * ad view, player listener and owning fragment, so all pages report to the same listener and
 * fragment.
 */
package com.brarelia.newsappui.adapters

import android.content.Context
import com.brarelia.newsappcommon.model.structures.NBCVideoInfo
import com.brarelia.newsappcommon.views.FreewheelAdView
import com.brarelia.newsappui.fragments.VideoPlayerFragment
import com.brarelia.newsappui.views.VideoPageView
import com.brarelia.newsappui.views.VideoPlayerView

class VideoPagerAdapter(
        videoInfos: List<NBCVideoInfo>,
        private val playlistId: String,
        private val freewheelAdView: FreewheelAdView,
        private val listener: VideoPlayerView.Listener,
        private val fragment: VideoPlayerFragment
) : LifecyclePagerAdapter<NBCVideoInfo, VideoPageView>(videoInfos) {

    /**
     * Called once for each page. It passes the shared collaborators along with that page's video
     * info.
     */
    override fun makeItem(c: Context, vidInfo: NBCVideoInfo) =
            VideoPageView(c, vidInfo, playlistId, freewheelAdView, listener, fragment)

}
