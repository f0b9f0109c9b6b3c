/*
 * Front collector that uses the Nightly componentizer and passes it the same click listener. It
 * shows a lede only for the cover feed or broadcast playlists.
 */
package com.eltevio.nightlynews.fragments

import com.eltevio.nightlynews.component.NightlyFrontComponentizer
import com.brarelia.newsappcommon.model.storables.Feed
import com.brarelia.newsappui.fragments.StandardFrontCollector

class NightlyFrontCollector(listener: (String) -> Unit) : StandardFrontCollector(listener) {

    override val componentizer = NightlyFrontComponentizer(listener)

    override fun showLede(feed: Feed?): Boolean {
        // A null feed gives false. "cover" is the same string the home pager passes as the section
        // ID of its front fragment.
        return (feed != null) && (feed.id == "cover" || feed.playlistType == Feed.PlaylistType.Broadcasts)
    }
}
