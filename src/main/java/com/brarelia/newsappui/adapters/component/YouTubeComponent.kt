/*
 * Shows a YouTube video thumbnail in a recycled YouTubeThumbnailView and does nothing when the
 * build has no YouTube key. A YouTubeThumbnailHelper stored as a view tag carries the loader, the
 * current video id and a bound flag across binds of the same view. The first bind starts the
 * asynchronous initialization, and later binds reuse the loader. Unbind releases the loader and
 * clears the bound flag, so a callback that arrives late releases its loader instead of using it.
 */
package com.brarelia.newsappui.adapters.component

import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubeThumbnailLoader
import com.google.android.youtube.player.YouTubeThumbnailView
import com.brarelia.newsappui.R

class YouTubeComponent(viewId: Int = R.id.youtube_thumb, val youtubeVideoId: String) :
        Component<YouTubeThumbnailView>(viewId, YouTubeThumbnailView::class.java) {

    override fun onBind(view: YouTubeThumbnailView) {
        val youTubeK = buildTypeVals.youTubeK
        if (!youTubeK.isNullOrEmpty()) {
            // Clear the previous thumbnail
            view.setImageDrawable(null)

            // Try to retrieve the helper attached to the view
            var helper = view.getTag(R.id.youtube_helper) as? YouTubeThumbnailHelper
            if (helper == null) {
                helper = YouTubeThumbnailHelper()
            }
            view.setTag(R.id.youtube_helper, helper)
            // The pending initialization loads the video of the latest bind.
            helper.videoId = youtubeVideoId
            helper.isBound = true

            // Get a loader if it can be loaded
            if (!helper.initialize) {
                helper.initialize = true
                val youTubeHelper = helper
                // On failure it reports a nonfatal and releases, which resets initialize so the
                // next bind retries; on success it loads the latest videoId only if the view is
                // still bound.
                view.initialize(buildTypeVals.youTubeK, object : YouTubeThumbnailView.OnInitializedListener {
                    override fun onInitializationFailure(thumbnailView: YouTubeThumbnailView?, result: YouTubeInitializationResult?) {
                        if (result != null) {
                            crashManager.reportNonfatal(YouTubeInitializationException(result.name), "YouTubeComponent:initialize")
                        }
                        youTubeHelper.release()
                    }

                    override fun onInitializationSuccess(thumbnailView: YouTubeThumbnailView?, loader: YouTubeThumbnailLoader?) {
                        if (youTubeHelper.isBound) {
                            loader?.setVideo(youTubeHelper.videoId)
                            youTubeHelper.loader = loader
                        } else {
                            youTubeHelper.release()
                        }
                    }
                })
            } else {
                // While initialization is still pending the loader is null and nothing happens
                // here; the success callback then loads the videoId set above.
                helper.loader?.setVideo(youtubeVideoId)
            }
        }
    }

    override fun onUnbind(view: YouTubeThumbnailView) {
        val helper = view.getTag(R.id.youtube_helper) as? YouTubeThumbnailHelper

        // When unbinding, ensure that we release any loader and mark it as unbound (to prevent issues during initialization)
        if (helper?.loader != null) {
            // For example, an unbind during pending initialization finds a null loader, so nothing
            // is released here, but isBound becomes false and the success callback releases the
            // new loader.
            helper.release()
        }

        helper?.isBound = false
    }

    class YouTubeThumbnailHelper {
        var initialize = false
        var isBound = false
        var videoId: String? = null
        var loader: YouTubeThumbnailLoader? = null

        /**
         * Clearing initialize lets the next bind initialize the view again.
         */
        fun release() {
            loader?.release()
            loader = null
            initialize = false
        }
    }
}
