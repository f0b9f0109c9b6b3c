/*
 * Fills the tablet drawer after the parent's activity setup has run.
 */
package com.eltevio.nightlynews.fragments

import android.os.Bundle
import com.eltevio.nightlynews.R
import com.brarelia.newsappcommon.model.storables.Feed
import com.brarelia.newsappui.fragments.TabletDrawerFragment

class NightlyTabletDrawerFragment : TabletDrawerFragment() {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Sections are added in this order: top stories, sections and broadcasts, each with its
        // own title string, followed by the me section.
        addSection(Section.PlaylistSection(Feed.PlaylistType.TopStories), getString(R.string.latest_section_title))
        addSection(Section.PlaylistSection(Feed.PlaylistType.Sections), getString(R.string.topics_section_title))
        addSection(Section.PlaylistSection(Feed.PlaylistType.Broadcasts), getString(R.string.broadcast_section_title))
        addMeSection()
    }
}
